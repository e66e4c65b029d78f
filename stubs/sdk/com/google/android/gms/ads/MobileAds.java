// Stand-in for Google Mobile Ads (old API): hands out the one rewarded video.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Google's MobileAds also has initialize, which this one lacks.
 */
public class MobileAds {
    private static RewardedVideoAd sRewardedVideoAd;

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (sRewardedVideoAd == null) sRewardedVideoAd = new RewardedVideoAd();
        return sRewardedVideoAd;
    }
}
