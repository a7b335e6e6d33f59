/*
 * Lets the web page schedule and cancel a single wake-up alarm that broadcasts to
 * AlarmNotification with a "Ready to play" message. Both paths build the PendingIntent the same
 * way, with request code 0 and FLAG_UPDATE_CURRENT, so the system treats them as one alarm.
 * Scheduling replaces any earlier alarm and cancelling removes it. Cancellation only takes effect
 * while the app's process is in the foreground.
 */
package com.lanrador.choicescript;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrador.wraiths.AlarmNotification;

import java.util.List;

public class NotificationBridge {
    private final ChoiceScriptActivity choiceScriptActivity;

    NotificationBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(choiceScriptActivity, AlarmNotification.class);
        intent.putExtra("alarm_message", "Ready to play");
        intent.putExtra("original_activity", choiceScriptActivity.getClass().getName());
        return PendingIntent.getBroadcast(choiceScriptActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @JavascriptInterface
    public void scheduleNotification(long seconds) {
        // RTC_WAKEUP expects wall-clock milliseconds, so seconds is read as epoch seconds and six
        // are added; for example 1,000 becomes 1,006,000 ms.
        long triggerTime = (seconds + 6) * 1000;
        Log.v(choiceScriptActivity.LOG_TAG, "scheduleNotification: " + triggerTime);
        AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
        // Removes any earlier alarm matching this intent before the new one is set.
        alarmManager.cancel(pendingIntent());
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent());
        Log.v(choiceScriptActivity.LOG_TAG, "scheduled");
    }

    @JavascriptInterface
    public void cancelNotification() {
        Log.v(choiceScriptActivity.LOG_TAG, "request to cancel notification");
        // Outside the foreground the request is ignored and any scheduled alarm stays.
        if (isAppOnForeground()) {
            Log.v(choiceScriptActivity.LOG_TAG, "canceling");
            AlarmManager alarmManager = (AlarmManager) choiceScriptActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent());
        }
    }

    /**
     * Returns true if the app is visible to the user.
     */
    private boolean isAppOnForeground() {
        Context context = choiceScriptActivity;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            Log.v(choiceScriptActivity.LOG_TAG, "Null process list");
            return false;
        }

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Only a foreground process whose name equals the package name counts, which is the
            // app's main process.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
