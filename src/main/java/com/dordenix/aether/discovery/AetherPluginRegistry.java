/*
 * Contract for registries that list plugin class names; AetherSDK calls getPluginClasses by
 * reflection.
 */
package com.dordenix.aether.discovery;

import java.util.List;

public interface AetherPluginRegistry {
    List<String> getPluginClasses();
}
