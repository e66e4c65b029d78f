/*
 * The kinds of identity that AetherIdentity.getType can report.
 */
package com.dordenix.aether.plugin.auth;

public enum AetherIdentityType {
    MASTER,
    USERPW,
    CUSTOM,
    FACEBOOK
}
