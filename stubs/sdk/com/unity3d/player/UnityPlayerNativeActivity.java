// Stand-in for Unity's older player activity name: the same empty activity.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
