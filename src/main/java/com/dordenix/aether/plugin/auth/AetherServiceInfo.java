/*
 * Immutable holder for one service entry, filled once by the constructor; only the name and the
 * URL have getters.
 */
package com.dordenix.aether.plugin.auth;

/**
 * One entry of the token's "svc" claim: the service name, the account's id there and its URL.
 */
public class AetherServiceInfo {
    private final String mUID;
    private final String mName;
    private final String mUrl;

    public AetherServiceInfo(String uid, String name, String url) {
        mUID = uid;
        mName = name;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
