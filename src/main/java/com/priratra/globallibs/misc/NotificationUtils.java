/*
 * Builds an ongoing notification with the app name as its title and the given text and icon. On
 * Android 8.0 and later it first creates the low-importance recording channel that the builder
 * posts to.
 */
package com.priratra.globallibs.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.priratra.globallibs.AppInfo;

/**
 * Builds the notifications the app shows, creating their channel first.
 */
public class NotificationUtils {
    /**
     * The builder must use the same id as the channel created above.
     */
    private static final String RECORD_CHANNEL = "record";

    /**
     * 录音中的前台通知
     */
    public static Notification makeRecordNotification(String text, int iconRes) {
        Context ctx = AppInfo.appContext;
        // Channels exist only from API 26. Creating one that already exists with the same id is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(RECORD_CHANNEL, "录音", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(ctx, RECORD_CHANNEL)
                .setSmallIcon(iconRes)
                .setContentTitle(AppInfo.appName)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
