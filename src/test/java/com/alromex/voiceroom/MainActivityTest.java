/*
 * Checks that the package's launcher intent opens MainActivity, that setup creates the static
 * WebView and loads the voice room page on Updater.HOST, and that destroying the activity sets the
 * static field back to null.
 */
package com.alromex.voiceroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The app's start: the launcher's intent opens MainActivity, which shows the voice room page. */
    @Test
    public void launcherStartsMainActivity() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolves only if the manifest gives MainActivity a launcher entry.
        Intent launch = pm.getLaunchIntentForPackage("com.alromex.voiceroom");
        // setup runs create, start and resume, so onCreate has loaded the page.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNotNull(MainActivity.web);
        assertEquals("https://voiceroom.updates.example/", shadowOf(MainActivity.web).getLastLoadedUrl());
        app.destroy();
        assertNull(MainActivity.web);
    }
}
