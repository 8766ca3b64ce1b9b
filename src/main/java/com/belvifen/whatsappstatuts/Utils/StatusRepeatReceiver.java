/*
 * Posts a high-priority notification saying that a named status has expired, taking the folderName
 * and folderId extras from the incoming broadcast. Tapping it opens MainActivity; folderId serves
 * as both the PendingIntent request code and the notification id, so a later broadcast with the
 * same id replaces the earlier notification.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.R;

public class StatusRepeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String folderName = intent.getStringExtra("folderName");
        // A missing id defaults to 0, so broadcasts without one all share one notification slot.
        int folderId = intent.getIntExtra("folderId", 0);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8, and creating one that already exists is
            // allowed, so this runs on every broadcast.
            NotificationChannel channel = new NotificationChannel("REPEAT_CHANNEL", "Rappels de Statuts", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        Intent activityIntent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE is required when targeting Android 12+, and FLAG_UPDATE_CURRENT refreshes
        // an existing PendingIntent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, folderId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "REPEAT_CHANNEL")
                .setSmallIcon(R.drawable.ic_repeat)
                .setContentTitle("Statut expiré 🔔")
                .setContentText("Le statut '" + folderName + "' a expiré. Souhaitez-vous le remettre ?")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        manager.notify(folderId, builder.build());
    }
}
