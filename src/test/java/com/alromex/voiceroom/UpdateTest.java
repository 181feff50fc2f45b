/*
 * Runs the real update path against the local HTTPS host from UpdateHost, serving a temporary
 * folder. Each test writes version.json with a code and a hash, then starts MainActivity. It joins
 * the "update" thread and drains the main looper before checking the cache file and the
 * PackageInstaller sessions. Other tests cover onNewIntent's handling of installer status and
 * Updater's host and size checks.
 */
package com.alromex.voiceroom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import stubs.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] apk = "the served APK".getBytes();
    private HttpsServer host;
    private Path served;

    @Before
    public void startHost() throws Exception {
        // The served folder is resolved once here, and every file the tests write goes into it.
        served = folder.getRoot().toPath().toRealPath();
        Files.write(served.resolve("voiceroom.apk"), apk);
        host = UpdateHost.start(served);
    }

    @After
    public void stopHost() { host.stop(0); }

    /** Serves version.json with this code and hash, then starts the app and waits for its update check. */
    private ActivityController<MainActivity> startWith(int code, String sha256) throws Exception {
        Files.writeString(served.resolve("version.json"), "{\"code\":" + code
                + ",\"url\":\"https://voiceroom.updates.example/voiceroom.apk\",\"sha256\":\"" + sha256 + "\"}");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the thread that onCreate names "update". Without the join, the assertions
        // would race the download.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update")) t.join();
        // Runs the posts from runOnUiThread, such as showing and dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String sha256() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    private PackageInstaller installer() { return app.getPackageManager().getPackageInstaller(); }

    @Test
    public void newerVersionIsDownloadedVerifiedAndInstalled() throws Exception {
        // Code 2 is newer and code 1 is not, so the installed version code is 1.
        startWith(2, sha256());
        int session = installer().getAllSessions().get(0).getSessionId();
        // Once the shadow reports success, it fires the committed session's PendingIntent, which
        // starts MainActivity.
        shadowOf(installer()).setSessionSucceeds(session);
        // the committed session reports its status to MainActivity
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        startWith(1, sha256());
        // checkUpdate returns before the download, so no file is written.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void wrongHashInstallsNothingAndDeletesTheFile() throws Exception {
        // Replacing the first two hex characters changes the expected hash, so the check throws
        // and the catch deletes the file.
        startWith(2, "00" + sha256().substring(2));
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void pendingUserActionStartsTheConfirmation() throws Exception {
        // Code 1 means no update runs, so the test itself plays the installer and sends the status
        // intent.
        ActivityController<MainActivity> activity = startWith(1, sha256());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.newIntent(new Intent(app, MainActivity.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // filterEquals compares action, data, type and component, ignoring extras.
        assertTrue(confirm.filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void updaterRefusesOtherHostsAndOversizeBodies() throws Exception {
        assertTrue(Updater.hostOk(new URL(Updater.VERSION_URL)));
        // Rejected: plain HTTP, an explicit port, and a host that only ends with the same text.
        assertFalse(Updater.hostOk(new URL("http://voiceroom.updates.example/version.json")));
        assertFalse(Updater.hostOk(new URL("https://voiceroom.updates.example:443/version.json")));
        assertFalse(Updater.hostOk(new URL("https://xupdates.example/version.json")));
        Files.writeString(served.resolve("version.json"), "12345678901");
        // A body of 11 characters passes with a limit of 11 but fails with a limit of 10, so the
        // limit is inclusive.
        assertEquals("12345678901", Updater.fetchText(Updater.VERSION_URL, 11));
        Exception e = assertThrows(Exception.class, () -> Updater.fetchText(Updater.VERSION_URL, 10));
        assertEquals("big", e.getMessage());
    }
}
