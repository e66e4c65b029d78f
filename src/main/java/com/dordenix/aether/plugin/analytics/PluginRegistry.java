/*
 * Lists the fully qualified class name of the analytics service plugin; getPluginClasses returns
 * the internal list itself, so changes by a caller persist.
 */
package com.dordenix.aether.plugin.analytics;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private List<String> registry = new ArrayList<>();

    public PluginRegistry() {
        registry.add("com.dordenix.aether.plugin.analytics.AnalyticsServiceImpl");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }
}
