/*
 * Stand-in for the Unity engine, the host program that loads these plug-ins; Unity itself is not
 * here. It holds the game's activity and makes each message sent to the game visible in the log
 * (tag "UnityPlayer", as "gameObject.method(message)").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
