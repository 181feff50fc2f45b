/*
 * Runs a foreground service that keeps a voice call going with an ongoing call notification and a
 * partial wake lock, and relays the notification's buttons. Static helpers build intents carrying
 * mic and deaf flags; onStartCommand stores them and redraws the notification for start and state
 * actions, while button actions become JavaScript calls into the WebView held in MainActivity.web
 * or direct media volume changes. The notification's look depends only on the mic and deaf fields,
 * so it changes only when a start or state intent arrives.
 */
package com.alromex.voiceroom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.RemoteViews;

public class VoiceService extends Service {
    static final String CH = "room";
    static final String A_START = "start", A_STATE = "state", A_LEAVE = "leave";
    static final String A_MIC = "mic", A_DEAF = "deaf", A_VD = "vd", A_VU = "vu";

    /**
     * Defaults match what start sends: mic on, not deafened.
     */
    private boolean mic = true, deaf = false;
    private PowerManager.WakeLock wakeLock;

    /**
     * Start always reports mic on and not deafened; later changes arrive through update.
     */
    static void start(Context c) { send(c, A_START, true, true, false); }
    static void update(Context c, boolean active, boolean m, boolean d) {
        // When active is false nothing is sent, so the notification keeps its last state until
        // stop is called.
        if (active) send(c, A_STATE, true, m, d);
    }
    static void stop(Context c) { c.stopService(new Intent(c, VoiceService.class)); }

    private static void send(Context c, String action, boolean active, boolean m, boolean d) {
        Intent i = new Intent(c, VoiceService.class).setAction(action).putExtra("m", m).putExtra("d", d);
        try {
            // Only the start action uses startForegroundService, which obliges the service to call
            // startForeground soon; exceptions from either call are swallowed.
            if (A_START.equals(action)) c.startForegroundService(i); else c.startService(i);
        } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as start but keeps the current mic and deaf fields; an intent
        // without an action is also handled as start, with its extras read using the same
        // defaults.
        String action = intent == null ? A_START : intent.getAction();
        if (action == null) action = A_START;
        if (A_START.equals(action) || A_STATE.equals(action)) {
            if (intent != null) {
                mic = intent.getBooleanExtra("m", true);
                deaf = intent.getBooleanExtra("d", false);
            }
            // If startForeground fails the service stops itself instead of running without its
            // notification.
            if (!show()) { stopSelf(); return START_NOT_STICKY; }
            // The lock is created once and not reference counted, so repeated start or state
            // commands neither stack acquisitions nor extend the six-hour timeout of 21,600,000
            // ms.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voiceroom:call");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(6 * 60 * 60 * 1000L);
            }
        } else if (A_MIC.equals(action)) {
            runWebCommand("mic");
        } else if (A_DEAF.equals(action)) {
            runWebCommand("deaf");
        } else if (A_LEAVE.equals(action)) {
            runWebCommand("leave");
            // The service stops right after posting the leave command, without waiting for the
            // page to react.
            stopForeground(true); stopSelf();
        } else if (A_VD.equals(action) || A_VU.equals(action)) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Works on the media stream and shows the system volume UI; these buttons leave the
            // mic and deaf fields unchanged.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    A_VU.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        }
        return START_NOT_STICKY;
    }

    private void runWebCommand(String cmd) {
        WebView wv = MainActivity.web;
        if (wv == null) {
            // Activity gone: a "leave" request needs nothing more here;
            // any other command just stops the service.
            if (A_LEAVE.equals(cmd)) return;
            stopSelf();
            return;
        }
        // cmd is always one of the fixed strings mic, deaf or leave spliced into the script; the
        // window.vrCmd&& guard makes the call a no-op when the page has not defined it, and post
        // runs it on the WebView's thread.
        wv.post(() -> wv.evaluateJavascript("window.vrCmd&&window.vrCmd('" + cmd + "')", null));
    }

    private PendingIntent actionPendingIntent(String action, int requestCode) {
        Intent i = new Intent(this, VoiceService.class).setAction(action);
        // Request codes 1 to 5 keep each button's PendingIntent separate, and FLAG_UPDATE_CURRENT
        // lets every redraw reuse them.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, requestCode, i, flags);
    }

    private boolean show() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating an existing channel again is allowed, so this runs on every redraw.
        nm.createNotificationChannel(new NotificationChannel(CH, "Voice room", NotificationManager.IMPORTANCE_LOW));
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif);
        rv.setTextViewText(R.id.ns,
            deaf ? "Deafened - nobody hears you, you hear nobody"
            : mic ? "Mic on - voice room running" : "Mic muted - you can still hear everyone");
        // The mic icon shows off while deafened even if mic is true, matching the status text,
        // where deaf takes priority.
        rv.setImageViewResource(R.id.b1, mic && !deaf ? R.drawable.ic_mic : R.drawable.ic_mic_off);
        rv.setImageViewResource(R.id.b2, deaf ? R.drawable.ic_head_off : R.drawable.ic_head);
        rv.setOnClickPendingIntent(R.id.b1, actionPendingIntent(A_MIC, 1));
        rv.setOnClickPendingIntent(R.id.b2, actionPendingIntent(A_DEAF, 2));
        rv.setOnClickPendingIntent(R.id.b3, actionPendingIntent(A_VD, 3));
        rv.setOnClickPendingIntent(R.id.b4, actionPendingIntent(A_VU, 4));
        rv.setOnClickPendingIntent(R.id.b5, actionPendingIntent(A_LEAVE, 5));
        // Tapping the notification body opens MainActivity, with SINGLE_TOP reusing it when it is
        // already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Voice Room")
            .setContentText("Voice room running")
            .setCustomContentView(rv)
            .setStyle(new Notification.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .build();
        // Reusing notification ID 1 makes each redraw replace the same notification rather than
        // add another.
        try {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override public void onDestroy() {
        // isHeld guards the release because the timed acquire may already have expired.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
