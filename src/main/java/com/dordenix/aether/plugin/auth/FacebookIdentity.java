/*
 * A Facebook identity, with the Facebook id stored as its id and the given token as its token.
 */
package com.dordenix.aether.plugin.auth;

public class FacebookIdentity extends AetherIdentity {
    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.FACEBOOK;
    }

    public FacebookIdentity(String fbid, String token) {
        this.setId(fbid);
        this.setToken(token);
    }
}
