/*
 * Lists the fully qualified class names of this package's plugin implementations; callers receive
 * the live list, not a copy.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private List<String> registry;

    public PluginRegistry() {
        registry = new ArrayList<>();

        registry.add("com.dordenix.aether.plugin.mediation.MediationServiceImpl");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }
}
