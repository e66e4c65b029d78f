/*
 * Base for a linked login method: an id and token pair, plus a type that subclasses supply.
 * AetherAccount uses type and id together to match duplicates.
 */
package com.dordenix.aether.plugin.auth;

public abstract class AetherIdentity {

    protected String mId;
    protected String mToken;

    public void setId(String id) {
        mId = id;
    }
    public String getId() {
        return mId;
    }

    public void setToken(String tk) {
        mToken = tk;
    }
    public String getToken() {
        return mToken;
    }

    abstract public AetherIdentityType getType();
}
