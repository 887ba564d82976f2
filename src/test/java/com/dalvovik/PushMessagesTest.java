/*
 * Drives the game's push entry points as Android would. It uses a Firebase messaging service found
 * through the manifest, plus Amazon Device Messaging and install-referrer broadcasts sent to the
 * app. deliver plays the system's part: it hands out broadcasts and runs each AmazonMessageHandler
 * start to completion. Assertions after it therefore see every effect. startGame resets the static
 * channel before every test.
 */
package com.dalvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private Application app;
    private Activity game;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the static channel so no test inherits one made for an earlier application.
        LocalNotificationManager.mChannel = null;
    }

    /** Android's part: broadcasts are delivered, and each service started is run to its end. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Receivers must hand ADM work to AmazonMessageHandler by starting it as a service, and
        // any other started service fails the test; the loop repeats in case handling one intent
        // starts another.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(AmazonMessageHandler.class.getName(), started.getComponent().getClassName());
            // startCommand with start id 1 queues the intent on the IntentService worker. Every
            // looper is then idled, not only the main one, so onHandleIntent runs and any
            // broadcast it sends is delivered.
            Robolectric.buildService(AmazonMessageHandler.class, started).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void firebaseMessagesAreShownFromId100() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // First checks that the manifest routes the Firebase event to NotificationService, then
        // builds that service directly.
        assertEquals(NotificationService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        NotificationService service = Robolectric.buildService(NotificationService.class, event).create().get();
        // Creating the service alone must register the notification channel, with nothing shown
        // yet.
        assertNotNull(notifications.getNotificationChannel(LocalNotificationManager.channelId));
        assertEquals(0, shadowOf(notifications).size());

        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Cookies half price");
        service.onMessageReceived(new RemoteMessage(data));
        // The same message sent twice must post two notifications, ids 100 and 101, so push ids
        // start at 100 and rise by one.
        service.onMessageReceived(new RemoteMessage(data));

        Notification first = shadowOf(notifications).getNotification(100);
        assertEquals("Sale", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cookies half price", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void admRegistrationIdReachesTheGame() {
        // The first call has no id yet and returns null; the registration broadcast it triggers
        // reaches the handler through deliver, and the second call must return the id the handler
        // recorded.
        assertNull(AmazonMessageRegistrator.register(game));
        deliver();

        String id = AmazonMessageHandler.getRegistrationId();
        assertNotNull(id);
        assertEquals(id, AmazonMessageRegistrator.register(game));
    }

    @Test
    public void admMessageIsShownAndOneWithoutTextIsDropped() {
        // A RECEIVE broadcast with an id but no message text must show nothing.
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("id", 5));
        deliver();
        assertEquals(0, shadowOf(notifications).size());

        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("message", "<b>Fresh</b> cookies")
                .putExtra("id", 5));
        deliver();

        // The notification is looked up by tag and id 5. Its title is a fixed string, and HTML
        // markup is stripped from its text: "<b>Fresh</b> cookies" becomes "Fresh cookies".
        Notification shown = shadowOf(notifications).getNotification("Cookie World", 5);
        assertEquals("Cookie World", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fresh cookies", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_f_com.raltero.cookieworld", shown.getChannelId());
    }

    @Test
    public void installReferrerIsKeptAndResetByABroadcastWithoutIt() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=ads"));
        deliver();
        assertEquals("utm_source=ads", InstallReferrerReceiver.GetReffererString());

        // The same broadcast without a referrer extra must reset the stored value to "", not keep
        // the earlier one.
        app.sendBroadcast(referrer);
        deliver();
        assertEquals("", InstallReferrerReceiver.GetReffererString());
    }
}
