// Stand-in for the ironSource SDK: banner sizes.
package com.ironsource.mediationsdk;

public enum EBannerSize {
    BANNER, SMART, RECTANGLE, LARGE
}
