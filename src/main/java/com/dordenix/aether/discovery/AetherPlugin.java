/*
 * Runtime annotation that AetherSDK reads by reflection: type picks the registration path, id
 * names the entry, and svc names a ServicePlugin's parent.
 */
package com.dordenix.aether.discovery;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to mark a plugin
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AetherPlugin {
    AetherPluginType type();
    String id();
    String svc() default "none";
}
