/*
 * Keeps a recording notification on screen by running as a foreground service. Creating the
 * service posts the notification and enters the foreground. Stopping works by sending another
 * start intent that carries a stop action, which onStartCommand turns into stopForeground and
 * stopSelf. The static helpers build both intents from the application context.
 */
package com.velritec.libs;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.velritec.voicer.R;
import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.AppUtil;
import com.priratra.globallibs.misc.NotificationUtils;

public class NotificationService extends Service {
    /**
     * Notification id given to startForeground.
     */
    private int NOTIFICATION = 123548;
    private static final String ACTION_NAME = "action_type";
    private static final int ACTION_STOP_RECORD = 2;

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
    }

    /**
     * 显示前台通知
     */
    private void showNotification() {
        Notification notification = NotificationUtils.makeRecordNotification("正在录音", R.drawable.notification_icon);
        //设置前台通知
        startForeground(NOTIFICATION, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; that case and intents
        // without the action key return the default result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null || !bundle.containsKey(ACTION_NAME)) {
            return super.onStartCommand(intent, flags, startId);
        }
        int action = bundle.getInt(ACTION_NAME, 0);
        switch (action) {
            case ACTION_STOP_RECORD:
                doStop();
                break;
        }
        return START_STICKY;
    }

    static void startService() {
        Context ctx = AppInfo.appContext;
        Intent intent = new Intent(ctx, NotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started this way must call startForeground soon after;
            // onCreate does that.
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static void stopService() {
        Intent intent = new Intent(AppInfo.appContext, NotificationService.class);
        // If the service is not running, this intent creates it first, so onCreate posts the
        // notification just before doStop removes it.
        intent.putExtra(ACTION_NAME, ACTION_STOP_RECORD);
        AppInfo.appContext.startService(intent);
    }

    private void doStop() {
        AppUtil.d("doStop");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
