// Stand-in for the ironSource SDK (not served by any registry). After init the rewarded video and
// the offerwall become available; loadInterstitial makes the interstitial ready; a show plays
// through to its close; showing what is not ready reports show-failed. Callbacks are posted to the
// main looper. The reward name, amount and offerwall credits are set by whoever runs it.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String LOG_TAG = "IronSource";
    private static final int SHOW_FAILED = 509;

    public static String sRewardName = "gems";
    public static int sRewardAmount = 5;
    public static int sOfferwallCredits = 3;

    /** The app key given to init, the user id, and whether the game's activity is resumed. */
    public static String sAppKey, sUserId;
    public static boolean sResumed;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static OfferwallListener sOfferwallListener;
    private static boolean sInterstitialReady, sRewardedVideoAvailable, sOfferwallAvailable;

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        sOfferwallListener = listener;
    }

    /**
     * Ignores the listener, so no log lines are ever delivered, whereas the real SDK passes its
     * log output to a registered LogListener.
     */
    public static void setLogListener(LogListener listener) {
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    /**
     * Fetches nothing: the rewarded video and offerwall always become available and are reported
     * once on the main looper, whereas in the real SDK availability depends on ads being served;
     * the interstitial is reset to not ready.
     */
    public static void init(Activity activity, String appKey) {
        sAppKey = appKey;
        sInterstitialReady = false;
        sRewardedVideoAvailable = true;
        sOfferwallAvailable = true;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                if (sOfferwallListener != null) sOfferwallListener.onOfferwallAvailable(true);
            }
        });
    }

    public static void onResume(Activity activity) {
        Log.i(LOG_TAG, "onResume");
        sResumed = true;
    }

    public static void onPause(Activity activity) {
        Log.i(LOG_TAG, "onPause");
        sResumed = false;
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    /**
     * Always succeeds after one main-looper post and never reports onInterstitialAdLoadFailed,
     * unlike the real SDK, where a load can fail.
     */
    public static void loadInterstitial() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sInterstitialReady = true;
                if (sInterstitialListener != null) sInterstitialListener.onInterstitialAdReady();
            }
        });
    }

    public static void showInterstitial() {
        showInterstitial(null);
    }

    /**
     * Puts nothing on screen; opened, show-succeeded and closed are called back to back in one
     * post.
     */
    public static void showInterstitial(String placementName) {
        final boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener l = sInterstitialListener;
                if (l == null) return;
                if (!ready) {
                    l.onInterstitialAdShowFailed(new IronSourceError(SHOW_FAILED, "Interstitial not ready"));
                    return;
                }
                l.onInterstitialAdOpened();
                l.onInterstitialAdShowSucceeded();
                l.onInterstitialAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(null);
    }

    public static void showRewardedVideo(String placementName) {
        final boolean available = sRewardedVideoAvailable;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener l = sRewardedVideoListener;
                if (l == null) return;
                if (!available) {
                    l.onRewardedVideoAdShowFailed(new IronSourceError(SHOW_FAILED, "Rewarded video not available"));
                    return;
                }
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoAdStarted();
                l.onRewardedVideoAdEnded();
                l.onRewardedVideoAdRewarded(new Placement(sRewardName, sRewardAmount));
                l.onRewardedVideoAdClosed();
            }
        });
    }

    public static boolean isOfferwallAvailable() {
        return sOfferwallAvailable;
    }

    public static void showOfferwall() {
        showOfferwall(null);
    }

    public static void showOfferwall(String placementName) {
        final boolean available = sOfferwallAvailable;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                OfferwallListener l = sOfferwallListener;
                if (l == null) return;
                if (!available) {
                    l.onOfferwallShowFailed(new IronSourceError(SHOW_FAILED, "Offerwall not available"));
                    return;
                }
                l.onOfferwallOpened();
                l.onOfferwallAdCredited(sOfferwallCredits, sOfferwallCredits, true);
                l.onOfferwallClosed();
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, EBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        loadBanner(banner, null);
    }

    public static void loadBanner(final IronSourceBannerLayout banner, String placementName) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (banner.mListener == null || banner.mDestroyed) return;
                banner.mListener.onBannerAdLoaded();
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.mDestroyed = true;
    }
}
