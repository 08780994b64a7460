/*
 * Logs each intent that reaches the already running Unity activity, lets the base class handle it,
 * then sends the intent's data URI string to a Unity object.
 */
package com.zalvotor.weave;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.talveren.unitywebview.CUnityPlayerActivity;

public class MainActivity extends CUnityPlayerActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("Unity", "Handling Custom Scheme Response");
        super.onNewIntent(intent);
        // Forward the URL the app was opened with to the Unity listener object
        UnityPlayer.UnitySendMessage("CustomUrlSchemeListener", "OpenedWithUrl", intent.getDataString());
    }
}
