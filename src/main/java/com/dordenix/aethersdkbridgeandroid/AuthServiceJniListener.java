/*
 * Forwards each auth listener callback to a matching native method. Account events pass the
 * account as JSON text from AetherSDKBridge.serializeAccount. Failure events pass status, error
 * code, reference id and message unchanged. The native side must provide these methods before any
 * callback fires, or the JVM throws UnsatisfiedLinkError.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

public class AuthServiceJniListener implements AuthService.Listener {


    @Override
    public void onAuthenticated(AetherAccount account) {
        // If serialization fails, acctStr is null and is passed on as is, so the native side must
        // accept a null account string.
        String acctStr = AetherSDKBridge.serializeAccount(account);
        Aether_Auth_onAuthenticated(acctStr);
    }

    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        String acctStr = AetherSDKBridge.serializeAccount(account);
        Aether_Auth_onAuthenticationRenewed(acctStr);
    }

    @Override
    public void onAuthenticationFailed(int status, long errCode, String refId,
                                       String msg) {
        // refId and msg go through unchanged and may be null; no empty-string substitution happens
        // here, unlike packMediationError.
        Aether_Auth_onAuthenticationFailed(status, errCode, refId, msg);
    }

    @Override
    public void onLinkIdentity() {
        Aether_Auth_onLinkIdentity();
    }

    @Override
    public void onLinkIdentityFailed(int status, long errCode, String refId,
                                     String msg) {
        Aether_Auth_onLinkIdentityFailed(status, errCode, refId, msg);
    }

    /**
     * Each Java declaration must match the parameter types the native library registers; an int
     * status and a long errCode map to distinct JNI types.
     */
    private native void Aether_Auth_onAuthenticated(String acctJson);
    private native void Aether_Auth_onAuthenticationRenewed(String acctJson);
    private native void Aether_Auth_onAuthenticationFailed(
            int status, long errCode, String refId, String msg);
    private native void Aether_Auth_onLinkIdentity();
    private native void Aether_Auth_onLinkIdentityFailed(
            int status, long errCode, String refId, String msg);

}
