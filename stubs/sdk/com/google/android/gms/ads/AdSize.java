// Stand-in for Google Mobile Ads (old API): a banner size.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int mWidth, mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
