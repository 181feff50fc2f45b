/*
 * Drives a call from the page's vrApp bridge through VoiceService and its foreground notification.
 * deliver hands each started service intent to one VoiceService instance, and status reads the
 * notification's status text. The tests cover join, state and leave with their sounds and texts,
 * notification buttons that reach the page or stop the service, and the microphone grant.
 */
package com.alromex.voiceroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private MainActivity.Bridge page;
    private VoiceService service;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        page = (MainActivity.Bridge) shadowOf(MainActivity.web).getJavascriptInterface("vrApp");
    }

    /** Hands the next intent that the app started to VoiceService, as the system would. */
    private void deliver() {
        Intent i = shadowOf(app).getNextStartedService();
        // The service is created once, so later intents reach the same instance, as they do with a
        // running service.
        if (service == null) service = Robolectric.buildService(VoiceService.class, i).create().get();
        // Flags 0 and start ID 1.
        service.onStartCommand(i, 0, 1);
    }

    private View notification() {
        // Inflates the notification's custom content view so its text views can be read.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
    }

    private String status() {
        return ((TextView) notification().findViewById(R.id.ns)).getText().toString();
    }

    @Test
    public void callFromThePage() {
        page.join();
        deliver();
        assertEquals("Mic on - voice room running", status());
        assertTrue(shadowOf(activity.get().sounds).wasResourcePlayed(R.raw.join));
        // Active with the mic off gives the muted text.
        page.state(true, false, false);
        deliver();
        assertEquals("Mic muted - you can still hear everyone", status());
        page.leave();
        // leave stops VoiceService instead of sending it an update.
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(activity.get().sounds).wasResourcePlayed(R.raw.leave));
    }

    @Test
    public void notificationButtonsReachThePage() {
        page.join();
        deliver();
        View v = notification();
        // This button sends an intent back to the service, which turns it into a vrCmd call on the
        // page.
        v.findViewById(R.id.b1).performClick();
        deliver();
        // The JavaScript evaluation is posted to the main looper, so the looper must be drained
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.vrCmd&&window.vrCmd('mic')", shadowOf(MainActivity.web).getLastEvaluatedJavascript());
        // This button makes the service stop itself.
        v.findViewById(R.id.b5).performClick();
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void inactiveStateSendsNothingAndDeafenedWinsOverMic() {
        page.join();
        deliver();
        page.state(false, false, true);
        // An inactive state starts no service intent.
        assertNull(shadowOf(app).getNextStartedService());
        // When mic and deafened are both true, the deafened text wins.
        page.state(true, true, true);
        deliver();
        assertEquals("Deafened - nobody hears you, you hear nobody", status());
    }

    @Test
    public void buttonWithTheActivityGoneStopsTheService() {
        page.join();
        deliver();
        // Destroying the activity sets the static WebView to null, so the button has no page to
        // reach and the service stops itself.
        activity.destroy();
        notification().findViewById(R.id.b2).performClick();
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pageGetsTheMicrophoneOnlyWithRecordAudio() {
        // Index 0 records a grant and index 1 a deny.
        boolean[] granted = new boolean[2];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://voiceroom.updates.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { granted[1] = true; }
        };
        shadowOf(MainActivity.web).getWebChromeClient().onPermissionRequest(request);
        // Without RECORD_AUDIO, only deny is called.
        assertArrayEquals(new boolean[]{false, true}, granted);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(MainActivity.web).getWebChromeClient().onPermissionRequest(request);
        assertTrue(granted[0]);
    }
}
