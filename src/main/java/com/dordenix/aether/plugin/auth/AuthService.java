/*
 * Contract for the authentication plugin. Callers register Listener objects, call authenticate
 * with an app id, signature, SDK versions and identity, and get success or failure through the
 * callbacks. linkIdentity reports through its own pair of callbacks.
 */
package com.dordenix.aether.plugin.auth;

import com.dordenix.aether.core.AetherServicePlugin;

public interface AuthService extends AetherServicePlugin {

    static final String ID = "auth";

    public interface Listener {

        void onAuthenticated(AetherAccount account);
        void onAuthenticationRenewed(AetherAccount account);
        /**
         * Failure callbacks carry the HTTP status, a long error code, a request id and a message.
         */
        void onAuthenticationFailed(int httpStatus, long aetherError, String requestId, String message);

        void onLinkIdentity();
        void onLinkIdentityFailed(int httpStatus, long aetherError, String requestId, String message);
    }

    public void registerListener(Listener listener);
    public void removeListener(Listener listener);
    public void clearListeners();

    public void overrideEndpoint(String url);

    public void authenticate(String appId, String signature, String[] sdkVersions, AetherIdentity ident);

    public AetherAccount getAccount();

    public void linkIdentity(AetherIdentity ident);
}
