/*
 * Lists, by fully qualified name, the plugin classes this package provides; the list itself is
 * returned, so callers can change it.
 */
package com.dordenix.aether.plugin.auth;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private List<String> registry;

    public PluginRegistry() {
        registry = new ArrayList<String>();
        registry.add("com.dordenix.aether.plugin.auth.AuthServiceImpl");
    }

    public final List<String> getPluginClasses() {
        return registry;
    }
}
