/*
 * Foreground service that keeps Studio playback alive with an ongoing media notification offering
 * toggle and stop. start(), stop() and refresh() are static entry points; the notification's
 * buttons send intents back to onStartCommand carrying ACT_TOGGLE or ACT_STOP. Each notification
 * is rebuilt from VocalStudioPlayer's current state, and the running flag lets refresh() post only
 * while the service is up.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.R;

/**
 * Foreground Service qui garde le Studio vocal vivant quand l'utilisateur
 * quitte l'activité (lecture en arrière-plan + notification avec
 * boutons Pause / Lecture / Arrêter).
 *
 * Le service ne contient PAS la logique de lecture : il délègue à
 * {@link VocalStudioPlayer}.
 */
public class VocalPlaybackService extends Service {

    private static final String CHANNEL_ID  = "MIFI_AUDIO";
    /**
     * Shared by startForeground and refresh, so an update replaces the same notification instead
     * of adding one.
     */
    private static final int    NOTIF_ID    = 4711;
    /**
     * Custom actions carried by the notification buttons' intents and matched in onStartCommand.
     */
    private static final String ACT_TOGGLE  = "com.belvifen.whatsappstatuts.VOCAL_TOGGLE";
    private static final String ACT_STOP    = "com.belvifen.whatsappstatuts.VOCAL_STOP";

    /** Vrai si le service est en train de tourner. */
    private static volatile boolean running = false;

    // ── Démarrage / arrêt ─────────────────────────────────────────────────

    public static void start(Context ctx) {
        // startForegroundService requires the service to call startForeground soon after;
        // onStartCommand does so on every non-stop start. Any failure to start is swallowed.
        try {
            Intent i = new Intent(ctx, VocalPlaybackService.class);
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception ignored) {}
    }

    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, VocalPlaybackService.class));
        } catch (Exception ignored) {}
    }

    /** Met à jour le texte / l'état de la notification (si le service tourne). */
    public static void refresh(Context ctx) {
        // Skipped when the service is not running, so no ongoing notification is posted without a
        // service behind it.
        if (!running) return;
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, build(ctx));
        } catch (Exception ignored) {}
    }

    // ── Cycle de vie ──────────────────────────────────────────────────────

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, which is treated like a plain start.
        String act = intent != null ? intent.getAction() : null;
        // Stop returns before startForeground, so no notification is re-posted while the service
        // shuts down.
        if (ACT_STOP.equals(act)) {
            // Coupe tout et arrête le service
            VocalStudioPlayer.stopAll(getApplicationContext());
            stopSelf();
            return START_NOT_STICKY;
        }
        // After toggling, control falls through to rebuild the notification, so its label and text
        // reflect the new state.
        if (ACT_TOGGLE.equals(act)) {
            VocalStudioPlayer.toggleFromOutside();
        }
        Notification n = build(this);
        // From Q on, the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        // Set only after startForeground, so refresh() sees true once a notification exists.
        running = true;
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Cleared so refresh() stops posting after the service ends.
        running = false;
        super.onDestroy();
    }

    // ── Notification ──────────────────────────────────────────────────────

    private static Notification build(Context ctx) {
        // On O and later the low-importance channel is created once; later calls find it and skip
        // creation.
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Lecture vocale", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Lecture des vocaux en arrière-plan");
                nm.createNotificationChannel(ch);
            }
        }

        // Tap notif → ouvre l'activité principale
        PendingIntent openIntent = PendingIntent.getActivity(
                ctx, 0,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);

        // Distinct request codes and actions keep the open, toggle and stop PendingIntents from
        // replacing each other.
        PendingIntent togglePi = PendingIntent.getService(
                ctx, 1,
                new Intent(ctx, VocalPlaybackService.class).setAction(ACT_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE);

        PendingIntent stopPi = PendingIntent.getService(
                ctx, 2,
                new Intent(ctx, VocalPlaybackService.class).setAction(ACT_STOP),
                PendingIntent.FLAG_IMMUTABLE);

        // State is read when the notification is built, so it shows a snapshot until the next
        // refresh() or onStartCommand.
        boolean isPlaying = VocalStudioPlayer.isPlayingNow();
        String  title     = VocalStudioPlayer.currentTitle();

        // An empty title falls back to a fixed label; the toggle button reads "Pause" while
        // playing and "Lecture" otherwise.
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_pl_play)
                .setContentTitle(title.isEmpty() ? "MifiStatut · Studio vocal" : title)
                .setContentText(isPlaying ? "Lecture en cours" : "En pause")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, isPlaying ? "Pause" : "Lecture", togglePi)
                .addAction(0, "Arrêter", stopPi)
                .build();
    }
}
