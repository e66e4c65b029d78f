/*
 * The master identity wrapping an account uid, assigned directly to mId rather than through setId.
 */
package com.dordenix.aether.plugin.auth;

public class MasterIdentity extends AetherIdentity {
    @Override
    public AetherIdentityType getType() {
        return AetherIdentityType.MASTER;
    }

    public MasterIdentity(String uid) {
        this.mId = uid;
    }
}
