/*
 * Contract for one analytics backend: the service initializes it with the first activity, selects
 * it by its filter bit, and forwards sessions, customer IDs and events.
 */
package com.dordenix.aether.plugin.analytics;

import android.content.Context;

import java.util.Map;

public interface AnalyticsProvider {

    public void initialize(Context applicationContext);
    public int getFilterBit();
    public void setCustomerID(String customerID);
    public void startSession(Map<String,String> config);
    public void logEvent(String eventName);
    public void logEvent(String eventName, Map<String, String> eventParams);
}
