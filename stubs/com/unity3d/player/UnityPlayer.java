/*
 * Stand-in for the Unity engine's UnityPlayer, which the game hands to this plug-in at run time.
 * Only the members that the plug-in calls: the game's current activity, and a message to a C#
 * object, which is logged under the tag "Unity" where Unity would hand it to that object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
