// Stand-in for the Unity player (not rebuilt here): holds the current activity and logs each
// message the game would receive, so a run can read it back.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "gameObject|method|message". */
    public static final List<String> sMessages = new ArrayList<>();

    /**
     * Reaches no game object; only logs and records the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
        sMessages.add(gameObject + "|" + method + "|" + message);
    }
}
