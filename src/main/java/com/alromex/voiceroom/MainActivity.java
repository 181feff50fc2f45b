/*
 * The app's start: a WebView made in code shows the voice room page and is held in web while the
 * activity lives. The page reaches the app through the vrApp bridge (call start, state and end,
 * share), and at start a background thread looks for a newer version through Updater.
 */
package com.alromex.voiceroom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class MainActivity extends Activity {
    /**
     * Static so that code outside the activity, and the tests, can reach the page. It is set in
     * onCreate and cleared in onDestroy, so any reader must expect null once the activity is gone.
     */
    static WebView web;
    SoundPool sounds;
    /**
     * Sound IDs returned by SoundPool.load. The bridge's join and leave play them.
     */
    private int joinSound, leaveSound;
    /**
     * Set on the UI thread only after a newer version is found. It is dismissed in checkUpdate's
     * finally block and stays null when no update is needed.
     */
    private AlertDialog progress;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "vrApp");
        web.setWebChromeClient(new WebChromeClient() {
            // Grants audio capture only, and only when the app already holds RECORD_AUDIO. Every
            // other case denies the whole request, so the page gets the microphone only after the
            // user has allowed the permission requested below.
            @Override public void onPermissionRequest(PermissionRequest r) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else r.deny();
            }
        });
        setContentView(web);
        // The page is the voiceroom subdomain of Updater.HOST, the same host that the update check
        // contacts.
        web.loadUrl("https://voiceroom." + Updater.HOST + "/");
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);
        sounds = new SoundPool.Builder().build();
        joinSound = sounds.load(this, R.raw.join, 1);
        leaveSound = sounds.load(this, R.raw.leave, 1);
        // The check does network and file work, so it runs off the UI thread. UpdateTest finds
        // this thread by the name "update" and waits for it.
        new Thread(this::checkUpdate, "update").start();
    }

    /** Called by the page through window.vrApp. */
    final class Bridge {
        @JavascriptInterface public void join() {
            VoiceService.start(MainActivity.this);
            // Left and right volume 1, priority 0, no loop, normal rate.
            sounds.play(joinSound, 1, 1, 0, 0, 1);
        }
        @JavascriptInterface public void state(boolean active, boolean mic, boolean deaf) {
            VoiceService.update(MainActivity.this, active, mic, deaf);
        }
        @JavascriptInterface public void leave() {
            VoiceService.stop(MainActivity.this);
            sounds.play(leaveSound, 1, 1, 0, 0, 1);
        }
        /**
         * Draws the launcher icon into a 192 by 192 PNG at a fixed cache path, so each share
         * overwrites the last one. The URI's authority is the package name plus ".logo", which
         * ShareTest shows ShareLogoProvider serves. The read grant lets the chosen app open the
         * file.
         */
        @JavascriptInterface public void share(String text) throws IOException {
            File f = new File(getCacheDir(), "shared/vr_share_logo.png");
            f.getParentFile().mkdirs();
            Drawable d = getDrawable(R.mipmap.ic_launcher);
            Bitmap b = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, 192, 192);
            d.draw(new Canvas(b));
            // PNG is lossless, so the quality value of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getPackageName() + ".logo/" + f.getName()))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, null));
        }
    }

    /**
     * On the "update" thread, reads the version JSON with a body limit of 4096. It goes on only
     * when "code" exceeds the installed version code, then downloads, checks the hash and
     * installs. For example, with version 1 installed, a served code of 2 proceeds and a served
     * code of 1 returns at once.
     */
    private void checkUpdate() {
        File apk = new File(getCacheDir(), "update.apk");
        try {
            JSONObject v = new JSONObject(Updater.fetchText(Updater.VERSION_URL, 4096));
            if (v.getLong("code") <= getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode()) return;
            runOnUiThread(() -> progress = new AlertDialog.Builder(this).setTitle("Updating Voice Room")
                    .setMessage("0%").setCancelable(false).show());
            String sha = Updater.download(v.getString("url"), apk, p -> runOnUiThread(() -> progress.setMessage(p + "%")));
            // The hex hash is compared without regard to case. A mismatch is thrown so that the
            // catch deletes the file.
            if (!sha.equalsIgnoreCase(v.getString("sha256"))) throw new Exception("sha256");
            install(apk);
        } catch (Exception e) {
            // Any failure ends here, whether from the network, the JSON, the hash or the
            // installer, and the partial or rejected download is removed.
            apk.delete();
        } finally {
            // Runs on every path, the early return included. The null check covers the case where
            // no dialog was ever shown.
            runOnUiThread(() -> { if (progress != null) progress.dismiss(); });
        }
    }

    private void install(File apk) throws IOException {
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        // Opens a full-install session and writes the APK into it as "base.apk", with its exact
        // length.
        int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (OutputStream out = s.openWrite("base.apk", 0, apk.length())) { Files.copy(apk.toPath(), out); }
            // SINGLE_TOP delivers the installer's status to this activity through onNewIntent when
            // it is on top, instead of starting a new instance.
            Intent status = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE lets the installer add its status extras to the intent.
            // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with request
            // code 1.
            s.commit(PendingIntent.getActivity(this, 1, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** The installer's status for the committed session; the user confirms the install. */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // A missing status counts as failure, so ordinary intents are ignored. Only a pending user
        // action starts the confirmation screen carried in EXTRA_INTENT.
        if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity(i.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so readers of the static field see null rather than a destroyed WebView.
        // After the release, the bridge's sounds no longer play.
        web = null;
        sounds.release();
        super.onDestroy();
    }
}
