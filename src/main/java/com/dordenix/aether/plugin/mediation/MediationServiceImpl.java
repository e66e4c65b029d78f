/*
 * Mediates placement events across pluggable MediationProvider plugins. Once a mediation URL is
 * known, it fetches a provider list and initializes every registered provider that has a config.
 * For each placement id it fetches weighted directives, filters them through client-side rules,
 * shuffles them by weight and preloads the first candidate whose provider is registered, falling
 * back down the list on failure. Server replies are cached as JSON files in the app files
 * directory and replayed instead of requests when fresh, and when stale if no login is available
 * or, for the provider list, whenever a copy exists. Provider callbacks return here, where they
 * are recorded as telemetry and relayed to listeners. initialize and onActivityCreated must run
 * before any preload, since nearly every path needs the auth service, context and handler.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthErrorCodes;
import com.dordenix.aether.plugin.auth.AuthService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the mediation service and listens to the auth service for login changes. It also
 * implements MediationService.Listener, so providers that receive this object through
 * setMediationListener report back here. Each provider callback is then relayed to mListeners with
 * this object as sender.
 */
@AetherPlugin(id="mediation", type= AetherPluginType.Service)
public class MediationServiceImpl extends ActivityLifecycleListener implements MediationService, AuthService.Listener, MediationService.Listener {
    private static String LOG_TAG = "AetherSDK#Mediation";

    private AuthService mAuthService = null;
    private RequestQueue mRequestQueue = null;
    private List<MediationService.Listener> mListeners = new ArrayList<>();
    private String mMediationURL = null;
    private String mTelemetryURL = null;
    /**
     * Further provider-list queries allowed after a non-200 reply while logged in; each retry
     * decrements it, so at most three retries follow the first query.
     */
    private int mInitRetries = 3;
    /**
     * Delay before the next provider-list retry, doubled after each one is scheduled: the three
     * retries wait 1000, 2000 and 4000 ms.
     */
    private int mInitRetryDelay = 1000;

    /**
     * Two minutes, 120000 ms: how long a cache file counts as fresh while online.
     */
    private final int CACHE_DURATION = 2 * 60 * 1000;
    /**
     * Maximum cache age passed to loadCachedJSON and isCachedJSONValid. onAuthenticationFailed
     * sets it to 0, which both helpers read as no age limit, and onAuthenticated restores
     * CACHE_DURATION.
     */
    private int mCacheTimeout = CACHE_DURATION;

    /**
     * True between an authentication failure and the next successful authentication.
     */
    private boolean mIsOffline = false;
    /**
     * When true, didPreload no longer auto-starts a placement that was waiting to start; explicit
     * startEvent calls still start it.
     */
    private boolean mSilenced = false;

    /**
     * Maps a provider id to its server config from the provider list. The first occurrence of an
     * id wins, and a non-empty map stops onAuthenticated and onAuthenticationFailed from querying
     * again.
     */
    private Map<String, JSONObject> mProviderConfig = new HashMap<>();
    /**
     * Registered provider plugins by id, filled by registerPlugin. initModules drops any whose
     * initWithData returns false, so their directives are later treated as having no provider.
     */
    private Map<String, MediationProvider> mProviders = new HashMap<>();
    /**
     * Maps a placement id to its candidate list, in the order to try after prioritizing.
     * parseMediationResult rebuilds an entry. It is removed on stop, on start failure, on an
     * exhausted preload fallback or when startEvent finds nothing pending, so the next startEvent
     * for that id preloads afresh.
     */
    private Map<String, List<MediationPlacement>> mPlacements = new ConcurrentHashMap<>();
    /**
     * Interval rule counters per placement id, kept for the object's lifetime so counts carry
     * across preloads; didStop advances a counter whose rule last passed.
     */
    private Map<String, IntervalRuleData> mIntervalCounts = new ConcurrentHashMap<>();
    /**
     * Candidate most recently started by startEvent. Its provider name is reported as prv in every
     * telemetry event, whatever the callback's sender or placement.
     */
    private MediationPlacement mCurrentPlacement = null;
    /**
     * Main-looper handler created in onActivityCreated; every delayed retry and every provider
     * start is posted through it.
     */
    private Handler mHandler;

    /**
     * Weak reference to the first created activity, used as the Context for the files directory
     * and the aether shared preferences. It is null until onActivityCreated runs, and
     * onActivityResumed replaces it once it has been collected.
     */
    private WeakReference<Context> mAppContext;

    /**
     * Stores the auth service that every request path asks for the account and token; it has to be
     * set before onActivityCreated, which calls into it.
     */
    @AetherPluginInitializer
    public void initialize(AuthService authService) {
        mAuthService = authService;
    }

    /**
     * Keeps only plugins whose class implements MediationProvider, under their id; registering the
     * same id again replaces the earlier provider. initModules initializes them later, and only if
     * the provider list carries a config for that id.
     */
    @Override
    public void registerPlugin(String id, Class<?> pluginClazz, Object pluginObj) {
        if(MediationProvider.class.isAssignableFrom(pluginClazz)) {
            MediationProvider provider = (MediationProvider)pluginObj;
            mProviders.put(id, provider);
        }
    }

    /**
     * Preloads without auto-start, so the placement only starts on a later startEvent.
     */
    @Override
    public void preloadEvent(String placementId, JSONObject optData) {
        preloadEvent(placementId, optData, false);
    }

