/*
 * Connects the IronSource ads SDK to the Aether mediation service. initWithData must run first: it
 * stores the Activity, registers one delegate per SDK ad kind and starts the SDK. preload creates
 * an ISPlacement in adRequests, keyed by placement id, and start shows it. The SDK's interstitial,
 * rewarded-video and offerwall callbacks name no placement, so each delegate scans adRequests by
 * ad type and LoadState to find the entries an event belongs to; banner callbacks are matched by
 * their own delegate instance instead. An entry leaves the map when a load fails or when a show
 * fails or ends, and that drives what a later start reports.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.EBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationErrorCodes;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers this provider as a service plugin of the "mediation" service, under the id held in ID.
 */
@AetherPlugin(id=IronsrcMediationProvider.ID, svc="mediation", type= AetherPluginType.ServicePlugin)
public class IronsrcMediationProvider extends MediationProviderBase {
    public static final String ID = "ironsrc";

    /**
     * Becomes true only after IronSource.init has been called in initWithData. It stays false if
     * the auth service lookup fails.
     */
    private boolean ready = false;
    /**
     * May be null. Every path that reports an event checks it first, so events raised while no
     * listener is set are simply lost.
     */
    private MediationService.Listener listener;
    /**
     * Holds the Activity given to initWithData. Banners are created with it, and lifecycle events
     * are matched against it. get() can return null once that Activity has been collected.
     */
    private WeakReference<Activity> activity;
    /**
     * One entry per placement id, shared with all the delegates through parent.adRequests. Because
     * it is a HashMap, when several entries match an SDK event their callbacks fire in no fixed
     * order.
     */
    public HashMap<String, ISPlacement> adRequests = new HashMap<>();
    /**
     * Kept in a field, unlike the interstitial and offerwall delegates, because start() calls its
     * onRewardedVideoAdOpened directly.
     */
    private ISRewardedVideoDelegate rvideoDelegate;
    private LifecycleHandler lifecycleHandler;

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    /**
     * Delegates read the listener through this getter at event time, so a listener set after
     * initWithData is still seen.
     */
    public MediationService.Listener getMediationListener() {
        return this.listener;
    }

