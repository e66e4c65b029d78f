/*
 * Fans analytics calls out to every registered provider. registerPlugin fills a map of providers
 * keyed by plugin id. The first onActivityCreated records that activity and its thread and
 * initializes the providers present at that moment, so providers must be registered before it.
 * startSession reaches every provider, while setCustomerID and logEvent reach only those whose
 * filter bit passes the mask. Those calls run directly when already on the recorded thread and are
 * posted otherwise; the mask, provider map and thread id are shared by all these paths.
 */
package com.dordenix.aether.plugin.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@AetherPlugin(id=AnalyticsService.ID, type=AetherPluginType.Service)
public class AnalyticsServiceImpl extends ActivityLifecycleListener implements AnalyticsService {

    private final static String LOG_TAG = "AetherSDK#ANL";

    private Map<String,AnalyticsProvider> mProviders = new HashMap<>();
    private WeakReference<Context> mAppContext;

    /**
     * The default of Provider_All enables every provider until setLogEventFilter is called.
     */
    private int filter = Provider_All;
    /**
     * Zero until the first activity is created; until then logEvent always posts to the main
     * looper.
     */
    private long mainThreadId = 0;

    @Override
    public void startSession(Map<String, String> config) {
        // No filter applies here: every provider gets the config, whatever the mask.
        Set<String> keys = mProviders.keySet();
        for(String key: keys) {
            AnalyticsProvider  apIntf = mProviders.get(key);
            apIntf.startSession(config);
        }
    }

    @Override
    public void setLogEventFilter(int filter) {
        this.filter = filter;
    }

    @Override
    public void setCustomerID(final String customerID) {
        Runnable doWork = new Runnable() {
            @Override
            public void run() {
                Set<String> keys = mProviders.keySet();
                for(String key: keys) {
                    AnalyticsProvider  apIntf = mProviders.get(key);
                    // A provider passes only when all its bits are in the mask: with mask 0x02,
                    // bit 0x01 gives 0x01 & 0x02 = 0 and is skipped, bit 0x02 gives 2 and passes;
                    // mask -1 passes any bit.
                    if((apIntf.getFilterBit() & filter) == apIntf.getFilterBit()) {
                        apIntf.setCustomerID(customerID);
                    }
                }
            }
        };

        Context ctx = mAppContext != null ? mAppContext.get() : null;
        // Before any activity, or once the weakly held activity is collected, there is no activity
        // to post to, so the work runs on the calling thread.
        if(Thread.currentThread().getId() == mainThreadId || ctx == null) {
            doWork.run();
        } else {
            ((Activity)ctx).runOnUiThread(doWork);
        }
    }

    @Override
    public void logEvent(final String eventName) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Set<String> keys = mProviders.keySet();
                for(String key: keys) {
                    AnalyticsProvider  apIntf = mProviders.get(key);
                    if((apIntf.getFilterBit() & filter) == apIntf.getFilterBit()) {
                        apIntf.logEvent(eventName);
                    }
                }
            }
        };

        // Off the main thread the work is posted to the main looper, which needs no activity.
        if(Thread.currentThread().getId() == mainThreadId) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public void logEvent(final String eventName, final Map<String, String> eventParams) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Set<String> keys = mProviders.keySet();
                for(String key: keys) {
                    AnalyticsProvider  apIntf = mProviders.get(key);
                    if((apIntf.getFilterBit() & filter) == apIntf.getFilterBit()) {
                        apIntf.logEvent(eventName, eventParams);
                    }
                }
            }
        };

        if(Thread.currentThread().getId() == mainThreadId) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }


    @AetherPluginInitializer
    public void initialize() {

    }

    @Override
    public void registerPlugin(String clazzId, Class<?> clazz, Object instance) {
        // Classes that are not providers are ignored; a repeated id replaces the earlier instance.
        if(AnalyticsProvider.class.isAssignableFrom(clazz)) {
            mProviders.put(clazzId, (AnalyticsProvider) instance);
        }
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    @Override
    public void setRequestQueue(RequestQueue queue) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first created activity is kept; mAppContext is never cleared, so later
        // activities never re-run provider initialization, even after the reference is collected.
        if(mAppContext == null) {
            mAppContext = new WeakReference<Context>(activity);
            mainThreadId = Thread.currentThread().getId();

            Set<String> keys = mProviders.keySet();
            for(String key: keys) {
                AnalyticsProvider  apIntf = mProviders.get(key);
                apIntf.initialize(activity);
            }
        }
    }
}
