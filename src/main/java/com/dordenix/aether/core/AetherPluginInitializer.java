package com.dordenix.aether.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Denotes that a method is to be used to initialize a plugin;
 * its parameters are filled with the matching registered services.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AetherPluginInitializer {
}
