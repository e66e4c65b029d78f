/*
 * Lists the fully qualified class names of this package's plugin implementations; the getter hands
 * out the list itself, not a copy.
 */
package com.dordenix.aether.plugin.locale;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private List<String> registry;

    public PluginRegistry() {
        registry = new ArrayList<>();

        registry.add("com.dordenix.aether.plugin.locale.LocaleServiceImpl");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }
}
