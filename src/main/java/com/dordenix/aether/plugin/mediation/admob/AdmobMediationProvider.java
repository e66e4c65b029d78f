/*
 * Adapts AdMob ads to the mediation service. preload builds a placement from its JSON config,
 * starts loading an interstitial, banner or rewarded video, and stores it in mAdRequests under its
 * placement id; start shows what was stored, and stop removes banners. SDK callbacks become
 * listener calls such as didPreload, didStart, didStop, didClick, failures and reward
 * confirmation. initWithData must run before preload or start, since it sets the activity and the
 * rewarded video instance they use. All rewarded placements share one SDK instance, so the id last
 * started is kept to route the open, close and reward callbacks.
 */
package com.dordenix.aether.plugin.mediation.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationErrorCodes;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id="admob", svc="mediation", type=AetherPluginType.ServicePlugin)
public class AdmobMediationProvider extends MediationProviderBase implements RewardedVideoAdListener {

	private MediationService.Listener mListener = null;
	/**
	 * Set by initWithData and read whenever an ad view, interstitial or banner wrapper is created.
	 */
	private WeakReference<Activity> mActivity = null;

	//key-value mapping of placementid-placement
	private HashMap<String,AdmobPlacement> mAdRequests = new HashMap<>();
	/**
	 * One SDK instance serves every "rvideo" placement, so its load and failure callbacks carry no
	 * placement id.
	 */
	private RewardedVideoAd mRewardedVideo = null;
	/**
	 * Id passed to the latest rvideo start that found an ad loaded; the rewarded callbacks look
	 * the placement up by it.
	 */
	private String mLastRewardedVideo = "";
	// this one is used for callback from rewarded video
	private AdmobPlacement mLastPlacement = null;

	/**
	 * Set to true only in initWithData and never reset.
	 */
	private boolean ready = false;

	/**
	 * Wraps one placement's JSON config. The constructor throws unless both "adunit" and "adtype"
	 * are present, and the public fields hold the SDK objects that preload and start create for
	 * it.
	 */
	private class AdmobPlacement extends ProviderSchema {
		public AdmobPlacement(JSONObject j) {
			super(j);
			if (!j.has("adunit") || !j.has("adtype"))
				throw new IllegalArgumentException("Malformed Admob placement");
		}

		public String getAdUnit() {
			return mConfig.optString("adunit", null);
		}

		public String getAdType() {
			return mConfig.optString("adtype", null);
		}

		public String getAdPos() {
			// Falls back to "bottom" when the config has no "pos"; start passes it to the banner
			// wrapper.
			return mConfig.optString("pos", "bottom");
		}

		public InterstitialAd mInterstitialAd = null;
		public AdView mAdView = null;
		public AetherBannerAd mAdViewWrapper = null;

	}
	@Override
	public void setMediationListener(MediationService.Listener l) {
		mListener = l;
	}

