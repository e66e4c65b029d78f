package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

import java.lang.reflect.Method;

public class AuthServiceListener implements AuthService.Listener {


    // ----------------------------------------------
    // onAuthenticated
    // ----------------------------------------------
    @Override
    public void onAuthenticated(AetherAccount aetherAccount) {

        try{

            // With no name set, the event is silently discarded.
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                // The class and method are resolved again on every callback; nothing is cached
                // between calls.
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "auth://onAuthenticated#" + AetherSDKBridge.serializeAccount(aetherAccount)
                );
            }

        } catch(Exception e){
            // Every exception is swallowed after printing, including one wrapped from inside
            // UnitySendMessage, so the auth service never sees a delivery failure.
            e.printStackTrace();
        }

    }

    // ----------------------------------------------
    // onAuthenticationRenewed
    // ----------------------------------------------
    @Override
    public void onAuthenticationRenewed(AetherAccount aetherAccount) {

        try{

            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "auth://onAuthenticationRenewed#" + AetherSDKBridge.serializeAccount(aetherAccount)
                );
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    // ----------------------------------------------
    // onAuthenticationFailed
    // ----------------------------------------------
    @Override
    public void onAuthenticationFailed(int status, long errCode, String refId, String msg) {

        try{

            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "auth://onAuthenticationFailed#" + Integer.toString(status) + "|" + Long.toString(errCode) + "|" + refId + "|" + msg
                );
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    // ----------------------------------------------
    // onLinkIdentity
    // ----------------------------------------------
    @Override
    public void onLinkIdentity() {

        try{

            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                // Carries no "#" and no payload, so the receiver sees only the event name.
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "auth://onLinkIdentity"
                );
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

    // ----------------------------------------------
    // onLinkIdentityFailed
    // ----------------------------------------------
    @Override
    public void onLinkIdentityFailed(int status, long errCode, String refId, String msg) {

        try{

            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                // Uses the same four-field format as onAuthenticationFailed, with the same "null"
                // text for missing strings.
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "auth://onLinkIdentityFailed#" + Integer.toString(status) + "|" + Long.toString(errCode) + "|" + refId + "|" + msg
                );
            }

        } catch(Exception e){
            e.printStackTrace();
        }

    }

}
