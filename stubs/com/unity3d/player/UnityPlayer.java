/*
 * Stand-in for Unity's UnityPlayer, which the engine that loads this code supplies. It holds only
 * what the project calls. With no engine to reach, each message is written to the log instead.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
