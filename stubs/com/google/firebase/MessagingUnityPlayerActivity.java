/*
 * Stand-in for the Firebase Unity SDK's player activity, the game's launcher: it only makes
 * itself Unity's current activity, as the Unity player does when it starts.
 */
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
