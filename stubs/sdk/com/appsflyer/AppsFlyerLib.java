// Stand-in for the AppsFlyer SDK (not served by any registry): takes the key, the customer id
// and the events it is given and logs them; nothing leaves the device.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String LOG_TAG = "AppsFlyerLib";
    private static AppsFlyerLib sInstance;

    public String mDevKey;
    public String mCustomerUserId;
    public boolean mTracking;
    /** Each tracked event as "name" followed by its values, e.g. "level_up {level=3}". */
    public final List<String> mEvents = new ArrayList<>();
    public Map<String, Object> mLastEventValues;

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null) sInstance = new AppsFlyerLib();
        return sInstance;
    }

    /**
     * The listener is never stored or called, unlike AppsFlyer, which passes it conversion data.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(LOG_TAG, "init " + devKey);
        mDevKey = devKey;
    }

    public void setCustomerUserId(String id) {
        Log.i(LOG_TAG, "customer " + id);
        mCustomerUserId = id;
    }

    /**
     * This only sets a flag; AppsFlyer starts reporting sessions.
     */
    public void startTracking(Application application) {
        Log.i(LOG_TAG, "startTracking " + mDevKey);
        mTracking = true;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        String entry = eventName + " " + eventValues;
        Log.i(LOG_TAG, "event " + entry);
        mEvents.add(entry);
        mLastEventValues = eventValues;
    }
}
