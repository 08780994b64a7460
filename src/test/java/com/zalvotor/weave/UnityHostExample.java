/*
 * Does Unity's part and no more: launches the app, reopens it with a URL (system property "url"),
 * then drives the overlay as the game's scripts would, printing the log, Unity's messages included.
 * Run: mvn -q test -Dtest=UnityHostExample -Durl=myscheme://path?x=1
 */
package com.zalvotor.weave;

import android.content.Intent;
import android.net.Uri;

import net.talveren.unitywebview.CUnityOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        String url = System.getProperty("url", "myscheme://path?x=1");
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        CUnityOverlay overlay = new CUnityOverlay();
        overlay.Init("Overlay", 1, 640, 480);
        overlay.Show();
        overlay.Render();
        overlay.Hide();
    }
}