    @Override
    public boolean initWithData(Context appContext, JSONObject data) {
        // appContext must really be an Activity, or this cast throws ClassCastException before
        // anything else happens.
        this.activity = new WeakReference<>((Activity)appContext);
        // Throws IllegalArgumentException when the config has no "key". The activity is already
        // stored at that point, but no SDK listener has been registered yet.
        ISInitData initData = new ISInitData(data);
        // Each delegate gets this provider as parent, so SDK callbacks can reach adRequests and
        // the current listener.
        IronSource.setInterstitialListener(new ISInterstitialDelegate(this));
        rvideoDelegate = new ISRewardedVideoDelegate(this);
        IronSource.setRewardedVideoListener(rvideoDelegate);
        IronSource.setOfferwallListener(new ISOfferWallDelegate(this));

        // Sends every SDK log message to logcat at verbose level under the IRONSRC tag. The SDK's
        // own tag and level are ignored.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
                Log.v("IRONSRC", message);
            }
        });

        // "validate" defaults to false, so the integration check runs only when the config asks
        // for it.
        if (initData.shouldValidate()) {
            IntegrationHelper.validateIntegration((Activity)appContext);
        }

        try {
            // The auth service is required. If it is not found, initWithData returns false without
            // calling IronSource.init, although the SDK listeners are already registered by then.
            AuthService authService = (AuthService)AetherSDK.getService("auth");
            AetherAccount acct = authService.getAccount();
            // A user id is passed to the SDK only when there is an account with a non-null UID.
            // Otherwise init goes ahead with no user id.
            if (acct != null && acct.getUID() != null) {
                IronSource.setUserId(acct.getUID());
            }
        } catch (ServiceNotFoundException ex) {
            ex.printStackTrace();
            ready = false;
            return false;
        }

        // The app key comes from the "key" field that the ISInitData constructor insisted on.
        IronSource.init((Activity)appContext, initData.getKey());
        ready = true;
        return true;
    }

    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        // Each call makes a new handler. The field keeps only the most recent one.
        lifecycleHandler = new LifecycleHandler();
        return lifecycleHandler;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Re-preloading a placement that is still Loading reports it to the caller as interrupted
     * (INTERRUPTED) before it is replaced. An entry in any other state is simply overwritten by
     * put().
     */
    @Override
    public void preload(String placementId, JSONObject data) {
        ISPlacement oldreq = adRequests.get(placementId);
        if (oldreq != null) {
            // A banner being replaced is taken off the screen and destroyed first.
            if (oldreq.bannerDelegate != null) {
                oldreq.bannerDelegate.adViewWrapper.destroy();
                IronSource.destroyBanner(oldreq.bannerDelegate.banner);
            }
            if (oldreq.state == LoadState.Loading) {
                if (listener != null) {
                    listener.didFailToPreload(this, placementId,
                            new MediationError(0, MediationErrorCodes.INTERRUPTED, null, "Load interrupted by preload"));
                }
                adRequests.remove(placementId);
            }
        }

        // The ISPlacement constructor throws when "adtype" is missing. In that case an old banner
        // has already been destroyed and an old Loading entry removed, but an old entry in any
        // other state is still in the map.
        ISPlacement placement = new ISPlacement(data);
        adRequests.put(placementId, placement);

        // The entry is stored before this switch, so even an unsupported type leaves an Idle entry
        // behind.
        switch (placement.getAdType()) {
        case "interstitial":
            // All interstitial placements share the SDK's one interstitial. If it is already
            // ready, both events fire at once on this thread. Otherwise the entry waits in Loading
            // until onInterstitialAdReady moves every Loading interstitial entry to Loaded.
            if (IronSource.isInterstitialReady()) {
                placement.state = LoadState.Loaded;
                if (listener != null) {
                    listener.didPreload(this, placementId, data);
                    listener.didChangeAvailability(this, placementId, data, true);
                }
            } else {
                placement.state = LoadState.Loading;
                IronSource.loadInterstitial();
            }
            break;
        case "rvideo":
            // No load is requested here. A Loading entry becomes Loaded only when the SDK calls
            // onRewardedVideoAvailabilityChanged(true).
            if (IronSource.isRewardedVideoAvailable()) {
                placement.state = LoadState.Loaded;
                if (listener != null) {
                    listener.didPreload(this, placementId, data);
                }
            } else {
                placement.state = LoadState.Loading;
            }
            break;
        case "banner":
        {
            // Each banner placement gets its own delegate and its own IronSourceBannerLayout.
            // activity.get() therefore needs initWithData to have run and the Activity to still be
            // alive.
            placement.state = LoadState.Loading;
            String adUnit = placement.getAdUnit();
            ISBannerDelegate bannerDelegate = new ISBannerDelegate(this);
            bannerDelegate.banner = IronSource.createBanner(activity.get(), placement.getAdSize());
            bannerDelegate.banner.setBannerListener(bannerDelegate);
            placement.bannerDelegate = bannerDelegate;
            // The wrapper is set to full width and given the banner at the "pos" position, which
            // defaults to "bottom". start() later calls show() on it.
            placement.bannerDelegate.adViewWrapper.setFullWidth(true);
            placement.bannerDelegate.adViewWrapper.setAdView(bannerDelegate.banner, placement.getAdPos());

            // "adunit", when present, is passed to the SDK as the placement name. Without it the
            // SDK's default call is used.
            if (adUnit != null) {
                IronSource.loadBanner(bannerDelegate.banner, adUnit);
            } else {
                IronSource.loadBanner(bannerDelegate.banner);
            }
            break;
        }
        case "crosspromo":
            // Works like the rewarded-video case: a Loading entry waits for
            // onOfferwallAvailable(true) from the SDK.
            if (IronSource.isOfferwallAvailable()) {
                placement.state = LoadState.Loaded;
                if (listener != null) {
                    listener.didPreload(this, placementId, data);
                }
            } else {
                placement.state = LoadState.Loading;
            }
            break;
        // For an unknown type the Idle entry stays stored, so a later start with the same id
        // reaches the default branch there as well.
        default:
            if (listener != null) {
                listener.didFailToPreload(this, placementId,
                        new MediationError(0, MediationErrorCodes.UNSUPPORTED_ADTYPE, null, "Unsupported ad type"));
            }

        }
    }

    @Override
    public void start(String placementId, JSONObject optData) {
        // A missing entry is reported as INTERRUPTED. Entries are also removed after a close, a
        // failed show or a failed load, so a start after any of those lands here too.
        ISPlacement placement = adRequests.get(placementId);
        if (placement != null) {
            placement.mergeExtra(optData);

            switch (placement.getAdType()) {
            case "interstitial":
                // Readiness is checked live with the SDK, not through placement.state. A placement
                // still in Loading can therefore be shown if the shared interstitial is ready.
                // didStart is sent later, from onInterstitialAdShowSucceeded.
                if (IronSource.isInterstitialReady()) {
                    // Showing is set before the show call. The delegate callbacks use this state
                    // to pick which entries an event belongs to.
                    placement.state = LoadState.Showing;
                    String adUnit = placement.getAdUnit();
                    if (adUnit != null) {
                        IronSource.showInterstitial(adUnit);
                    } else {
                        IronSource.showInterstitial();
                    }
                } else {
                    if (listener != null) {
                        listener.didFailToStart(this, placementId,
                                new MediationError(0, MediationErrorCodes.INVALIDATED, null, "Ad no longer valid. Please preload again."));
                    }
                }
                break;
            case "rvideo":
                if (IronSource.isRewardedVideoAvailable()) {
                    placement.state = LoadState.Showing;
                    String adUnit = placement.getAdUnit();
                    if (adUnit != null) {
                        IronSource.showRewardedVideo(adUnit);
                    } else {
                        IronSource.showRewardedVideo();
                    }
                    // Calls the delegate's opened handler directly, so didStart fires on this
                    // thread right after the show call. If the SDK then calls
                    // onRewardedVideoAdOpened itself, the lastKV check there skips the entry
                    // already started.
                    rvideoDelegate.onRewardedVideoAdOpened();
                } else {
                    if (listener != null) {
                        listener.didFailToStart(this, placementId,
                                new MediationError(0, MediationErrorCodes.INVALIDATED, null, "Ad no longer valid. Please preload again."));
                    }
                }
                break;
            case "banner":
            {
                // This does not check the banner's state, and the state is never set to Showing.
                // didStart is sent at once, even if the banner is still Loading. bannerDelegate is
                // non-null here because preload sets it for every banner entry.
                placement.bannerDelegate.adViewWrapper.show();
                if (listener != null) {
                    listener.didStart(this, placementId, placement.getConfig());
                }
                break;
            }
            case "crosspromo":
                // If the offerwall is not available, nothing is reported to the listener. When it
                // is available, didStart comes later from onOfferwallOpened.
                if (IronSource.isOfferwallAvailable()) {
                    placement.state = LoadState.Showing;
                    String adUnit = placement.getAdUnit();
                    if (adUnit != null) {
                        IronSource.showOfferwall(adUnit);
                    } else {
                        IronSource.showOfferwall();
                    }
                }
                break;
            default:
                if (listener != null) {
                    listener.didFailToStart(this, placementId,
                            new MediationError(0, MediationErrorCodes.UNSUPPORTED_ADTYPE, null, "Unsupported ad type"));
                }

            }
        } else {
            if (listener != null) {
                listener.didFailToStart(this, placementId,
                        new MediationError(0, MediationErrorCodes.INTERRUPTED, null, "Loading previously interrupted"));
            }
        }
    }

    @Override
    public void stop(String placementId) {
        // Only banners are handled. stop is ignored for every other type, and the banner's entry
        // stays in adRequests after it is destroyed.
        ISPlacement placement = adRequests.get(placementId);
        if (placement == null) return;

        switch (placement.getAdType()) {
        case "banner":
            placement.bannerDelegate.adViewWrapper.destroy();
            IronSource.destroyBanner(placement.bannerDelegate.banner);
            if (listener != null) {
                listener.didStop(this, placementId, placement.getConfig());
            }
            break;
        }
    }

    /* Support classes */

    private class ISInitData extends ProviderSchema {
        /**
         * Rejects a config with no "key" by throwing IllegalArgumentException.
         */
        public ISInitData(JSONObject config) {
            super(config);
            if (!config.has("key"))
                throw new IllegalArgumentException("Invalid configuration detected.");
        }

        public String getKey() {
            return getConfig().optString("key", null);
        }

        /**
         * Returns false when "validate" is missing.
         */
        public Boolean shouldValidate() {
            return getConfig().optBoolean("validate", false);
        }
    }

    /**
     * An entry moves from Idle to Loading or Loaded in preload, and to Showing in start. Banners
     * never reach Showing. No entry goes back to Idle; entries leave adRequests instead.
     */
    private enum LoadState {
        Idle, Loading, Loaded, Showing
    }

    /**
     * bannerDelegate is set only for "banner" entries. state is read and written by both the
     * provider and the delegates.
     */
    private class ISPlacement extends ProviderSchema {
        public ISBannerDelegate bannerDelegate;
        public LoadState state;

        public ISPlacement(JSONObject config) {
            super(config);
            if (!config.has("adtype"))
                throw new IllegalArgumentException("Invalid placement configuration");

            state = LoadState.Idle;
        }

        public String getAdType() {
            return getConfig().optString("adtype", null);
        }

        public String getAdUnit() {
            return getConfig().optString("adunit", null);
        }

        /**
         * Any unknown name falls into default, which shares the "banner" branch. For example,
         * "medium" gives EBannerSize.BANNER, and so does a missing "size".
         */
        public EBannerSize getAdSize() {
            String sizeName = getConfig().optString("size", "banner");
            EBannerSize size;

            switch (sizeName) {
            default:
            case "banner": size = EBannerSize.BANNER; break;
            case "smart": size = EBannerSize.SMART; break;
            case "rect": size = EBannerSize.RECTANGLE; break;
            case "large": size = EBannerSize.LARGE; break;
            }

            return size;
        }

        public String getAdPos() {
            return getConfig().optString("pos", "bottom");
        }
    }

    /**
     * lastKV holds the last crosspromo entry seen in Showing when the offerwall opened. Credit
     * events are attributed to that entry.
     */
    private class ISOfferWallDelegate implements OfferwallListener {
        private IronsrcMediationProvider parent;
        private Map.Entry<String, ISPlacement> lastKV = null;

        public ISOfferWallDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        @Override
        public void onOfferwallAvailable(boolean available) {
            // For example, with two Loading crosspromo entries and available true, each gets
            // didPreload and then didChangeAvailability(true). With available false, Loading
            // entries are left alone and only Loaded entries are told false.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("crosspromo")) {
                    if (kv.getValue().state == LoadState.Loading && available) {
                        kv.getValue().state = LoadState.Loaded;
                        if (hasListener()) {
                            getListener().didPreload(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                    }

                    if (kv.getValue().state == LoadState.Loaded && hasListener()) {
                        getListener().didChangeAvailability(parent, kv.getKey(), kv.getValue().getConfig(), available);
                    }
                }
            }
        }

        @Override
        public void onOfferwallOpened() {
            // Every crosspromo entry in Showing gets didStart. lastKV ends up as the last one the
            // loop visits.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("crosspromo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didStart(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                        lastKV = kv;

                    }
                }
            }
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError) {
            // An explicit Iterator is used so itr.remove() can drop entries during the loop
            // without a ConcurrentModificationException.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("crosspromo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didFailToStart(parent, kv.getKey(),
                                    new MediationError(0, ironSourceError.getErrorCode(), null, ironSourceError.getErrorMessage()));
                        }
                        itr.remove();
                    }
                }
            }
        }

        /**
         * Configured rewards are scaled by the credit count. For example, an item with quantity 5
         * and credits 3 is reported as quantity 15. With no configured rewards, one "credits" item
         * with quantity credits is sent instead.
         */
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCreditsAdjusted, boolean totalCreditsFlag) {
            boolean handled = false;

            // lastKV is cleared neither here nor on close, so later credit events are attributed
            // to the same entry. The method returns true whenever lastKV is set, even if there is
            // no listener.
            if (lastKV != null) {
                List<RewardItem> overrideList = lastKV.getValue().getRewards();
                if (overrideList.size() > 0) {
                    List<RewardItem> scaledList = new ArrayList<>();
                    for (RewardItem item : overrideList) {
                        scaledList.add(new RewardItem(item.getRewardType(), item.getRewardQty() * credits));
                    }

                    if (hasListener()) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), scaledList);
                    }
                } else {
                    List<RewardItem> defaultList = new ArrayList<>();
                    defaultList.add(new RewardItem("credits", credits));
                    if (hasListener()) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), defaultList);
                    }
                }
                handled = true;
            }

            return handled;
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {

        }

        /**
         * Each crosspromo entry in Showing gets didStop and is removed, so a later start for that
         * id reports INTERRUPTED.
         */
        @Override
        public void onOfferwallClosed() {
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("crosspromo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didStop(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                        itr.remove();
                    }
                }
            }
        }
    }

    /**
     * lastKV is the entry whose didStart has been sent. It is used to route the reward and is
     * cleared once a reward has been confirmed.
     */
    private class ISRewardedVideoDelegate implements RewardedVideoListener {
        private IronsrcMediationProvider parent;
        private Map.Entry<String, ISPlacement> lastKV = null;

        public ISRewardedVideoDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Same rules as onOfferwallAvailable. Loading entries are promoted only when available
            // is true, and every Loaded entry then hears the new availability.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("rvideo")) {
                    if (kv.getValue().state == LoadState.Loading && available) {
                        kv.getValue().state = LoadState.Loaded;
                        if (hasListener()) {
                            getListener().didPreload(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                    }

                    if (kv.getValue().state == LoadState.Loaded && hasListener()) {
                        getListener().didChangeAvailability(parent, kv.getKey(), kv.getValue().getConfig(), available);
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                // Compares entry objects by identity. This keeps the entry already recorded by the
                // direct call from start() from getting a second didStart when the SDK also
                // reports the open.
                if (kv.getValue().getAdType().equals("rvideo") && lastKV != kv) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didStart(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                        lastKV = kv;

                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // lastKV is not touched here, so a reward callback that arrives after the close can
            // still be routed to the removed entry.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("rvideo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didStop(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {

        }

        @Override
        public void onRewardedVideoAdEnded() {
            // Only configured rewards are confirmed here, and lastKV is then cleared. A following
            // onRewardedVideoAdRewarded finds lastKV null and sends nothing, so the reward is not
            // sent twice. Without configured rewards, lastKV is kept for the rewarded callback.
            if (lastKV != null) {
                if (hasListener()) {
                    List<RewardItem> overrideList = lastKV.getValue().getRewards();
                    if (overrideList.size() > 0) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), overrideList);
                        lastKV = null;
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Configured rewards win. Otherwise the SDK placement's reward is used: a reward named
            // "coins" with amount 10 becomes one RewardItem("coins", 10). lastKV is cleared only
            // when a listener was present.
            if (lastKV != null) {
                if (hasListener()) {
                    List<RewardItem> overrideList = lastKV.getValue().getRewards();
                    if (overrideList.size() > 0) {
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), overrideList);
                    } else {
                        List<RewardItem> rewards = new ArrayList<>();
                        rewards.add(new RewardItem(placement.getRewardName(), placement.getRewardAmount()));
                        getListener().didConfirmReward(parent, lastKV.getKey(), lastKV.getValue().getConfig(), rewards);
                    }
                    lastKV = null;
                }
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            // Each rvideo entry in Showing gets didFailToStart with the SDK's error code and
            // message, and is removed.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("rvideo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didFailToStart(parent, kv.getKey(),
                                    new MediationError(0, ironSourceError.getErrorCode(), null, ironSourceError.getErrorMessage()));
                        }
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // The SDK Placement argument is not used. Every rvideo entry in Showing is reported as
            // clicked.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("rvideo")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didClick(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                    }
                }
            }
        }
    }

    /**
     * One instance per banner placement. Its AetherBannerAd is built in the constructor from the
     * provider's Activity, so the provider's activity field must already be set.
     */
    private class ISBannerDelegate implements BannerListener {
        private IronsrcMediationProvider parent;
        public IronSourceBannerLayout banner;
        public AetherBannerAd adViewWrapper = null;

        public ISBannerDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
            adViewWrapper = new AetherBannerAd(parent.activity.get());
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        /**
         * Scans for the banner entry whose bannerDelegate is this exact instance. It returns null
         * once that entry has left the map, so late callbacks are ignored.
         */
        private Map.Entry<String, ISPlacement> findPlacement() {
            Map.Entry<String, ISPlacement> entry = null;
            for (Map.Entry<String, ISPlacement> e : parent.adRequests.entrySet()) {
                if (e.getValue().getAdType().equals("banner")) {
                    if (e.getValue().bannerDelegate == this) {
                        entry = e;
                        break;
                    }
                }
            }

            return entry;
        }

        @Override
        public void onBannerAdLoaded() {
            // Each load callback sets the entry to Loaded and sends didPreload again for it.
            Map.Entry<String, ISPlacement> kv = findPlacement();

            if (kv != null) {
                kv.getValue().state = LoadState.Loaded;
                if (hasListener()) {
                    getListener().didPreload(parent, kv.getKey(), kv.getValue().getConfig());
                }
            }
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
            // Only the entry that owns this delegate is reported and removed. Its
            // IronSourceBannerLayout is destroyed along with it.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("banner")) {
                    if (kv.getValue().bannerDelegate == this) {
                        if (hasListener()) {
                            getListener().didFailToPreload(parent, kv.getKey(),
                                    new MediationError(0, ironSourceError.getErrorCode(), null, ironSourceError.getErrorMessage()));
                        }
                        IronSource.destroyBanner(banner);
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onBannerAdClicked() {
            // Returns early when the entry is gone, so clicks on a banner that has been dropped
            // are not reported.
            Map.Entry<String, ISPlacement> kv = findPlacement();
            if (kv == null) return;
            if (hasListener()) {
                getListener().didClick(parent, kv.getKey(), kv.getValue().getConfig());
            }
        }

        @Override
        public void onBannerAdScreenPresented() {

        }

        @Override
        public void onBannerAdScreenDismissed() {

        }

        @Override
        public void onBannerAdLeftApplication() {

        }
    }

    /**
     * Interstitial callbacks. lastKV holds the placement whose show succeeded, so configured
     * rewards can be paid on close.
     */
    private class ISInterstitialDelegate implements InterstitialListener {
        private IronsrcMediationProvider parent;
        private Map.Entry<String, ISPlacement> lastKV = null;

        public ISInterstitialDelegate(IronsrcMediationProvider parent) {
            this.parent = parent;
        }

        @Override
        public void onInterstitialAdReady() {
            // Because the SDK interstitial is shared, one ready event moves every Loading
            // interstitial entry to Loaded. Every Loaded entry, including those already Loaded, is
            // then told it is available.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("interstitial")) {

                    if (kv.getValue().state == LoadState.Loading) {
                        kv.getValue().state = LoadState.Loaded;
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didPreload(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                    }

                    if (kv.getValue().state == LoadState.Loaded) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didChangeAvailability(parent, kv.getKey(), kv.getValue().getConfig(), true);
                        }
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            // Only Loading entries are failed and dropped. Entries already Loaded stay in the map.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("interstitial")) {
                    if (kv.getValue().state == LoadState.Loading) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didFailToPreload(parent, kv.getKey(),
                                    new MediationError(0, ironSourceError.getErrorCode(), null, ironSourceError.getErrorMessage()));
                        }
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // Showing entries get didStart and are recorded in lastKV. Loaded entries are told
            // they are no longer available, since they share the ad now on screen.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("interstitial")) {

                    if (kv.getValue().state == LoadState.Showing) {
                        lastKV = kv;
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didStart(parent, kv.getKey(), kv.getValue().getConfig());
                        }

                    }

                    if (kv.getValue().state == LoadState.Loaded) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didChangeAvailability(parent, kv.getKey(), kv.getValue().getConfig(), false);
                        }
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            // The Showing entry is sent its rewards, if any, then didStop, and is then removed.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("interstitial")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        // Rewards are sent only if the placement configured some; interstitials
                        // have no SDK reward. lastKV is cleared only when rewards exist.
                        if (lastKV != null && lastKV == kv) {
                            List<RewardItem> rewards = lastKV.getValue().getRewards();
                            if (rewards.size() > 0) {
                                if (parent.getMediationListener() != null) {
                                    parent.getMediationListener().didConfirmReward(parent, kv.getKey(), kv.getValue().getConfig(), rewards);
                                }
                                lastKV = null;
                            }
                        }

                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didStop(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                        itr.remove();
                    }
                }
            }

            // Re-announce loaded interstitials if one is ready, otherwise request a new one.
            boolean orphans = false;
            // For example, if A was Showing and B Loaded, A is stopped and removed, and B is still
            // Loaded. B is then either re-announced at once or, if the SDK has no interstitial
            // ready, a load is requested and onInterstitialAdReady announces B later. With no
            // Loaded entry left, no load is requested here.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("interstitial")) {
                    if (kv.getValue().state == LoadState.Loaded) {
                        orphans = true;
                        break;
                    }
                }
            }

            if (orphans) {
                if (IronSource.isInterstitialReady()) {
                    for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                        if (kv.getValue().getAdType().equals("interstitial")) {
                            if (kv.getValue().state == LoadState.Loaded) {
                                if (parent.getMediationListener() != null) {
                                    parent.getMediationListener().didChangeAvailability(parent, kv.getKey(), kv.getValue().getConfig(), true);
                                }
                            }
                        }
                    }
                } else {
                    IronSource.loadInterstitial();
                }
            }
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            // Each interstitial entry in Showing gets didFailToStart with the SDK's error and is
            // removed. Loaded entries are left untouched.
            Iterator<Map.Entry<String, ISPlacement>> itr = parent.adRequests.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, ISPlacement> kv = itr.next();
                if (kv.getValue().getAdType().equals("interstitial")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didFailToStart(parent, kv.getKey(),
                                    new MediationError(0, ironSourceError.getErrorCode(), null, ironSourceError.getErrorMessage()));
                        }
                        itr.remove();
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdClicked() {
            // Every interstitial entry in Showing is reported as clicked. The SDK callback names
            // no placement.
            for (Map.Entry<String, ISPlacement> kv : parent.adRequests.entrySet()) {
                if (kv.getValue().getAdType().equals("interstitial")) {
                    if (kv.getValue().state == LoadState.Showing) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didClick(parent, kv.getKey(), kv.getValue().getConfig());
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards resume and pause to the SDK only for the Activity given to initWithData, compared
     * by identity. Before init, or once that Activity has been collected, nothing matches and
     * nothing is forwarded.
     */
    private class LifecycleHandler extends ActivityLifecycleListener {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);

            // This check guards against lifecycle events that arrive before initWithData has set
            // the weak reference.
            if (IronsrcMediationProvider.this.activity != null) {
                if (activity == IronsrcMediationProvider.this.activity.get()) {
                    IronSource.onResume(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);

            if (IronsrcMediationProvider.this.activity != null) {
                if (activity == IronsrcMediationProvider.this.activity.get()) {
                    IronSource.onPause(activity);
                }
            }
        }
    }
}
