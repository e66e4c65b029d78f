/*
 * A custom identity that carries only an id and sets no token.
 */
package com.dordenix.aether.plugin.auth;

public class CustomIdentity extends AetherIdentity {
    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.CUSTOM;
    }

    public CustomIdentity(String id) {
        this.setId(id);
    }
}
