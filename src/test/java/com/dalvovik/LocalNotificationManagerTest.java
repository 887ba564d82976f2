/*
 * Checks local notification scheduling under Robolectric. Each test schedules through
 * LocalNotificationManager's static methods and inspects the alarm recorded by the AlarmManager
 * shadow. It then fires that alarm and reads what the NotificationManager shadow holds. startGame
 * runs before every test, so the Unity activity exists and no cached channel remains.
 */
package com.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.raltero.cookieworld.resources.R;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        // Android starts the game's launcher activity, which becomes Unity's current activity.
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel field is static and outlives a single test in the same JVM; nulling it means
        // no channel from an earlier test's application is reused.
        LocalNotificationManager.mChannel = null;
    }

    /**
     * Firing only queues the alarm's broadcast; idling the main looper delivers it, so the
     * notification is posted before the caller asserts.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFires() {
        long before = System.currentTimeMillis();
        LocalNotificationManager.SetNotification(7, 60000, "Cookies are ready", "Come and bake");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time is checked against the clock read before scheduling, within 1000 ms: a
        // 60000 ms delay set at time t must fall between t+59000 and t+61000.
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);
        fire(alarm);

        Notification shown = shadowOf(notifications).getNotification(7);
        assertNotNull(shown);
        assertEquals("Cookies are ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and bake", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id and name, the small icon and both layouts must come from the game's
        // resources, so any change to them shows up here.
        assertEquals("channel_f_com.raltero.cookieworld", shown.getChannelId());
        assertEquals("Notifications for Cookie World",
                notifications.getNotificationChannel(shown.getChannelId()).getName().toString());
        assertEquals(R.drawable.notify_icon_small, shown.getSmallIcon().getResId());
        assertEquals(R.layout.notification_small, shown.contentView.getLayoutId());
        assertEquals(R.layout.notification_big, shown.bigContentView.getLayoutId());
    }

    @Test
    public void repeatingNotificationRepeatsEveryPeriod() {
        LocalNotificationManager.SetRepeatingNotification(8, 1000, "Daily gift", "Open it", 86400000);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The last argument is the repeat period in ms; 86400000 is one day, and the alarm must
        // carry it as its interval.
        assertEquals(86400000, alarm.getIntervalMs());
        fire(alarm);
        assertEquals("Daily gift",
                shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelRemovesOnlyThatAlarmAndAnUnknownIdChangesNothing() {
        LocalNotificationManager.SetNotification(1, 1000, "one", "1");
        LocalNotificationManager.SetNotification(2, 2000, "two", "2");

        // Id 3 was never scheduled, so both alarms must remain.
        LocalNotificationManager.CancelNotification(3);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        LocalNotificationManager.CancelNotification(1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Only id 2's alarm is left, so firing the next alarm must show 2 and never 1.
        fire(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void cancelAllClearsShownNotificationsAndKeepsAlarms() {
        LocalNotificationManager.SetNotification(1, 1000, "one", "1");
        LocalNotificationManager.SetNotification(2, 2000, "two", "2");
        // This fires the earlier alarm, id 1 at 1000 ms, so one notification is shown and id 2's
        // alarm stays scheduled.
        fire(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(1, shadowOf(notifications).size());

        LocalNotificationManager.CancelAll();

        // CancelAll clears shown notifications only; the pending alarm for id 2 must still be
        // there afterwards.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
