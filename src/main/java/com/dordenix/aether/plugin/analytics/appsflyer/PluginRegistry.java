/*
 * Lists the fully qualified class name of the AppsFlyer provider plugin; getPluginClasses returns
 * the internal list itself, so changes by a caller persist.
 */
package com.dordenix.aether.plugin.analytics.appsflyer;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private List<String> registry = new ArrayList<>();

    public PluginRegistry() {
        registry.add("com.dordenix.aether.plugin.analytics.appsflyer.AppsFlyerProvider");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }
}