    /**
     * Gets directives for a placement from one of three sources, in order. First, a cache file
     * younger than mCacheTimeout. Second, when not logged in, a cache file of any age plus a
     * background refresh. Otherwise, a POST to the mediation URL. Each path hands an
     * AetherResponse carrying userData to parseMediationResult. userData holds the caller's
     * optData, a retry count, the placement id and the autostart flag.
     */
    private void preloadEvent(final String placementId, JSONObject optData, boolean autoStart) {
        Log.i(LOG_TAG, "Preload Event " + placementId + " auto:" + Boolean.toString(autoStart));
        try {
            final JSONObject userData = new JSONObject();
            // A retry hands back the earlier request's metadata, which holds the caller's opt data.
            if(optData != null && optData.has("retries")) {
                // putOpt skips a null value, so a retry of a call made without opt data adds no
                // optData key.
                userData.putOpt("optData", optData.optJSONObject("optData"));
            } else if(optData != null) {
                // On a first call the caller's object is nested whole under optData.
                userData.put("optData", optData);
            }

            // Counts attempts: a first call stores 1, and each rescheduled call reads the previous
            // count and stores one more. The acct == null branch reschedules while the count read
            // is under 10, so the call that reads 10 gives up after ten reschedules, about ten
            // seconds. Any caller optData holding a retries key is read the same way.
            int retries = 0;
            try {
                if (optData != null && optData.has("retries")) {
                    retries = optData.getInt("retries");
                }
                userData.put("retries", retries + 1);
            } catch (JSONException e) {}

            // With enforce true the file is used only if its age is at most mCacheTimeout, or at
            // any age when mCacheTimeout is 0 in offline mode.
            JSONObject cachedPlacement = loadCachedJSON(mAppContext.get().getFilesDir() + File.separator +
                    "placement_" + placementId + ".json", mCacheTimeout, true);

            // Fresh cache: the stored status and directives are replayed through
            // parseMediationResult as if they came from the server, and no request is made.
            if(cachedPlacement != null) {
                int status = cachedPlacement.getInt("status");
                userData.put("placementId", placementId);
                if(autoStart) {
                    userData.put("autostart", true);
                }
                JSONArray data = cachedPlacement.getJSONArray("directives");
                AetherResponse response = new AetherResponse(status, new HashMap<String, String>(), data);
                response.setUserData(userData);
                parseMediationResult(response);
            } else {

                // No fresh cache, so the next choice depends on the account state.
                AetherAccount acct = mAuthService.getAccount();
                // enforce false ignores age, so any existing copy of the placement file is
                // returned.
                JSONObject preCheck = loadCachedJSON(mAppContext.get().getFilesDir() + File.separator +
                        "placement_" + placementId + ".json", mCacheTimeout, false);
                // Logged out or no account yet, but a copy exists: use it now and start a refresh
                // that waits for login. The refresh only writes the file, so its result is used on
                // a later preload.
                if((acct == null || !acct.isLoggedIn()) && preCheck != null) {
                    int status = preCheck.getInt("status");
                    userData.put("placementId", placementId);
                    if(autoStart) {
                        userData.put("autostart", true);
                    }
                    JSONArray data = preCheck.getJSONArray("directives");
                    AetherResponse response = new AetherResponse(status, new HashMap<String, String>(), data);
                    response.setUserData(userData);
                    runCacheUpdate(10, placementId, userData);
                    parseMediationResult(response);
                } else if (acct == null) {
                    if (retries < 10) {
                        Log.w(LOG_TAG, "Cached data not available - rescheduling");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Passes userData as the next optData: its retries key marks the
                                // call as a retry, and its nested optData keeps the caller's data.
                                preloadEvent(placementId, userData, autoStart);
                            }
                        }, 1000);
                    } else {
                        // Retries used up, so the preload fails with NO_FILL.
                        for (MediationService.Listener listener : mListeners) {
                            listener.didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "", "Unable to fetch mediation data."));
                        }
                    }
                } else if(!acct.isLoggedIn()) {
                    // An account that is not logged in, with no cached file: the call is only
                    // logged, no listener is told and nothing is rescheduled.
                    Log.w(LOG_TAG, "User not logged in");
                } else {
                    // Logged in without a fresh cache, so directives are requested from the
                    // server.
                    userData.put("placementId", placementId);
                    if (autoStart) {
                        userData.put("autostart", true);
                    }
                    JSONObject requestPayload = new JSONObject();
                    // The request body names the placement under key; the same endpoint answers
                    // key providers in initialQuery.
                    requestPayload.put("key", placementId);
                    AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", requestPayload,
                            new Response.Listener<AetherResponse>() {
                                @Override
                                public void onResponse(AetherResponse response) {
                                    parseMediationResult(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // standardErrorResponse builds a new response with no user data, so
                            // userData is attached here for parseMediationResult to find the
                            // placement id.
                            AetherResponse response = standardErrorResponse(error);
                            response.setUserData(userData);
                            parseMediationResult(response);
                        }
                    });
                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    request.setUserData(userData);

                    mRequestQueue.add(request);
                }
            }
        } catch (JSONException e) {
            // A JSON failure while building userData or reading a cached file's status or
            // directives is only logged; listeners get no failure callback.
            Log.e(LOG_TAG, "Error sending mediation request", e);
        }
    }

    /**
     * Refreshes a placement cache file in the background without touching mPlacements. When logged
     * in it sends one POST whose 200 reply cacheMediationResult writes; otherwise it checks again
     * every 2000 ms, up to retries checks in total. With 10, the last check comes about 18 seconds
     * after the first, and then it stops silently.
     */
    public void runCacheUpdate(final int retries, final String placementId, final JSONObject userData) {
        if(retries > 0) {
            AetherAccount acct = mAuthService.getAccount();
            if(acct != null && acct.isLoggedIn()) {
                try {
                    JSONObject requestPayload = new JSONObject();
                    requestPayload.put("key", placementId);
                    AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", requestPayload,
                            new Response.Listener<AetherResponse>() {
                                @Override
                                public void onResponse(AetherResponse response) {
                                    cacheMediationResult(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed refresh ends in a non-200 response, which
                            // cacheMediationResult ignores, so the old file stays.
                            AetherResponse response = standardErrorResponse(error);
                            response.setUserData(userData);
                            cacheMediationResult(response);
                        }
                    });
                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    request.setUserData(userData);

                    mRequestQueue.add(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runCacheUpdate(retries - 1, placementId, userData);
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void startEvent(final String placementId, JSONObject optData) {
        // Starts the first loaded candidate in priority order. With none loaded, any active
        // candidate still preloading is flagged to auto-trigger so didPreload starts it; with none
        // of those either, the placement is dropped and didFailToStart is reported. An unknown
        // placement id turns into a preload with autostart, which starts the placement once a
        // candidate loads.
        Log.i(LOG_TAG, "Start Event " + placementId);
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            boolean triggered = false;
            for (final MediationPlacement placement : placements) {
                if(placement.isLoaded()) {
                    Log.d(LOG_TAG, "Starting Event " + placementId + " with provider: " +
                            placement.getProviderName());
                    // optData is merged into the chosen candidate's opt config: new keys are added
                    // and same-named keys overwrite, so opt {a:1,b:2} with optData {b:3} becomes
                    // {a:1,b:3}. With no existing opt the caller's object is stored as is.
                    if(optData != null){
                        try {
                            if(placement.getConfig().has("opt")) {
                                JSONObject oldOpt = placement.getConfig().getJSONObject("opt");
                                Iterator<String> itr = optData.keys();
                                while (itr.hasNext()) {
                                    String optKey = itr.next();
                                    oldOpt.put(optKey, optData.get(optKey));
                                }
                            } else {
                                placement.getConfig().put("opt", optData);
                            }
                        } catch (JSONException e) {

                        }
                    }
                    // The provider's start is posted to the main thread and runs after this method
                    // returns. The started flag and mCurrentPlacement are set first, so they are
                    // already in place when the provider starts.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            placement.getProvider().start(placementId, optData);
                        }
                    });
                    placement.setStarted(true);
                    mCurrentPlacement = placement;
                    triggered = true;
                    // Only one candidate is started per call.
                    break;
                }
            }
            if(!triggered) {
                // A candidate still preloading starts once it loads; with none, the start fails.
                boolean pending = false;
                for (MediationPlacement placement : placements) {
                    // Active but not loaded means a preload was requested and has not reported
                    // back yet.
                    if(placement.isActive() && !placement.isLoaded()) {
                        placement.setAutoTrigger(true);
                        pending = true;
                    }
                }
                if(!pending) {
                    // Dropping the list means the next startEvent for this id begins a fresh
                    // preload.
                    mPlacements.remove(placementId);
                    for (MediationService.Listener listener : mListeners) {
                        listener.didFailToStart(this, placementId, new MediationError(0, MediationErrorCodes.PROVIDER_FAIL, "", "Placement is not loaded."));
                    }
                }
            }
        } else {
            // Not Found
            Log.i(LOG_TAG, "Placement " + placementId + " Not Found.");
            preloadEvent(placementId, optData, true);
        }
    }

    @Override
    public void suppressEvents(Boolean active) {
        // Only gates the auto-start in didPreload; no other path reads this flag.
        mSilenced = active;
    }

    @Override
    public void stopEvent(String placementId) {
        // Asks the provider of every started candidate to stop and clears its flag; the candidate
        // list itself is removed in didStop.
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            for (MediationPlacement placement : placements) {
                if(placement.isStarted()) {
                    placement.getProvider().stop(placementId);
                    placement.setStarted(false);
                }
            }
        }
    }

    @Override
    public void registerListener(MediationService.Listener listener) {
        Log.i(LOG_TAG, "Register Listener");
        // Listeners live in a plain list: adding one twice makes it hear each event twice, and
        // removeListener takes out one occurrence.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(MediationService.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // Returns this object, whose lifecycle overrides below forward events to each provider.
        return this;
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {
        // Every request in this class goes through this queue, so it has to be set before the
        // first query is sent.
        mRequestQueue = queue;
    }

    @Override
    public void onAuthenticated(AetherAccount account) {
        // Applies a logged-in account. It restores online cache timing, takes the mediation and
        // telemetry URLs from the token's service list, and stores them in the aether preferences
        // so onAuthenticationFailed can reuse them offline. The provider list is queried once the
        // mediation URL is known and no provider config has been parsed yet. A null or logged-out
        // account changes nothing.
        if(account != null && account.isLoggedIn()) {
            mCacheTimeout = CACHE_DURATION;
            mIsOffline = false;
            for (AetherServiceInfo svc : account.getToken().getServices()) {
                if(svc.getName().equals("mediation")) {
                    mMediationURL = svc.getUrl();
                    // Strips one trailing slash so /mediation can be appended: a URL ending in
                    // /api/ becomes /api, while one ending in // keeps a single slash.
                    mMediationURL = mMediationURL.replaceAll("/$", "");
                    SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                    prefs.edit().putString("mediation_url", mMediationURL).apply();
                }
                if(svc.getName().equals("telemetry")) {
                    mTelemetryURL = svc.getUrl();
                    mTelemetryURL = mTelemetryURL.replaceAll("/$", "");
                    SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                    prefs.edit().putString("telemetry_url", mTelemetryURL).apply();
                }
            }

            // Runs only until a non-empty provider list has been parsed, so renewals don't repeat
            // the query.
            if (mMediationURL != null && mProviderConfig.size() == 0) {
                initialQuery();
            }
        }
    }

    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        // A renewed token is treated like a new login: the URLs are read from the token and stored
        // again.
        onAuthenticated(account);
    }

    @Override
    public void onAuthenticationFailed(int status, long errCode, String refId, String msg) {
        // Offline mode: a cache timeout of 0 makes every cached file count as fresh, and the URLs
        // stored at the last successful login are restored. The provider list is then read from
        // providers.json if present; a network query still needs a logged-in account, which
        // initialQuery checks.
        Log.i(LOG_TAG, "Authentication Failure - Starting offline mode if possible");
        mIsOffline = true;
        mCacheTimeout = 0;

        SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        mMediationURL = prefs.getString("mediation_url", null);
        mTelemetryURL = prefs.getString("telemetry_url", null);

        if (mMediationURL != null && mProviderConfig.size() == 0) {
            initialQuery();
        }
    }

    @Override
    public void onLinkIdentity() {

    }

    @Override
    public void onLinkIdentityFailed(int status, long errCode, String refId, String msg) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first activity creation does the setup: the activity is held weakly as the
        // context, the main-thread handler is created, the current account is applied and this
        // object subscribes to later auth changes. Context and handler come first because
        // onAuthenticated writes preferences and may start initialQuery. Provider lifecycle
        // listeners are not sent this event.
        if(mAppContext == null) {
            mAppContext = new WeakReference<>(activity);
            mHandler = new Handler(Looper.getMainLooper());

            onAuthenticated(mAuthService.getAccount());
            mAuthService.registerListener(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        // Forwards the event to every provider that exposes its own lifecycle listener; providers
        // returning null are skipped.
        for (MediationProvider p : mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if(l != null) {
                l.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Once the activity held here has been collected, the resumed one takes its place.
        if(mAppContext != null && mAppContext.get() == null) {
            mAppContext = new WeakReference<>(activity);
        }
        // Providers get the resumed activity after the held context has been updated.
        for(MediationProvider p : mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if(l != null) {
                l.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        // Same forwarding as onActivityStarted.
        for(MediationProvider p : mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if(l != null) {
                l.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        // Same forwarding as onActivityStarted.
        for(MediationProvider p : mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if(l != null) {
                l.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        // Same forwarding as onActivityStarted.
        for(MediationProvider p : mProviders.values()) {
            ActivityLifecycleListener l = p.getActivityLifecycleListener();
            if(l != null) {
                l.onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void didFailToInit(Object sender, MediationError error) {

    }

    @Override
    public void didPreload(Object sender, String placementId, JSONObject svrData) {
        // A provider finished preloading. Each candidate of this placement whose provider is the
        // sender is marked loaded, up to the first one flagged to auto-trigger; that one clears
        // the flag and starts the placement unless events are suppressed. Listeners are told
        // whenever the placement id is still known, even if no candidate matched the sender; for a
        // dropped placement the callback is ignored.
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            for (MediationPlacement placement : placements) {
                // Compared by identity: the sender must be the same provider object bound through
                // setProvider.
                if(sender != placement.getProvider()) {
                    continue;
                }
                placement.setLoaded(true);
                if(placement.isAutoTrigger()) {
                    // The flag is cleared before startEvent so a later didPreload for this
                    // candidate can't start the placement again.
                    placement.setAutoTrigger(false);
                    if(!mSilenced) {
                        // Null optData keeps the opt config built during parsing.
                        startEvent(placementId, null);
                    }
                    break;
                }
            }
            for (MediationService.Listener listener : mListeners) {
                listener.didPreload(this, placementId, svrData);
            }
        }
    }

    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError err) {
        // Try the next provider if possible
        if(mPlacements.containsKey(placementId)) {
            List<MediationPlacement> placements = mPlacements.get(placementId);
            for (MediationPlacement p : placements) {
                if(!p.isActive()) {
                    if (mProviders.containsKey(p.getProviderName())) {
                        p.setProvider(mProviders.get(p.getProviderName()));
                        p.setActive(true);
                        p.getProvider().preload(placementId, p.getConfig());
                        return;
                    } else {
                        p.setActive(true);
                    }
                }
            }
        }
        mPlacements.remove(placementId);
        for (MediationService.Listener listener : mListeners) {
            listener.didFailToPreload(this, placementId,
                    new MediationError(0, MediationErrorCodes.NO_FILL, "", err.getMsg()));
        }
    }

    @Override
    public void didChangeAvailability(Object sender, String placementId, JSONObject svrData, Boolean available) {
        // Availability changes are relayed unchanged, and no state is kept here.
        for (MediationService.Listener listener : mListeners) {
            listener.didChangeAvailability(this, placementId, svrData, available);
        }
    }

    @Override
    public void didFailToStart(Object sender, String placementId, MediationError err) {
        // Any start failure drops the whole candidate list; other candidates are not tried, and
        // the next startEvent preloads again.
        mPlacements.remove(placementId);
        for (MediationService.Listener listener : mListeners) {
            listener.didFailToStart(this, placementId,
                    new MediationError(0, MediationErrorCodes.PROVIDER_FAIL, "", err.getMsg()));
        }
    }

    @Override
    public void didStart(Object sender, String placementId, JSONObject svrData) {
        // Reports a start as telemetry when a telemetry URL is known and the account is logged in,
        // then relays it to listeners in every case. The payload is {k: mediation:start, v: {p, d,
        // prv, opt}}, and svrData must hold d; without it a JSONException skips the telemetry but
        // not the listeners.
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject info = new JSONObject();
                info.put("p", placementId);
                info.put("d", svrData.getString("d"));
                if(mCurrentPlacement != null) {
                    info.put("prv", mCurrentPlacement.getProviderName());
                }
                if(svrData.has("opt")) {
                    info.put("opt", svrData.get("opt"));
                }
                payload.put("k", "mediation:start");
                payload.put("v", info);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                // The telemetry reply body is only logged, and errors are ignored.
                                JSONObject obj = response.getJSONObject();
                                if(obj != null) {
                                    Log.i(LOG_TAG, obj.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }

        for (MediationService.Listener listener : mListeners) {
            listener.didStart(this, placementId, svrData);
        }
    }

    @Override
    public void didClick(Object sender, String placementId, JSONObject svrData) {
        // Same telemetry shape as didStart under key mediation:click, with replies and errors
        // ignored.
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject info = new JSONObject();
                info.put("p", placementId);
                info.put("d", svrData.getString("d"));
                if(mCurrentPlacement != null) {
                    info.put("prv", mCurrentPlacement.getProviderName());
                }
                if(svrData.has("opt")) {
                    info.put("opt", svrData.get("opt"));
                }
                payload.put("k", "mediation:click");
                payload.put("v", info);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didClick(this, placementId, svrData);
        }
    }

    @Override
    public void didStop(Object sender, String placementId, JSONObject svrData) {
        // Sends mediation:stop telemetry like didStart, then ends the placement. Its candidate
        // list is dropped so the next startEvent preloads again, and an interval rule that passed
        // for this showing is advanced.
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject info = new JSONObject();
                info.put("p", placementId);
                info.put("d", svrData.getString("d"));
                if(mCurrentPlacement != null) {
                    info.put("prv", mCurrentPlacement.getProviderName());
                }
                if(svrData.has("opt")) {
                    info.put("opt", svrData.get("opt"));
                }
                payload.put("k", "mediation:stop");
                payload.put("v", info);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }


        mPlacements.remove(placementId);
        if(mIntervalCounts.containsKey(placementId)) {
            IntervalRuleData data = mIntervalCounts.get(placementId);
            // Pending means the rule passed in resolveIntervalRule and this stop completes that
            // showing. For period 3 the count goes from 0 to 1, and with persist it is saved under
            // INTERVAL_ plus the placement id.
            if(data.isPending()) {
                data.increment();
                data.markFinished();
                if(data.isPersistent()) {
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit()
                            .putInt("INTERVAL_" + placementId, data.getCurrent()).apply();
                }
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didStop(this, placementId, svrData);
        }
    }

    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject info, List<RewardItem> rewards) {
        // Reward telemetry adds r, an array of {type, qty} objects built from the reward items, to
        // the usual p, d, prv and opt fields; rewards must not be null for the loop.
        AetherAccount acct = mAuthService.getAccount();
        if(mTelemetryURL != null && acct != null && acct.isLoggedIn()) {
            try {
                JSONObject payload = new JSONObject();
                JSONObject details = new JSONObject();
                details.put("p", placementId);
                details.put("d", info.getString("d"));
                if(mCurrentPlacement != null) {
                    details.put("prv", mCurrentPlacement.getProviderName());
                }
                if(info.has("opt")) {
                    details.put("opt", info.get("opt"));
                }
                JSONArray rewardsJson = new JSONArray();
                for(RewardItem item : rewards) {
                    JSONObject reward = new JSONObject();
                    reward.put("type", item.getRewardType());
                    reward.put("qty", item.getRewardQty());
                    rewardsJson.put(reward);
                }
                details.put("r", rewardsJson);
                payload.put("k", "mediation:reward");
                payload.put("v", details);

                AetherRequest request = new AetherRequest(Request.Method.POST, mTelemetryURL, payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Error reporting telemetry data");
            }
        }
        for (MediationService.Listener listener : mListeners) {
            listener.didConfirmReward(this, placementId, info, rewards);
        }
    }

    @Override
    public void didFailReward(Object sender, String placementId, MediationError err) {
        // Reward failures are relayed without telemetry.
        for (MediationService.Listener listener : mListeners) {
            listener.didFailReward(this, placementId, err);
        }
    }


    //region MediationData

    private void parseProviders(AetherResponse response) {
        // Handles the provider-list reply. A non-200 while logged in schedules another
        // initialQuery with a doubling delay while mInitRetries lasts, then reports NETWORK_ERROR;
        // when logged out it reports AUTHENTICATION_INVALID. A 200 must carry a JSON array whose
        // objects map provider ids to configs. They are merged into mProviderConfig and written to
        // providers.json unless a fresh copy exists, and initModules then initializes the matching
        // providers.
        if(response.getStatusCode() != 200) {
            if(mAuthService.getAccount() != null && mAuthService.getAccount().isLoggedIn()) {
                if (mInitRetries > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initialQuery();
                        }
                    }, mInitRetryDelay);
                    mInitRetryDelay *= 2;
                    mInitRetries--;
                } else {
                    for (MediationService.Listener listener : mListeners) {
                        // Retries are used up; listeners get the HTTP status, which is 0 when no
                        // response arrived.
                        listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.NETWORK_ERROR, "",
                                "A network error occurred."));
                    }
                }
            } else {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.AUTHENTICATION_INVALID, "",
                            "User is not logged in"));
                }
            }
        } else {
            JSONArray providers = response.getJSONArray();
            if(providers == null) {
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToInit(this, new MediationError(response.getStatusCode(), AuthErrorCodes.PROTOCOL_ERROR, "",
                            "Unexpected data received."));
                }
            } else {
                try {
                    // Each array element may name several providers; an id seen earlier, in this
                    // reply or a previous one, is skipped with an error log.
                    for (int i = 0; i < providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        Iterator<String> itr = provider.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            JSONObject value = provider.getJSONObject(key);
                            if(mProviderConfig.containsKey(key)) {
                                Log.e(LOG_TAG, "Ignored duplicate provider: " + key);
                                continue;
                            }
                            mProviderConfig.put(key, value);
                        }
                    }
                    File cacheDir = mAppContext.get().getFilesDir();
                    // The file is rewritten only when it is missing or older than mCacheTimeout;
                    // in offline mode any existing file counts as valid and is kept.
                    if(!isCachedJSONValid(cacheDir.getAbsolutePath() +
                            File.separator + "providers.json", mCacheTimeout)) {
                        File softCopy = new File(cacheDir.getAbsolutePath() +
                                File.separator + "providers.json");
                        if (!softCopy.exists()) {
                            softCopy.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(softCopy, false);
                        JSONObject cacheObj = new JSONObject();
                        cacheObj.put("status", response.getStatusCode());
                        cacheObj.put("providers", providers);
                        byte[] data = cacheObj.toString().getBytes();
                        fos.write(data);
                        fos.close();
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse provider list");
                } catch(IOException e) {
                    Log.w(LOG_TAG, "Failed to cache provider list");
                }

                // Runs after a parse or cache-write error too, initializing whatever configs were
                // merged before it.
                initModules();
            }
        }
    }

    /**
     * Writes a 200 placement reply to its cache file, overwriting any copy regardless of age;
     * other statuses are ignored. Only background refreshes call it, so it never changes
     * mPlacements. The file holds status, meta and directives, the layout preloadEvent reads back.
     * meta is the request's user data and must carry placementId.
     */
    private void cacheMediationResult(AetherResponse response) {
        if(response.getStatusCode() == 200) {
            try {
                JSONObject metadata = response.getUserData();
                JSONArray responseData = response.getJSONArray();

                String placementId = metadata.getString("placementId");
                File cacheDir = mAppContext.get().getFilesDir();
                File softCopy = new File(cacheDir.getAbsolutePath() +
                        File.separator + "placement_" + placementId + ".json");
                if (!softCopy.exists()) {
                    softCopy.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(softCopy, false);
                JSONObject cacheObj = new JSONObject();
                cacheObj.put("status", response.getStatusCode());
                cacheObj.put("meta", metadata);
                cacheObj.put("directives", responseData);
                byte[] data = cacheObj.toString().getBytes();
                fos.write(data);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseMediationResult(AetherResponse response) {
        // Turns a directives reply, live or replayed from cache, into the placement's candidate
        // list and preloads the first usable candidate. The user data must carry placementId;
        // optData and autostart are optional. A non-200 reply becomes didFailToPreload with code,
        // refId and msg taken from the body, defaulting to NETWORK_ERROR. A 200 reply is cached
        // unless a fresh copy exists.
        String placementId = "";
        try {
            JSONObject metadata = response.getUserData();
            JSONObject optData = null;
            if(metadata.has("optData")) {
                optData = metadata.getJSONObject("optData");
            }
            placementId = metadata.getString("placementId");
            boolean autoStart = false;
            if(metadata.has("autostart") && metadata.getBoolean("autostart")) {
                autoStart = true;
            }
            if (response.getStatusCode() != 200) {
                JSONObject responseData = response.getJSONObject();
                long errorCode = AuthErrorCodes.NETWORK_ERROR;
                String refId = "";
                String msg = "A network error has occurred.";
                // Error bodies built by createErrorPayload carry these same keys.
                if (responseData.has("refId")) {
                    refId = (String) responseData.get("refId");
                }
                if (responseData.has("code")) {
                    errorCode = responseData.getLong("code");
                }
                if (responseData.has("msg")) {
                    msg = (String) responseData.get("msg");
                }
                for (MediationService.Listener listener : mListeners) {
                    listener.didFailToPreload(this, placementId, new MediationError(response.getStatusCode(),
                            errorCode, refId, msg));
                }
            } else {
                JSONArray responseData = response.getJSONArray();
                // The candidate list is rebuilt from scratch, so loaded or started flags from an
                // earlier reply for this id are dropped.
                mPlacements.remove(placementId);

                // Each directive object maps one or more provider names to configs, and each pair
                // becomes one candidate. The name client marks a rule entry that
                // resolveClientRules handles.
                for(int i = 0; i < responseData.length(); i++) {
                    JSONObject directive = responseData.getJSONObject(i);
                    Iterator<String> keyItr = directive.keys();

                    while (keyItr.hasNext()) {
                        String key = keyItr.next();
                        JSONObject cfg = directive.getJSONObject(key);

                        // Weight defaults to 1 when the config gives none.
                        int weight = 1;
                        if (cfg.has("weight")) {
                            weight = cfg.getInt("weight");
                        }

                        // User data keys such as placementId, retries and autostart are copied
                        // into the config only where the server didn't set them. cfg is the object
                        // inside responseData, so these additions also end up in the cache file
                        // written below.
                        JSONObject ucfg = response.getUserData();
                        if (ucfg != null) {
                            Iterator<String> itr = ucfg.keys();
                            while (itr.hasNext()) {
                                String userKey = itr.next();
                                if (!cfg.has(userKey)) {
                                    cfg.put(userKey, ucfg.get(userKey));
                                }
                            }
                        }
                        // The caller's opt data replaces any opt the server sent.
                        if(optData != null) {
                            cfg.put("opt", optData);
                        }

                        MediationPlacement placement = new MediationPlacement(key, weight, cfg);
                        // With autostart every candidate is flagged, so whichever one loads first
                        // starts the placement in didPreload.
                        placement.setAutoTrigger(autoStart);

                        if(mPlacements.containsKey(placementId)) {
                            mPlacements.get(placementId).add(placement);
                        } else {
                            List<MediationPlacement> newList = new ArrayList<>();
                            newList.add(placement);
                            mPlacements.put(placementId, newList);
                        }
                    }
                }
                // Client rules may empty the list; then nothing is preloaded, and a later
                // startEvent fails because no candidate is active.
                if(mPlacements.containsKey(placementId)) {
                    List<MediationPlacement> prioritizedList = prioritizePlacements(
                            resolveClientRules(placementId, mPlacements.get(placementId)));
                    mPlacements.put(placementId, prioritizedList);

                    // Walks candidates in shuffled order and acts on the first with a registered
                    // provider. A ready one is bound, activated and preloaded; one not ready
                    // reschedules the whole preload. Names with no registered provider are
                    // skipped, and if none is registered nothing is preloaded.
                    for (int j = 0; j < prioritizedList.size(); j++) {
                        MediationPlacement p = prioritizedList.get(j);
                        if (mProviders.containsKey(p.getProviderName())) {
                            if(mProviders.get(p.getProviderName()).isReady()) {
                                p.setProvider(mProviders.get(p.getProviderName()));
                                p.setActive(true);
                                p.getProvider().preload(placementId, p.getConfig());
                                break;
                            } else {
                                Log.i(LOG_TAG, "Provider " + p.getProviderName() + " Not ready. Rescheduling");
                                // This is the count stored by preloadEvent, so readiness waits
                                // share the same limit of ten as the account waits.
                                int retries = 0;
                                try {
                                    if(metadata.has("retries")) {
                                        retries = metadata.getInt("retries");
                                    }
                                } catch (JSONException e) {

                                }

                                if (retries < 10) {
                                    final String pid = placementId;
                                    final boolean autoStartCopy = autoStart;
                                    // Re-runs preloadEvent with this reply's metadata as optData,
                                    // so retries and the caller's optData carry over. The cache
                                    // file written below is fresh by then, so the next attempt
                                    // replays it instead of requesting again.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            preloadEvent(pid, metadata, autoStartCopy);
                                        }
                                    }, 1000);
                                    break;
                                } else {
                                    for (MediationService.Listener listener : mListeners) {
                                        listener.didFailToPreload(this, placementId, new MediationError(0, MediationErrorCodes.NO_FILL, "",
                                                "No eligible providers are ready."));
                                    }
                                    // Returning here skips the cache write.
                                    return;
                                }
                            }
                        }
                    }
                }

                // Reached after a preload, a reschedule or an empty list; an existing fresh file
                // is kept.
                File cacheDir = mAppContext.get().getFilesDir();
                String cachePath = cacheDir.getAbsolutePath() +
                        File.separator + "placement_" + placementId + ".json";
                if(!isCachedJSONValid(cachePath, mCacheTimeout)) {
                    File softCopy = new File(cachePath);
                    if (!softCopy.exists()) {
                        softCopy.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(softCopy, false);
                    JSONObject cacheObj = new JSONObject();
                    cacheObj.put("status", response.getStatusCode());
                    cacheObj.put("meta", metadata);
                    cacheObj.put("directives", responseData);
                    byte[] data = cacheObj.toString().getBytes();
                    fos.write(data);
                    fos.close();
                }
            }
        } catch (JSONException e) {
            // A JSON error before placementId was read reports an empty placement id.
            Log.e(LOG_TAG, "Error parsing mediation response", e);
            for (MediationService.Listener listener : mListeners) {
                listener.didFailToPreload(this, placementId, new MediationError(0, AuthErrorCodes.JSON_PARSE_ERROR, "",
                        e.getMessage()));
            }
        } catch (IOException e) {
            // A failed cache write is only logged; a preload already requested stands.
            Log.w(LOG_TAG, "Error caching mediation to disk", e);
        }
    }

    /**
     * Orders candidates with WeightedShuffledList, using each placement's weight from its
     * directive; the returned list replaces the stored one and sets the order for preload and
     * fallback.
     */
    List<MediationPlacement> prioritizePlacements(List<MediationPlacement> placementList) {
        WeightedShuffledList<MediationPlacement> shuffler =
                new WeightedShuffledList<>(placementList, new WeightedShuffledList.WeightFunc<MediationPlacement>() {
                    @Override
                    public double weight(MediationPlacement placement) {
                        return placement.getWeight();
                    }
                });
        return shuffler.shuffle();
    }

    /**
     * Splits out client entries, which are never preloaded, and keeps the provider candidates only
     * if every client rule passes. Evaluation stops at the first failing rule, so later rules are
     * not evaluated and their interval counters don't move; one failure empties the result.
     */
    private List<MediationPlacement> resolveClientRules(String placementId, List<MediationPlacement> placements) {
        List<MediationPlacement> clientDirectives = new ArrayList<>();
        List<MediationPlacement> otherDirectives = new ArrayList<>();

        for (MediationPlacement placement : placements) {
            if(placement.getProviderName().equals("client")) {
                clientDirectives.add(placement);
            } else {
                otherDirectives.add(placement);
            }
        }

        for (MediationPlacement clientRule : clientDirectives) {
            if(!resolveClientRule(placementId, clientRule.getConfig())) {
                otherDirectives = Collections.emptyList();
                break;
            }
        }

        return otherDirectives;
    }

    /**
     * Only the first key the rule's config yields is read: its name selects the rule type, and its
     * value must be an object holding the rule body. An unknown type, a non-object value or an
     * empty config yields false, which blocks the placement.
     */
    private boolean resolveClientRule(String placementId, JSONObject rule) {
        boolean ruleResult = false;
        try {
            Iterator<String> itr = rule.keys();
            if(itr.hasNext()) {
                String key = itr.next();
                JSONObject ruleBody = rule.getJSONObject(key);

                switch(key) {
                    case "interval":
                        ruleResult = resolveIntervalRule(placementId, ruleBody);
                        break;
                    default:
                        Log.w(LOG_TAG, "Unrecognized client rule " + key);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error resolving client rule " + rule.toString(), e);
        }

        return ruleResult;
    }

    /**
     * Passes one request out of every period. period is fixed, unless min-period and max-period
     * are both positive with max above min. Then it is drawn once at random from min to max
     * inclusive and stored under PERIOD_ plus the placement id until the rule passes. A period
     * below 1 fails the rule. With period 3 and no persistence, the count starts at 0: the first
     * request passes, didStop moves it to 1, the next two fail, and the fourth passes.
     */
    private boolean resolveIntervalRule(String placementId, JSONObject data) {
        int min_period = data.optInt("min-period", 0);
        int max_period = data.optInt("max-period", 0);
        int period;

        if(max_period > min_period && min_period > 0 && max_period > 0) {
            SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
            if(!prefs.contains("PERIOD_" + placementId)) {
                Random prng = new Random();
                // nextInt's bound is exclusive, hence the +1: min 2 and max 5 draw 0 to 3 plus 2,
                // giving 2 to 5.
                period = (prng.nextInt(max_period - min_period + 1)) + min_period;
                prefs.edit().putInt("PERIOD_" + placementId, period).apply();
            } else {
                period = prefs.getInt("PERIOD_" + placementId, 0);
            }
        } else {
            period = data.optInt("period", 0);
        }

        // persist keeps the count in preferences under INTERVAL_ plus the placement id, so it
        // survives restarts.
        boolean persistent = data.optBoolean("persist", false);

        boolean success = false;
        if(period <= 0) {
            Log.w(LOG_TAG, "interval rule requires a period of at least 1");
        } else {
            int current = 0;
            if(persistent) {
                SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
                String key = "INTERVAL_" + placementId;
                // With no saved count a persistent rule starts at 1, so with period 3 its first
                // pass comes on the third request.
                current = prefs.getInt(key, 1);
            }
            IntervalRuleData ruleData;
            // An existing counter is reused with the period it was created with; a newly drawn
            // period only applies when no counter is in memory.
            if(mIntervalCounts.containsKey(placementId)) {
                ruleData = mIntervalCounts.get(placementId);
            } else {
                ruleData = new IntervalRuleData(period, persistent, current);
            }
            // Only a count of 0 passes; the counter is marked pending either way.
            success = ruleData.getCurrent() == 0;
            ruleData.markPending();
            mIntervalCounts.put(placementId, ruleData);
            // A failing request advances the count at once and is finished: with period 3 the
            // count goes from 1 to 2.
            if(!success) {
                ruleData.increment();
                ruleData.markFinished();
                if(ruleData.isPersistent()) {
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit()
                            .putInt("INTERVAL_" + placementId, ruleData.getCurrent()).apply();
                }
            } else {
                // A passing request clears the stored drawn period, so the next counter created in
                // min/max mode draws a new one. The count itself advances in didStop; until then
                // it stays 0, so further requests also pass.
                mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit()
                        .remove("PERIOD_" + placementId).apply();
            }
        }
        return success;
    }

    private void initModules() {
        // Initializes each registered provider that appears in mProviderConfig with the current
        // context and its config; providers without a config are left alone. A provider whose
        // initWithData returns false is removed from mProviders. The rest get this object as their
        // mediation listener, which routes their callbacks here.
        for(String key : mProviderConfig.keySet()) {
            JSONObject config = mProviderConfig.get(key);
            if(mProviders.containsKey(key)) {
                MediationProvider provider = mProviders.get(key);
                if(!provider.initWithData(mAppContext.get(), config)) {
                    Log.e(LOG_TAG, "Provider Init Error for " + key);
                    mProviders.remove(key);
                } else {
                    provider.setMediationListener(this);
                }
            }
        }
    }

    private void initialQuery() {
        // Loads the provider list: a providers.json of any age is used at once and a background
        // refresh is started; otherwise a logged-in account fetches the list from the server.
        // Without cache or login it only logs, and the next onAuthenticated call with a mediation
        // URL and an empty config runs it again.
        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "providers");

            String cachePath = mAppContext.get().getFilesDir().getAbsolutePath() +
                    File.separator + "providers.json";
            // enforce false ignores the age limit, so a stale file is used rather than waiting for
            // the network.
            JSONObject cachedInitData = loadCachedJSON(cachePath, mCacheTimeout, false);

            if(cachedInitData != null) {
                try {
                    int status = cachedInitData.getInt("status");
                    JSONArray providers = cachedInitData.getJSONArray("providers");
                    AetherResponse response = new AetherResponse(status, new HashMap<String, String>(), providers);
                    // The refresh only rewrites providers.json; the list in use comes from the
                    // cached file, and the refreshed file is read only by a later initialQuery.
                    runCacheProviders(10);
                    parseProviders(response);
                } catch (JSONException e) {
                    // A file that parses as JSON but lacks a status or a providers array is
                    // deleted, and the retry then finds no cache and goes to the network.
                    // Unparsable files never get here, since loadCachedJSON returns null for them.
                    Log.w(LOG_TAG, "Cache is corrupted. Deleting and retrying.");
                    new File(cachePath).delete();
                    initialQuery();
                }
            } else {
                AetherAccount acct = mAuthService.getAccount();
                if (acct != null && acct.isLoggedIn()) {
                    AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", payload,
                            new Response.Listener<AetherResponse>() {
                                @Override
                                public void onResponse(AetherResponse response) {
                                    parseProviders(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            parseProviders(standardErrorResponse(error));
                        }
                    });
                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    mRequestQueue.add(request);
                } else {
                    Log.w(LOG_TAG, "Account not yet available");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void runCacheProviders(final int retries) {
        // Refreshes providers.json in the background: one POST when logged in, otherwise another
        // check every 2000 ms, up to retries checks.
        if(retries > 0) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("key", "providers");
                AetherAccount acct = mAuthService.getAccount();

                if (acct != null && acct.isLoggedIn()) {
                    AetherRequest request = new AetherRequest(Request.Method.POST, mMediationURL + "/mediation", payload,
                            new Response.Listener<AetherResponse>() {
                                @Override
                                public void onResponse(AetherResponse response) {
                                    cacheProviders(response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cacheProviders(standardErrorResponse(error));
                        }
                    });
                    request.addHeader("Authorization", "Bearer " + acct.getToken().getJWT());
                    mRequestQueue.add(request);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runCacheProviders(retries - 1);
                        }
                    }, 2000);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void cacheProviders(AetherResponse response) {
        // Writes a 200 provider-list reply to providers.json, overwriting it regardless of age;
        // other statuses leave the file as it is.
        if(response.getStatusCode() == 200) {
            try {
                JSONArray providers = response.getJSONArray();

                File cacheDir = mAppContext.get().getFilesDir();
                File softCopy = new File(cacheDir.getAbsolutePath() +
                        File.separator + "providers.json");
                if (!softCopy.exists()) {
                    softCopy.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(softCopy, false);
                JSONObject cacheObj = new JSONObject();
                cacheObj.put("status", response.getStatusCode());
                cacheObj.put("providers", providers);
                byte[] data = cacheObj.toString().getBytes();
                fos.write(data);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a network error into a response: a JSON error body keeps the server status, an
     * unparsable body gets JSON_PARSE_ERROR, and no response at all gets status 0 with NETWORK_ERROR.
     */
    private AetherResponse standardErrorResponse(VolleyError error) {
        AetherResponse response;

        if(error != null && error.networkResponse != null) {
            try {
                JSONObject errorData = new JSONObject(new String(error.networkResponse.data,
                        Charset.forName("UTF-8")));
                response = new AetherResponse(error.networkResponse.statusCode,
                        error.networkResponse.headers, errorData);
            } catch (JSONException e) {
                JSONObject errorData = createErrorPayload(error.networkResponse.statusCode, AuthErrorCodes.JSON_PARSE_ERROR, "",
                        "Could not parse error response from server.");
                response = new AetherResponse(error.networkResponse.statusCode,
                        error.networkResponse.headers, errorData);
            }
        } else {
            JSONObject errorData = createErrorPayload(0, AuthErrorCodes.NETWORK_ERROR, "", "Network Error.");
            // Status 0 marks that no HTTP response arrived; parseProviders and
            // parseMediationResult treat it like any other non-200.
            response = new AetherResponse(0, Collections.<String, String>emptyMap(), errorData);
        }

        return response;
    }

    private JSONObject loadCachedJSON(String filename, int maxAge, boolean enforce) {
        // Returns the parsed file, or null when it is missing, too old, unreadable or not valid
        // JSON. Age is checked only with enforce, and maxAge 0 means no limit. With maxAge 120000,
        // a file 150000 ms old gives null with enforce and is loaded without it.
        try {
            File cacheFile = new File(filename);
            if (cacheFile.exists()) {
                long now = System.currentTimeMillis();
                long age = now - cacheFile.lastModified();

                if (maxAge == 0 || age <= maxAge || !enforce) {
                    FileInputStream fis = new FileInputStream(cacheFile);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    // The buffer is sized from available() before reading, and the loop reads
                    // until available() reports nothing left.
                    ByteBuffer buf = ByteBuffer.allocate(bis.available());

                    while (bis.available() > 0) {
                        byte[] buffer = new byte[256];
                        int bytesRead = bis.read(buffer);
                        buf.put(buffer, 0, bytesRead);
                    }
                    bis.close();

                    // Decodes with the platform default charset, the same one getBytes() uses in
                    // the cache writers.
                    String jsonStr = new String(buf.array());
                    return new JSONObject(jsonStr);
                }
            }
        } catch(IOException e) {
            Log.w(LOG_TAG, "Failed to load cached json " + filename);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to parse cached json " + filename);
        }
        return null;
    }

    private boolean isCachedJSONValid(String filename, int maxAge) {
        // Applies the same age rule as loadCachedJSON with enforcement on, without reading the
        // file; the cache writers use it to skip rewriting a fresh file.
        boolean valid = false;
        File cacheFile = new File(filename);
        if (cacheFile.exists()) {
            long now = System.currentTimeMillis();
            long age = now - cacheFile.lastModified();

            if (maxAge == 0 || age <= maxAge) {
                valid = true;
            }
        }
        return valid;
    }

    //endregion

    //region Utility

    private JSONObject createErrorPayload(int statusCode, long errCode, String refId, String msg) {
        // Builds the error body that parseMediationResult reads: status and code, plus refId and
        // msg when they are not null.
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", statusCode);
            obj.put("code", errCode);
            if (refId != null) {
                obj.put("refId", refId);
            }
            if (msg != null) {
                obj.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        // Recursively converts a JSONObject into plain maps and lists; other values, including
        // JSONObject.NULL, are stored as they are.
        Iterator<String> keyItr = jsonObject.keys();
        Map<String, Object> result = new HashMap<>();
        while (keyItr.hasNext()) {
            String key = keyItr.next();
            Object value = jsonObject.get(key);

            if (value instanceof JSONArray) {
                result.put(key, jsonToList((JSONArray)value));
            } else if (value instanceof JSONObject) {
                result.put(key, jsonToMap((JSONObject)value));
            } else {
                result.put(key, value);
            }
        }
        return result;
    }

    private List<Object> jsonToList(JSONArray jsonArray) throws JSONException {
        // List counterpart of jsonToMap: it keeps element order and converts nested arrays and
        // objects the same way.
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            if (value instanceof JSONArray) {
                result.add(jsonToList((JSONArray)value));
            } else if (value instanceof JSONObject) {
                result.add(jsonToMap((JSONObject)value));
            } else {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * One candidate for a placement: a provider name from the directive key, its weight and
     * config, and the provider bound once it is chosen. active is set once a preload has been
     * requested or the candidate was passed over. loaded follows didPreload, started lasts from
     * startEvent to stopEvent, and autoTrigger holds while it should start on load.
     */
    private class MediationPlacement {
        private String mProviderName;
        private JSONObject mConfig;
        private int mWeight;
        private MediationProvider mProvider;
        private boolean mActive;
        private boolean mStarted;
        private boolean mLoaded;
        private boolean mAutoTrigger;

        /**
         * Starts unbound and idle; getProvider returns null until parseMediationResult or
         * didFailToPreload binds a registered provider.
         */
        public MediationPlacement(String providerName, int weight, JSONObject config) {
            mProviderName = providerName;
            mWeight = weight;
            mConfig = config;
            mProvider = null;
            mActive = false;
            mStarted = false;
            mLoaded = false;
            mAutoTrigger = false;
        }

        public String getProviderName() {
            return mProviderName;
        }

        public JSONObject getConfig() {
            // Returns the held config object itself, so the opt merges in startEvent change it in
            // place.
            return mConfig;
        }

        public int getWeight() {
            return mWeight;
        }

        public MediationProvider getProvider() {
            return mProvider;
        }

        public void setProvider(MediationProvider provider) {
            mProvider = provider;
        }

        public boolean isActive() {
            return mActive;
        }

        public void setActive(boolean active) {
            mActive = active;
        }

        public boolean isStarted() {
            return mStarted;
        }

        public void setStarted(boolean started) {
            mStarted = started;
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        public void setLoaded(boolean loaded) {
            mLoaded = loaded;
        }

        public boolean isAutoTrigger() {
            return mAutoTrigger;
        }

        public void setAutoTrigger(boolean autoTrigger) {
            mAutoTrigger = autoTrigger;
        }
    }

    /**
     * Interval counter for one placement: current cycles through 0 to period-1, and pending marks
     * a passing request whose stop hasn't been seen yet.
     */
    private class IntervalRuleData {
        private final int period;
        private final boolean persist;
        private int current;
        private boolean pending;

        public IntervalRuleData(int period, boolean persist, int count) {
            this.period = period;
            this.persist = persist;
            // count is the starting value: 0, or the persisted count.
            this.current = count;
            this.pending = false;
        }

        public int getPeriod() {
            return period;
        }

        public boolean isPersistent() {
            return persist;
        }

        public int getCurrent() {
            return current;
        }

        public void increment() {
            // Wraps at period: with period 3, 2 becomes 0, the value that lets the next request
            // pass.
            current = (current + 1) % period;
        }

        public void markPending() {
            pending = true;
        }

        public void markFinished() {
            pending = false;
        }

        public boolean isPending() {
            return pending;
        }
    }

    //endregion
}
