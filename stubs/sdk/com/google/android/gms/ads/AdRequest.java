// Stand-in for Google Mobile Ads (old API): an ad request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load reports when it has no ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
