/*
 * Stand-in for Unity's player, which loads the plug-in on a device and is not rebuilt here. It
 * keeps the game's current activity and logs each message sent to a game object, instead of
 * delivering it to a script.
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
