/*
 * Forwards analytics calls to the AppsFlyer library. Tracking starts by one of two paths:
 * initialize starts it at once when the app defines the APPSFLYER_APIKEY string resource, and
 * otherwise startSession starts it with the key under "appsflyer" in its config. Both paths apply
 * a customer ID stored earlier by setCustomerID, which passes later IDs straight on once tracking
 * has started. The context kept by initialize is read by startSession and by event logging, so
 * initialize must run first.
 */
package com.dordenix.aether.plugin.analytics.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.analytics.AnalyticsProvider;
import com.dordenix.aether.plugin.analytics.AnalyticsService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@AetherPlugin(id="appsflyer", svc= AnalyticsService.ID, type=AetherPluginType.ServicePlugin)
public class AppsFlyerProvider extends ActivityLifecycleListener implements AnalyticsProvider {

    private String mApiKey = null;
    private String LOG_TAG = "AetherMediation#AppsFlyer";
    /**
     * Set when the key came from resources; startSession then skips starting tracking.
     */
    private boolean quickInit = false;
    private boolean mInitialized = false;
    private String mCustomerID = null;

    private WeakReference<android.content.Context> mContext;
    private AppsFlyerConversionListener mConversionListener;


    @Override
    public void initialize(Context ctx) {
        mContext = new WeakReference<Context>(ctx);
        mConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {}
            @Override
            public void onInstallConversionFailure(String s) {}
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {}
            @Override
            public void onAttributionFailure(String s) {
                Log.i(LOG_TAG, "Attribution Failure: " + s);
            }
        };

        // getIdentifier returns 0 when the app defines no such string resource, leaving startup to
        // startSession.
        int resId = ctx.getResources().getIdentifier("APPSFLYER_APIKEY", "string", ctx.getPackageName());
        if(resId != 0) {
            quickInit = true;
            mApiKey = ctx.getResources().getString(resId);
            AppsFlyerLib.getInstance().init(mApiKey, mConversionListener, ctx.getApplicationContext());
            // A customer ID set before startup is applied here, since setCustomerID only forwards
            // it once tracking has started.
            if(mCustomerID != null) {
                AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
            }

            AppsFlyerLib.getInstance().startTracking(((Activity)ctx).getApplication());
            mInitialized = true;
        }
    }

    @Override
    public int getFilterBit() {
        return AnalyticsService.Provider_AppsFlyer;
    }

    @Override
    public void setCustomerID(String customerID) {
        mCustomerID = customerID;
        // Before startup the ID is only stored.
        if(mInitialized) {
            AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
        }
    }

    @Override
    public void startSession(Map<String, String> config) {
        // Without a context the config is not kept, so a later call must supply the key again.
        if(mContext == null) {
            Log.i(LOG_TAG, "Application Context Not Found. Deferring.");
        } else {

            // The config key replaces any key read earlier, but it is used only when tracking has
            // not already started from resources.
            if(config.containsKey("appsflyer")) {
                mApiKey = config.get("appsflyer");
            }

            if(!quickInit) {
                if(mApiKey != null) {
                    AppsFlyerLib.getInstance().init(mApiKey, mConversionListener, mContext.get().getApplicationContext());
                    if(mCustomerID != null) {
                        AppsFlyerLib.getInstance().setCustomerUserId(mCustomerID);
                    }
                    AppsFlyerLib.getInstance().startTracking(((Activity)mContext.get()).getApplication());
                    mInitialized = true;
                }
            }
        }
    }

    @Override
    public void logEvent(String eventName) {
        // An empty value map is sent for an event without parameters.
        AppsFlyerLib.getInstance().trackEvent(mContext.get(), eventName, new HashMap<String, Object>());
    }

    @Override
    public void logEvent(String eventName, Map<String, String> eventParams) {
        Map<String, Object>  m = new HashMap<String, Object>();

        // Values that parse as int or float are passed on as numbers.
        for(String key: eventParams.keySet()) {
            try {
                // Each value tries int, then float, then stays a string: "42" becomes 42, "2.5"
                // fails as an int and becomes 2.5f, "2147483648" overflows an int and becomes a
                // float, and "abc" stays text.
                int intVal = Integer.parseInt(eventParams.get(key));
                m.put(key, intVal);
            }catch(NumberFormatException nfe) {
                try {
                    float floatVal = Float.parseFloat(eventParams.get(key));
                    m.put(key, floatVal);
                }catch(NumberFormatException nfe2) {
                    m.put(key,eventParams.get(key));
                }
            }
        }

        AppsFlyerLib.getInstance().trackEvent(mContext.get(), eventName, m);
    }
}
