package com.dalvovik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AmazonMessageHandler extends ADMMessageHandlerBase {

    /**
     * Static so the ID survives across handler instances; stays null until onRegistered runs in
     * this process.
     */
    private static String _registrationId = null;
    private static boolean _foreground = false;

    /**
     * A mandatory zero argument constructor for superclass.  It simply
     * passes a string literal to the super to name the handler.
     */
    public AmazonMessageHandler() {
        super("AmazonMessageHandler");
        Log.d("AmazonMessageHandler", "AmazonMessageHandler created");
    }

    /**
     * Called once ADM has issued a registration ID; the ID is kept for later retrieval.
     *
     * @param newRegistrationId a new registration ID from ADM/Amazon's device push infrastructure.
     */
    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.d("AmazonMessageHandler", "onRegistered:" + newRegistrationId);
        _registrationId = newRegistrationId;
    }

    /**
     * Returns null until ADM has called onRegistered in the current process.
     */
    public static String getRegistrationId() {
        return _registrationId;
    }

    /**
     * Called when the app has been unregistered from ADM.
     *
     * @param oldRegistrationId the registration ID that is no longer valid
     */
    @Override
    protected void onUnregistered(final String oldRegistrationId) {
        Log.d("AmazonMessageHandler", "onUnregistered:" + oldRegistrationId);
    }

    /**
     * Called when registration with ADM fails.
     */
    @Override
    protected void onRegistrationError(String error) {
        Log.d("AmazonMessageHandler", "onRegistrationError:" + error);
    }

    /**
     * Shows a notification for a received message that carries a "message" extra.
     *
     * @param intent the intent delivered by ADM
     */
    @Override
    protected void onMessage(final Intent intent) {
        Log.d("AmazonMessageHandler", "onMessage action:" + intent.getAction());

        final Bundle extras = intent.getExtras();
        // Messages without a "message" extra are dropped silently, so no empty notification is
        // shown.
        if (extras == null || extras.getString("message") == null) {
            return;
        }

        Log.d("AmazonMessageHandler", "onMessage message:" + extras.getString("message"));

        // Missing "id" gives 0, so all such messages share one slot per tag and each replaces the
        // last.
        final int id = intent.getIntExtra("id", 0);

        // Tapping the notification opens the app's launcher activity
        String packageName = getPackageName();
        // Throws if the package has no launcher activity, because getLaunchIntentForPackage then
        // returns null.
        String launcherClassName = getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Class launcherClass = null;
        try {
            // On failure launcherClass stays null and the intent below is built without a target
            // class.
            launcherClass = Class.forName(launcherClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Request code 0 means every message reuses the same PendingIntent.
        final PendingIntent notificationIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, launcherClass), 0);

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(notificationIntent);
        notificationBuilder.setContentText(Html.fromHtml(extras.getString("message")).toString());

        final Resources resources = getResources();
        notificationBuilder.setSmallIcon(resources.getIdentifier("notify_icon_small", "drawable", getPackageName()));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources,
                resources.getIdentifier("app_icon", "drawable", getPackageName())));

        final String appName = getAppName(this);
        notificationBuilder.setContentTitle(appName).setTicker(appName);

        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Pattern alternates off and on times in milliseconds: wait 600, vibrate 200, pause 100,
        // vibrate 200.
        notificationBuilder.setVibrate(new long[] {600, 200, 100, 200});

        // Get the notification manager:
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification without a channel is dropped; the local notifications'
        // channel is shared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (LocalNotificationManager.mChannel == null) {
                LocalNotificationManager.createChannel(this, notificationManager);
            }
            notificationBuilder.setChannelId(LocalNotificationManager.channelId);
        }
        // Tag plus id identify the notification; a repeat of both replaces the one already shown.
        notificationManager.notify(appName, id, notificationBuilder.getNotification());

    }

    private static String getAppName(final Context context) {
        // The cast assumes the label is a String; another CharSequence would throw
        // ClassCastException.
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    /*
    This is the receiver class that will actually receive messages from
    the ADM and hand them to AmazonMessageHandler.
    */
    public static class Receiver extends ADMMessageReceiver {

        /**
         * Registers AmazonMessageHandler as the handler for messages received
         * from ADM.
         */
        public Receiver() {
            super(AmazonMessageHandler.class);
        }
    }

}
