/*
 * Lists the plugin classes this package provides, by fully qualified name. The constructor fills
 * the list with the Flurry provider.
 */
package com.dordenix.aether.plugin.analytics.flurry;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {

    private List<String> registry = new ArrayList<String>();

    public PluginRegistry() {
        registry.add("com.dordenix.aether.plugin.analytics.flurry.FlurryAnalyticsProvider");
    }

    /**
     * Returns the live list, so changes a caller makes show up in the registry.
     */
    public final List<String> getPluginClasses() {
        return registry;
    }

}