	@Override
	public boolean initWithData(Context ctx, JSONObject conf) {
		// The cast requires ctx to be an Activity; any other Context throws ClassCastException
		// here.
		mActivity = new WeakReference<Activity>((Activity)ctx);
		mRewardedVideo = MobileAds.getRewardedVideoAdInstance(ctx);
		mRewardedVideo.setRewardedVideoAdListener(this);
		ready = true;
		return true;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void preload(final String placementId, final JSONObject data) {
		AdmobPlacement ap = new AdmobPlacement(data);
		// "interstitial" and "video" share one path. An unknown type is reported as a preload
		// failure and never stored, so a later start reports "placement not found".
		switch (ap.getAdType()) {
			case "interstitial": case "video": {
				InterstitialAd newAd = new InterstitialAd(mActivity.get());
				AdListener adListener = new AdListener() {
								public void onAdClosed() {
									super.onAdClosed();
									if (mListener != null) {
										mListener.didStop(AdmobMediationProvider.this, placementId, data);
									}
									// Dropping the entry on close means the same interstitial
									// cannot be shown twice; another start needs a new preload.
									mAdRequests.remove(placementId);
								}

								public void onAdFailedToLoad(int errCode) {
									super.onAdFailedToLoad(errCode);
									if (mListener != null) {
										mListener.didFailToPreload(
												AdmobMediationProvider.this,
												placementId,
												new MediationError(0, errCode, "", ""));
									}
									// Removing the failed entry makes a later start report
									// "placement not found".
									mAdRequests.remove(placementId);
								}

								public void onAdOpened() {
									super.onAdOpened();
									if (mListener != null) {
										mListener.didStart(AdmobMediationProvider.this, placementId, data);
									}
								}

								public void onAdLoaded() {
									super.onAdLoaded();
									if (mListener != null) {
										mListener.didPreload(AdmobMediationProvider.this, placementId, data);
									}
								}

								public void onAdClicked() {
									super.onAdClicked();
									if (mListener != null) {
										mListener.didClick(AdmobMediationProvider.this, placementId, data);
									}
								}
				};
				newAd.setAdListener(adListener);
				newAd.setAdUnitId(ap.getAdUnit());
				newAd.loadAd(new AdRequest.Builder().build());
				ap.mInterstitialAd = newAd;
				// Stored as soon as loading begins, so preloading the same id again replaces the
				// earlier entry.
				mAdRequests.put(placementId, ap);
				break;
			}
			case "rvideo": {
				// Stored before loading, because onRewardedVideoAdLoaded and
				// onRewardedVideoAdFailedToLoad find placements by scanning the map.
				mAdRequests.put(placementId, ap);
				// If placement A's ad is already loaded when B is preloaded, B is reported at
				// once; otherwise loadAd later fires onRewardedVideoAdLoaded, which reports every
				// stored rvideo placement.
				if (mRewardedVideo.isLoaded()) {
					if (mListener != null) {
						mListener.didPreload(this, placementId, data);
					}
					break;
				}
				mRewardedVideo.loadAd(ap.getAdUnit(), new AdRequest.Builder().build());
				break;
			}
			case "banner": {
				final AdView adview = new AdView(mActivity.get());
				adview.setAdSize(AdSize.BANNER);
				adview.setAdUnitId(ap.getAdUnit());
				final AdListener bannerListener = new AdListener() {
										public void onAdClosed() {
											// The user is back from a click: the banner itself stays
											// on screen until stop.
											super.onAdClosed();
										}

										public void onAdFailedToLoad(int errCode) {
											super.onAdFailedToLoad(errCode);
											if (mListener != null) {
												mListener
														.didFailToPreload(
																AdmobMediationProvider.this,
																placementId,
																new MediationError(0, errCode, "", ""));
											}
											mAdRequests.remove(placementId);
										}

										public void onAdOpened() {
											super.onAdOpened();
											if (mListener != null) {
												mListener.didStart(AdmobMediationProvider.this, placementId, data);
											}
										}

										public void onAdLoaded() {
											super.onAdLoaded();
											if (mListener != null) {
												mListener.didPreload(AdmobMediationProvider.this, placementId, data);
											}
										}

										public void onAdClicked() {
											super.onAdClicked();
											if (mListener != null) {
												mListener.didClick(AdmobMediationProvider.this, placementId, data);
											}
										}
									};

				//Admob AdView needs to run on UI thread
				mActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adview.setAdListener(bannerListener);
						adview.loadAd(new AdRequest.Builder().build());
					}
				});

				// Assigned before the posted load runs, so the stored entry holds the view while
				// loading is still pending.
				ap.mAdView = adview;
				mAdRequests.put(placementId, ap);
				break;
			}
			default:
				if (mListener != null) {
					mListener.didFailToPreload(this, placementId,
							new MediationError(0, MediationErrorCodes.UNKNOWN, "", "Unrecognized ad type"));
				}
		}
	}

	@Override
	public void start(final String placementId, JSONObject optData) {
		// Only ids stored by preload and not yet removed by a close, failure or stop can start.
		AdmobPlacement ap = mAdRequests.get(placementId);
		if (ap == null) {
			if (mListener != null) {
				mListener.didFailToStart(this, placementId, new MediationError(0, MediationErrorCodes.UNKNOWN, "", "placement not found"));
			}
			return;
		}
		switch (ap.getAdType()) {
			case "interstitial": case "video": {
				if (ap.mInterstitialAd == null) {
					if (mListener != null) {
						mListener.didFailToStart(this, placementId,
								new MediationError(0, MediationErrorCodes.UNKNOWN, "", "InterstitialAd object not found."));
					}
				} else {
					ap.mInterstitialAd.show();
				}
				break;
			}
			case "rvideo": {
				// Readiness is checked here because the shared ad may have been used by another
				// placement; the id is recorded only when show is called.
				if (mRewardedVideo.isLoaded()) {
					mLastRewardedVideo = placementId;
					mRewardedVideo.show();
				} else {
					if (mListener != null) {
						mListener.didFailToStart(this, placementId,
								new MediationError(0, MediationErrorCodes.UNKNOWN, "", "Rewarded video expired."));
					}
				}
				break;
			}
			case "banner": {
				// Each start creates a new wrapper; an earlier one still showing is destroyed first.
				if (ap.mAdViewWrapper != null) {
					ap.mAdViewWrapper.destroy();
				}
				// A new wrapper is built over the same AdView, using the current activity and the
				// placement's position.
				ap.mAdViewWrapper = new AetherBannerAd(mActivity.get());
				ap.mAdViewWrapper.setAdView(ap.mAdView, ap.getAdPos());
				ap.mAdViewWrapper.show();
				if (mListener != null) {
					mListener.didStart(this, placementId, ap.getConfig());
				}
				break;
			}
		}
	}

	@Override
	public void stop(String placementId) {
		// Only banners are handled here; interstitials and rewarded videos leave the map through
		// their close callbacks.
		AdmobPlacement ap = mAdRequests.get(placementId);
		if (ap == null) return;
		switch (ap.getAdType()) {
			case "banner":
				// The wrapper is created only in start, so a banner never started has none.
				if (ap.mAdViewWrapper != null) {
					ap.mAdViewWrapper.destroy();
				}
				if (mListener != null) {
					mListener.didStop(this, placementId, ap.getConfig());
				}
				// After removal, showing this banner again needs a new preload.
				mAdRequests.remove(placementId);
				break;
		}
	}

	/* RewardedVideoAdListener */
	@Override
	public void onRewardedVideoAdLoaded() {
		// One load serves all rewarded placements, so each stored "rvideo" entry is reported as
		// preloaded.
		Iterator<Map.Entry<String, AdmobPlacement>> itr = mAdRequests.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, AdmobPlacement> val = itr.next();
			if ("rvideo".equals(val.getValue().getAdType())) {
				if (mListener != null) {
					mListener.didPreload(this, val.getKey(), val.getValue().getConfig());
				}
			}
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
		// Captured at open so onRewarded still has the config after onRewardedVideoAdClosed
		// removes the entry.
		mLastPlacement = mAdRequests.get(mLastRewardedVideo);
		if (mLastPlacement != null) {
			if (mListener != null) {
				mListener.didStart(this, mLastRewardedVideo, mLastPlacement.getConfig());
			}
		}
	}

	@Override
	public void onRewardedVideoStarted() {

	}

	@Override
	public void onRewardedVideoAdClosed() {
		AdmobPlacement ap = mAdRequests.get(mLastRewardedVideo);
		if (ap != null && mListener != null) {
			mListener.didStop(this, mLastRewardedVideo, ap.getConfig());
		}
		// Removed whether or not it was found, so the next rewarded start for this id needs a new
		// preload.
		mAdRequests.remove(mLastRewardedVideo);
	}

	@Override
	public void onRewarded(RewardItem rewardItem) {
		// Converts the SDK reward into a one-item list of the mediation RewardItem type; clearing
		// mLastPlacement afterwards limits confirmation to one per opened video.
		if (mLastPlacement != null && mListener != null) {
			ArrayList<com.dordenix.aether.plugin.mediation.RewardItem> rewards = new ArrayList<>();
			com.dordenix.aether.plugin.mediation.RewardItem item =
					new com.dordenix.aether.plugin.mediation.RewardItem(rewardItem.getType(), rewardItem.getAmount());
			rewards.add(item);

			mListener.didConfirmReward(
					this,
					mLastRewardedVideo,
					mLastPlacement.getConfig(),
					rewards);
			mLastPlacement = null;
		}
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoCompleted() {

	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errCode) {
		// Each pending rvideo placement gets the failure and is dropped; iterator.remove avoids
		// ConcurrentModificationException during the scan.
		Iterator<Map.Entry<String, AdmobPlacement>> itr = mAdRequests.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, AdmobPlacement> val = itr.next();
			if ("rvideo".equals(val.getValue().getAdType())) {
				if (mListener != null) {
					mListener.didFailToPreload(
							this,
							val.getKey(),
							new MediationError(0, errCode, "", ""));
				}
				itr.remove();
			}
		}
	}
}
