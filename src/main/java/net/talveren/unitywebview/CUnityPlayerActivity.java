/*
 * The activity that Unity's player runs under when the overlay plug-in is used; CUnityOverlay.Init
 * casts UnityPlayer.currentActivity to it.
 */
package net.talveren.unitywebview;

import com.unity3d.player.UnityPlayerActivity;

public class CUnityPlayerActivity extends UnityPlayerActivity {
}
