/*
 * Passes each mediation callback straight to a matching native method. Placement ids pass through
 * unchanged, and JSON info objects become their text form or null. Errors are split into status,
 * error code, reference id and message, and confirmed rewards are packed into a JSON array string.
 * The sender argument is never forwarded. The native side must provide every declared method
 * before callbacks arrive, or the JVM throws UnsatisfiedLinkError.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationServiceJniListener implements MediationService.Listener {


    @Override
    public void didFailToInit(Object sender, MediationError mediationError) {
        // The error is unpacked field by field, not through packMediationError, so a null refId or
        // msg reaches native code as null. A null mediationError throws NullPointerException out
        // of this callback.
        Aether_Med_didFailToInit(mediationError.getStatusCode(), mediationError.getErrCode(), mediationError.getRefId(), mediationError.getMsg());
    }

    @Override
    public void didPreload(Object sender, String placementId, JSONObject info) {

        // Missing info is sent as a null string rather than "{}", unlike the reflective listener,
        // so the native side must handle null.
        if(info != null)
            Aether_Med_didPreload(placementId, info.toString());
        else
            Aether_Med_didPreload(placementId, null);
    }

    @Override
    public void didFailToPreload(Object sender, String placementId, MediationError mediationError) {
        Aether_Med_didFailToPreload(placementId, mediationError.getStatusCode(), mediationError.getErrCode(), mediationError.getRefId(), mediationError.getMsg());
    }

    @Override
    public void didStart(Object sender, String placementId, JSONObject jsonObject) {
        if(jsonObject != null)
            Aether_Med_didStart(placementId, jsonObject.toString());
        else
            Aether_Med_didStart(placementId, null);
    }

    @Override
    public void didClick(Object sender, String placementId, JSONObject jsonObject) {

        if(jsonObject != null)
            Aether_Med_didClick(placementId, jsonObject.toString());
        else
            Aether_Med_didClick(placementId, null);

    }

    @Override
    public void didStop(Object sender, String placementId, JSONObject jsonObject) {
        if(jsonObject != null)
            Aether_Med_didStop(placementId, jsonObject.toString());
        else
            Aether_Med_didStop(placementId, null);
    }

    @Override
    public void didConfirmReward(Object sender, String placementId, JSONObject info, List<RewardItem> rewards) {

        // Each reward becomes {"type":...,"qty":...}. An item that fails to serialize is printed
        // and skipped, while the rest are still sent. An empty list gives "[]", and a null list
        // throws NullPointerException from the loop.
        JSONArray rlist = new JSONArray();

        for(RewardItem item : rewards){
            try {
                JSONObject rewardJson = new JSONObject();
                rewardJson.put("type", item.getRewardType());
                rewardJson.put("qty", item.getRewardQty());
                rlist.put(rewardJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // For example, placement "p1", no info and one reward of type "coins" with quantity 10
        // call native with ("p1", null, "[{\"type\":\"coins\",\"qty\":10}]").
        Aether_Med_didConfirmReward(placementId, info != null ? info.toString() : null, rlist.toString());

    }

    @Override
    public void didFailToStart(Object sender, String placementId, MediationError mediationError) {
        // Same unpacking as didFailToInit, with the placement id added first.
        Aether_Med_didFailToStart(placementId, mediationError.getStatusCode(), mediationError.getErrCode(), mediationError.getRefId(), mediationError.getMsg());
    }

    @Override
    public void didFailReward(Object sender, String placementId, MediationError mediationError) {
        Aether_Med_didFailReward(placementId, mediationError.getStatusCode(), mediationError.getErrCode(), mediationError.getRefId(), mediationError.getMsg());
    }

    @Override
    public void didChangeAvailability(Object sender, String placementId, JSONObject jsonObject, Boolean available) {

        // available is a Boolean that is unboxed for the native boolean parameter, so a null value
        // throws NullPointerException here.
        if(jsonObject != null)
            Aether_Med_didChangeAvailability(placementId, jsonObject.toString(), available);
        else
            Aether_Med_didChangeAvailability(placementId, null, available);

    }

    /**
     * The parameter order is always placement id first (when present), then status, errCode, refId
     * and msg. The native implementations must match these signatures exactly.
     */
    private native void Aether_Med_didPreload(String placementId, String info);
    private native void Aether_Med_didFailToPreload(String placementId, int status, long errCode, String refId, String msg);
    private native void Aether_Med_didStart(String placementId, String info);
    private native void Aether_Med_didClick(String placementId, String info);
    private native void Aether_Med_didStop(String placementId, String info);
    private native void Aether_Med_didConfirmReward(String placementId, String info, String rewardList);
    private native void Aether_Med_didFailReward(String placementId, int status, long errCode, String refId, String msg);
    private native void Aether_Med_didFailToStart(String placementId, int status, long errCode, String refId, String msg);
    private native void Aether_Med_didChangeAvailability(String placementId, String info, boolean available);
    private native void Aether_Med_didFailToInit(int status, long errCode, String refId, String msg);

}
