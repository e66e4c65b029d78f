package com.dordenix.aethersdkbridgeandroid;

import android.util.Log;

import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediationServiceListener implements MediationService.Listener {

    /**
     * Android log tag for every delivery failure in this class.
     */
    private static final String LOG_TAG = "AetherBridge#Mediation";

    // ----------------------------------------------
    // didFailToInit
    // ----------------------------------------------
    @Override
    public void didFailToInit(Object sender, MediationError mediationError) {
        try{
            // Without a target name the event is dropped, not queued.
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                // Resolved on every callback; a missing Unity class throws here and ends in the
                // catch below.
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didFailToInit#" + AetherSDKBridge.packMediationError(mediationError)
                );

            }
        } catch (Exception e) {
            // Logs with the stack trace and returns normally, so the mediation service never sees
            // a delivery failure.
            Log.e(LOG_TAG, "didFailToInit dispatch error", e);
        }
    }

    // ----------------------------------------------
    // didPreload
    // ----------------------------------------------
    @Override
    public void didPreload(Object sender, String placementId, JSONObject info) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                // Defaulting to "{}" means the data field is always JSON object text, even when
                // the service supplies no info.
                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didPreload#" + placementId + "|" + dataStr
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didPreload dispatch error", e);
        }
    }

    // ----------------------------------------------
    // didFailToPreload
    // ----------------------------------------------
    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError mediationError) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                // packMediationError always returns four fields, so the message has five
                // pipe-separated fields after "#", for example "p1|2|1003||timeout".
                String errStr = AetherSDKBridge.packMediationError(mediationError);
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didFailToPreload#" + placementId + "|" + errStr
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didFailToPreload dispatch error", e);
        }
    }

    // ----------------------------------------------
    // didFailToStart
    // ----------------------------------------------
    @Override
    public void didFailToStart(Object sender, String placementId, MediationError mediationError) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );
                // Same five-field layout as didFailToPreload: placement id, then status, errCode,
                // refId and msg.
                String errStr = AetherSDKBridge.packMediationError(mediationError);
                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didFailToStart#" + placementId + "|" + errStr
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didFailToStart dispatch error", e);
        }
    }

    // ----------------------------------------------
    // didChangeAvailability
    // ----------------------------------------------
    @Override
    public void didChangeAvailability(Object sender, String placementId, JSONObject info, Boolean available) {

        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                // Same "{}" default as the other info-carrying events.
                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                // Unboxing a null available throws NullPointerException, which the catch below
                // logs. In that case no message is sent.
                if(available) {
                    cMethod.invoke(
                            null,
                            gameObjectName,
                            "dispatch",
                            "mediation://didChangeAvailability#" + placementId + "|" + dataStr + "|1"
                    );
                }
                else {
                    // The flag field is "0" here, so the receiver can read availability from the
                    // last field.
                    cMethod.invoke(
                            null,
                            gameObjectName,
                            "dispatch",
                            "mediation://didChangeAvailability#" + placementId + "|" + dataStr + "|0"
                    );
                }

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didChangeAvailability dispatch error", e);
        }

    }

    // ----------------------------------------------
    // didStart
    // ----------------------------------------------
    @Override
    public void didStart(Object sender, String placementId, JSONObject info) {

        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                cMethod.invoke(
                            null,
                            gameObjectName,
                            "dispatch",
                            "mediation://didStart#" + placementId + "|" + dataStr
                    );
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didStart dispatch error", e);
        }

    }

    // ----------------------------------------------
    // didClick
    // ----------------------------------------------
    @Override
    public void didClick(Object sender, String placementId, JSONObject info) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didClick#" + placementId + "|" + dataStr
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didClick dispatch error", e);
        }
    }

    // ----------------------------------------------
    // didStop
    // ----------------------------------------------
    @Override
    public void didStop(Object sender, String placementId, JSONObject info) {

        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didStop#" + placementId + "|" + dataStr
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didStop dispatch error", e);
        }

    }

    // ----------------------------------------------
    // didConfirmReward
    // ----------------------------------------------
    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject info, List<RewardItem> rewards) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                String dataStr = "{}";
                if(info != null)
                    dataStr = info.toString();

                // Each reward gets the same {"type","qty"} shape as in the native listener. Here,
                // though, a JSONException or a null rewards list aborts the whole dispatch through
                // the outer catch instead of skipping one item.
                JSONArray rewardListJson = new JSONArray();

                for(RewardItem item : rewards){

                    JSONObject rewardJson = new JSONObject();
                    rewardJson.put("type", item.getRewardType());
                    rewardJson.put("qty", item.getRewardQty());
                    rewardListJson.put(rewardJson);

                }

                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didConfirmReward#" + placementId + "|" + dataStr + "|" + rewardListJson.toString()
                );

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "didConfirmReward dispatch error", e);
        }

    }

    // ----------------------------------------------
    // didFailReward
    // ----------------------------------------------
    @Override
    public void didFailReward(Object sender, String placementId, MediationError mediationError) {
        try{
            String gameObjectName = AetherSDKBridge.getGameObjectName();
            if(gameObjectName != null) {
                Class c = Class.forName("com.unity3d.player.UnityPlayer");
                Method cMethod = c.getDeclaredMethod(
                        "UnitySendMessage",
                        new Class[]{String.class, String.class, String.class}
                );

                String errStr = AetherSDKBridge.packMediationError(mediationError);
                if(errStr == null)
                    errStr = "";

                cMethod.invoke(
                        null,
                        gameObjectName,
                        "dispatch",
                        "mediation://didFailReward#" + placementId + "|" + errStr
                );
            }
        } catch (Exception e) {
            // As in every other callback here, the failure is logged and swallowed.
            Log.e(LOG_TAG, "didFailReward dispatch error", e);
        }
    }
}
