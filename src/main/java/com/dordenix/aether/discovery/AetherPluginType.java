/*
 * Registration kinds, which AetherSDK compares by name as the strings "Service" and
 * "ServicePlugin".
 */
package com.dordenix.aether.discovery;

public enum AetherPluginType {
    Service,
    ServicePlugin
}
