package com.dalvovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The start: Android starts the game, the game's script schedules a local notification, and the
 * alarm is delivered when it is due. Run it with the README's start command; surefire's default
 * name pattern leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();

        // The game's script: remind the player in five minutes.
        LocalNotificationManager.SetNotification(42, 5 * 60 * 1000, "Your cookies are baked!", "Come back and collect them");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This alarm triggers at about now plus 5 * 60 * 1000 = 300000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Time passes until the alarm is due; then Android delivers its broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.getTriggerAtMs() - System.currentTimeMillis()));
        // Idling only moves the looper clock forward. The alarm is delivered by fireAlarm, and the
        // idle that follows runs its receiver.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is printed if the alarm's receiver posted no notification.
        for (StatusBarNotification status : notifications.getActiveNotifications()) {
            Notification shown = status.getNotification();
            System.out.println("Shown notification " + status.getId() + ": title \"" + shown.extras.getString(Notification.EXTRA_TITLE)
                    + "\", text \"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", channel " + shown.getChannelId());
        }
    }
}
