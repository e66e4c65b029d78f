// Stand-in for Google Mobile Ads (old API): the shared rewarded video. It loads at once (an empty
// ad unit id fails) and, shown, plays through: opened, started, completed, rewarded, closed. The
// reward's type and amount are set by whoever runs it.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /**
     * Google's reward type and amount come with the served ad.
     */
    public static String sRewardType = "coins";
    public static int sRewardAmount = 10;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = adUnitId != null && !adUnitId.isEmpty();
                if (mListener == null) return;
                if (mLoaded) mListener.onRewardedVideoAdLoaded();
                else mListener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        // All five callbacks come in one looper turn; Google's fires them as the viewer watches.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                mListener.onRewardedVideoAdOpened();
                mListener.onRewardedVideoStarted();
                mListener.onRewardedVideoCompleted();
                mListener.onRewarded(new RewardItem(sRewardType, sRewardAmount));
                mListener.onRewardedVideoAdClosed();
            }
        });
    }
}
