package com.zalvotor.weave;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private String lastUnityMessage() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Takes the newest entry, so each assertion sees only the message from the intent just
        // delivered; an empty log throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void reopeningWithUrlHandsItToTheListener() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://path?x=1")));
        assertEquals("CustomUrlSchemeListener OpenedWithUrl myscheme://path?x=1", lastUnityMessage());

        app.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("CustomUrlSchemeListener OpenedWithUrl null", lastUnityMessage());
    }
}
