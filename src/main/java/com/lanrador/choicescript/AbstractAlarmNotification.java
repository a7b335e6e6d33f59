/*
 * Turns a received broadcast into a status-bar notification that shows the broadcast's message and
 * opens a named activity when tapped.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanrador.wraiths.R;

public abstract class AbstractAlarmNotification extends BroadcastReceiver {
    private final String LOG_TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "received broadcast");
        Bundle b = intent.getExtras();
        String message = b.getString("alarm_message");
        String activityName = b.getString("original_activity");

        Class<?> activityClass;
        try {
            // The extra must hold a fully qualified class name. An unknown name ends handling with
            // a RuntimeException, so nothing is posted.
            activityClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "couldn't notify", e);
            throw new RuntimeException(e);
        }

        Intent notificationIntent = new Intent(context, activityClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .build();
        // FLAG_AUTO_CANCEL removes the notification as soon as the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is always 0, so each new alarm replaces any earlier one still showing.
        nm.notify(0, notification);
        Log.v(LOG_TAG, "notified");
    }

}
