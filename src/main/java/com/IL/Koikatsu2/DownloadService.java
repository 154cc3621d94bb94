/*
 * Runs as a foreground service with an ongoing, low-importance notification whose progress bar
 * callers update. onCreate publishes the instance in DownloadController.service and onDestroy
 * clears it, so other code reaches the running service through that field.
 */
package com.IL.Koikatsu2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.xway.app.R;

/**
 * Keeps a download going in the foreground while the user is away from the screen, with its
 * progress in a notification.
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;
    private NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O on, and a notification posted there needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.downloading_title), NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(R.string.downloading_title))
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Called at once in onCreate, so the service is in the foreground from its start.
        startForeground(NOTIFICATION_ID, builder.build());
        DownloadController.service = this;
    }

    public void updateProgress(int max, int progress) {
        builder.setProgress(max, progress, false);
        // Reposts under the same id, which replaces the notification; setOnlyAlertOnce keeps these
        // updates silent.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        DownloadController.service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
