/*
 * Analytics service contract: ID names the service that providers attach to, and the Provider
 * constants are bits combined into the mask passed to setLogEventFilter.
 */
package com.dordenix.aether.plugin.analytics;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.Map;

public interface AnalyticsService extends AetherServicePlugin {

    final static String ID = "analytics";
    /**
     * -1 has every bit set, so it passes any provider bit.
     */
    final static int Provider_All       = -1;
    final static int Provider_Flurry    = 0x01;
    final static int Provider_AppsFlyer = 0x02;

    public void startSession(Map<String,String> config);

    public void setLogEventFilter(int filter);
    public void setCustomerID(String customerID);
    public void logEvent(String eventName);
    public void logEvent(String eventName, Map<String, String> eventParams);
}
