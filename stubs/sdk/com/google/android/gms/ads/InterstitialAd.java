// Stand-in for Google Mobile Ads (old API): a full-screen ad that loads at once (an empty ad unit
// id fails) and, shown, plays through to its close as a viewer would.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private String mAdUnitId;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = mAdUnitId != null && !mAdUnitId.isEmpty();
                if (mListener == null) return;
                if (mLoaded) mListener.onAdLoaded();
                else mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        // Opened and closed fire in one looper turn; Google's shows a full-screen activity and
        // reports closed only when the user dismisses it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                mListener.onAdOpened();
                mListener.onAdClosed();
            }
        });
    }
}
