/*
 * Tests the page's other script interfaces, each looked up by the name the page uses among the
 * WebView's registered interfaces. These are the storage that outlives an activity instance, and
 * the reminder scheduled through AlarmManager with the notification it posts. The last is the
 * check of whether an installed activity can open a URL.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanrador.wraiths.R;
import com.lanrador.wraiths.WraithsOfSentinel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScriptInterfacesTest {
    private ChoiceScriptActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(WraithsOfSentinel.class);
    }

    /**
     * Returns the object registered under that name on the given screen's WebView.
     */
    private Object script(ChoiceScriptActivity screen, String name) {
        return shadowOf(screen.appView).getJavascriptInterface(name);
    }

    @Test
    public void savedGameIsKeptAcrossActivities() {
        FakeLocalStorage storage = (FakeLocalStorage) script(activity, "fakeLocalStorage");
        // Written through one activity and read through a new one, so the value is expected to
        // come from the shared settings preferences, not the instance; removal through the second
        // is seen by the first.
        storage.setItem("PSwraithsPSsavedGame", "{\"scene\":\"crypt\"}");

        FakeLocalStorage later = (FakeLocalStorage) script(Robolectric.setupActivity(WraithsOfSentinel.class), "fakeLocalStorage");
        assertEquals("{\"scene\":\"crypt\"}", later.getItem("PSwraithsPSsavedGame"));
        later.removeItem("PSwraithsPSsavedGame");
        assertNull(storage.getItem("PSwraithsPSsavedGame"));
    }

    @Test
    public void loginItemSetsStoreNameAndFlag() {
        FakeLocalStorage storage = (FakeLocalStorage) script(activity, "fakeLocalStorage");
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Setting this key stores hosted as storeName and sets login true; an empty string, "0"
        // and null each set login false, and the empty string reads back as "" while null reads
        // back as null.
        storage.setItem("PShostedPSlogin", "player@example.com");
        assertEquals("hosted", settings.getString("storeName", null));
        assertTrue(settings.getBoolean("login", false));
        storage.setItem("PShostedPSlogin", "");
        assertFalse(settings.getBoolean("login", true));
        assertEquals("", storage.getItem("PShostedPSlogin"));
        storage.setItem("PShostedPSlogin", "1");
        storage.setItem("PShostedPSlogin", "0");
        assertFalse(settings.getBoolean("login", true));
        storage.setItem("PShostedPSlogin", null);
        assertFalse(settings.getBoolean("login", true));
        assertNull(storage.getItem("PShostedPSlogin"));
    }

    @Test
    public void reminderFiresReadyToPlayNotificationThatOpensTheGame() throws Exception {
        NotificationBridge bridge = (NotificationBridge) script(activity, "notificationBridge");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // Two requests leave a single alarm, of type RTC_WAKEUP, due at the 2006000 ms the test
        // expects.
        bridge.scheduleNotification(1000);
        bridge.scheduleNotification(2000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(2006000, alarm.getTriggerAtMs());

        // Firing the alarm's PendingIntent and draining the looper posts the notification: app
        // title, text Ready to play, the alarm icon, auto-cancel, and a tap that opens the
        // launcher.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        ShadowNotification shown = shadowOf(notification);
        assertEquals("Wraiths of Sentinel", shown.getContentTitle());
        assertEquals("Ready to play", shown.getContentText());
        assertEquals(R.drawable.stat_notify_alarm, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WraithsOfSentinel.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void reminderIsCancelledOnlyInTheForeground() {
        NotificationBridge bridge = (NotificationBridge) script(activity, "notificationBridge");
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The shadow ActivityManager reports one process named after the app, and its importance
        // decides whether cancelNotification acts.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        bridge.scheduleNotification(1000);

        // While the process is cached, cancelNotification leaves the alarm; after the list is set
        // again with foreground importance, the alarm is removed.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        bridge.cancelNotification();
        assertEquals(1, alarms.getScheduledAlarms().size());

        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        bridge.cancelNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void installHandler(String url, String activityName) {
        // Registers an activity in a made-up handler package for VIEW intents on exactly this URL.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = activityName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), handler);
    }

    @Test
    public void urlIsSupportedOnlyWhenARealActivityOpensIt() {
        UrlSupportDetector detector = (UrlSupportDetector) script(activity, "urlSupportDetector");
        installHandler("https://example.com/forum", "com.example.handler.Browser");
        installHandler("market://details?id=com.example", "com.android.fallback.Fallback");

        // Only the URL resolved by an ordinary activity is supported; the fallback-named handler,
        // a URL with no handler and null all give false.
        assertTrue(detector.isSupported("https://example.com/forum"));
        assertFalse(detector.isSupported("market://details?id=com.example"));
        assertFalse(detector.isSupported("nothing://opens/this"));
        assertFalse(detector.isSupported(null));
    }
}
