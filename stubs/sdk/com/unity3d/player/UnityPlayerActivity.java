// Stand-in for Unity's player activity: an empty activity that makes itself the current one.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UnityPlayer.currentActivity = this;
        super.onCreate(savedInstanceState);
    }
}
