/*
 * Connects Flurry analytics to the plugin system by finding an API key and building a FlurryAgent
 * with it. The key comes from a string resource named FLURRY_API_KEY, and a "flurry" entry in the
 * session config map replaces it. initialize and startSession may run in either order.
 * startSession stores the config and waits if no context is held yet, and initialize then reads
 * that stored config. If the context is already there, startSession builds the agent itself. Event
 * and user-id calls pass straight to static FlurryAgent methods.
 */
package com.dordenix.aether.plugin.analytics.flurry;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;

import java.lang.ref.WeakReference;
import java.util.Map;

@AetherPlugin(id = "flurry", type = AetherPluginType.ServicePlugin, svc = "analytics")
public class FlurryAnalyticsProvider extends ActivityLifecycleListener implements AnalyticsProvider, FlurryAgentListener {

    private final static String LOG_TAG = "AetherSDK#Flurry";

    /**
     * Held weakly so the provider does not keep the context from being garbage collected.
     */
    private WeakReference<Context> mContext;
    private String mApiKey = null;
    /**
     * Stays null until startSession runs, which is how initialize knows whether a session request
     * arrived before the context did.
     */
    private Map<String, String> mConfig = null;

    public int getFilterBit() {
        return AnalyticsService.Provider_Flurry;
    }

    public void initialize(Context context) {
        mContext = new WeakReference<Context>(context);
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and then mApiKey is left as it
        // was.
        int resId = res.getIdentifier("FLURRY_API_KEY", "string", context.getPackageName());
        if (resId != 0) {
            mApiKey = res.getString(resId);
        }

        // A stored config means startSession came first, so its "flurry" value takes precedence
        // over the resource key; the agent is still only built once some key exists.
        if (mConfig != null) {
            if (mConfig.containsKey("flurry")) {
                mApiKey = mConfig.get("flurry");
            }
            if (mApiKey != null) {
                // The three build calls share one setup: logging at INFO, uncaught exceptions
                // captured, a 10000 ms session continuation window, and this object as the
                // listener.
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10000)
                        .withLogEnabled(true)
                        .withLogLevel(Log.INFO)
                        .withListener(this)
                        .build(mContext.get(), mApiKey);
            }
        }
        else if (mApiKey != null) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10000)
                    .withLogEnabled(true)
                    .withLogLevel(Log.INFO)
                    .withListener(this)
                    .build(mContext.get(), mApiKey);
        }
    }

    /**
     * Listener callback from FlurryAgent; it does nothing here.
     */
    public void onSessionStarted() {
    }

    public void setCustomerID(String id) {
        FlurryAgent.setUserId(id);
    }

    /**
     * For example, a config of {"flurry": "K"} makes "K" the key even if the resource held another
     * one.
     */
    public void startSession(Map<String, String> config) {
        mConfig = config;
        // With no context, initialize has not run yet, so the stored mConfig lets initialize start
        // the agent later.
        if (mContext == null) {
            Log.i(LOG_TAG, "Application Context Not Found. Deferring.");
        }
        else {
            if (config.containsKey("flurry")) {
                mApiKey = config.get("flurry");
            }
            if (mApiKey != null) {
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10000)
                        .withLogEnabled(true)
                        .withLogLevel(Log.INFO)
                        .withListener(this)
                        .build(mContext.get(), mApiKey);
            }
        }
    }

    public void logEvent(String eventId) {
        FlurryAgent.logEvent(eventId);
    }

    public void logEvent(String eventId, Map<String, String> parameters) {
        FlurryAgent.logEvent(eventId, parameters);
    }
}
