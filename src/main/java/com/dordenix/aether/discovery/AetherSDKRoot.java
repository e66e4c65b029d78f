/*
 * Marker annotation; without @Retention it keeps CLASS retention, so runtime reflection cannot see
 * it.
 */
package com.dordenix.aether.discovery;

public @interface AetherSDKRoot {
}
