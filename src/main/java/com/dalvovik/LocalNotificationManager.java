/*
 * Schedules, shows and cancels app notifications. The Set methods put the title, text and id into
 * an AlarmManager alarm that broadcasts back to this receiver. onReceive hands those values to
 * sendNotification, which NotificationService also calls directly. The static mChannel and
 * channelId are shared with the ADM and Firebase handlers. Scheduling and cancelling read
 * UnityPlayer.currentActivity, so a Unity activity must be live.
 */
package com.dalvovik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationManager extends BroadcastReceiver {
    /**
     * Activity opened on tap, resolved by name at runtime in sendNotification.
     */
    private static String unityClass = "com.google.firebase.MessagingUnityPlayerActivity";
    private static Class thisClass = LocalNotificationManager.class;
    /**
     * Null until createChannel runs, which also sets channelId; callers test it before relying on
     * channelId.
     */
    public static NotificationChannel mChannel;
    public static String channelId;

    // Intialise the notification request
    public static void SetNotification(int notificationId, long delayMsec, String message, String ticker) {

        Activity activity = UnityPlayer.currentActivity;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, thisClass);

        // The message argument travels as the "title" extra and ticker as "message"; onReceive
        // passes them back in that order, so message becomes the title.
        notificationIntent.putExtra("title", message);
        notificationIntent.putExtra("message", ticker);
        notificationIntent.putExtra("id", notificationId);

        // The id is the request code because intents that differ only in extras count as equal;
        // reusing an id reuses its PendingIntent, which replaces the earlier alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, 0);
        // Wakes the device; a delayMsec of 60000 fires about a minute from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMsec, broadcast);
    }

    // Initialise the repeating notification request with system clock
    public static void SetRepeatingNotification(int notificationId, long delayMsec, String message, String ticker, long period) {

        Activity activity = UnityPlayer.currentActivity;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, thisClass);
        notificationIntent.putExtra("title", message);
        notificationIntent.putExtra("message", ticker);
        notificationIntent.putExtra("id", notificationId);

        PendingIntent broadcast = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, 0);

        // Fires at now plus delayMsec, then every period ms; a delay of 0 and a period of 3600000
        // fire hourly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMsec, period, broadcast);
    }

    // Incoming calls from receiver are handled here
    @Override
    public void onReceive(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        // Send the notification
        int id = intent.getIntExtra("id", 0);

        sendNotification(id, context, title, message);

    }

    public static void CancelNotification(int notificationId) {
        Activity activity = UnityPlayer.currentActivity;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(activity, thisClass);
        // Returns null when nothing is scheduled for this id; this intent has no extras but still
        // matches, since extras are not compared.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static void CancelAll () {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears shown notifications only; scheduled alarms stay set.
        notificationManager.cancelAll();
    }

    // Returns the name of this application's name
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is a literal string in nonLocalizedLabel; otherwise the
        // string resource is loaded.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static void createChannel(Context context, NotificationManager notificationManager) {
        String packageName = context.getPackageName();
        
        // Package a.b gives channel_f_a.b.
        channelId = "channel_f_"+packageName;

        String appName = getApplicationName(context);

        CharSequence channelName = "Notifications for " + appName;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        mChannel = new NotificationChannel(channelId, channelName, importance);
        mChannel.enableVibration(true);
        mChannel.enableLights(true);

        // Creating an existing channel id again keeps its importance and only updates its name.
        notificationManager.createNotificationChannel(mChannel);
    }

    public static void sendNotification (int id, Context context, String message, String ticker) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Initialize builder based on version
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Created lazily because an alarm broadcast can arrive in a fresh process where the
            // static fields are still null.
            if (mChannel == null) {
                createChannel(context, notificationManager);
            }
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // Activity opened when the notification is tapped
        Class activityClass = null;

        try {
            // ClassNotFoundException is only printed, leaving activityClass null.
            activityClass = Class.forName(unityClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent notificationIntent = new Intent(context, activityClass);

        // Request code 0 is shared, so every notification reuses one PendingIntent that opens the
        // activity.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));
        builder.setWhen(System.currentTimeMillis());
        // The message argument is the title; ticker is both the body text and the ticker.
        builder.setContentTitle(message);
        builder.setContentText(ticker);
        builder.setTicker(ticker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0xFF7C8EA0);
        }

        // Setting the small icon for notifications
        builder.setSmallIcon(resources.getIdentifier("notify_icon_small", "drawable", packageName));

        // On Xiaomi below Android 7 (and before Jelly Bean) use a plain large icon instead of custom views
        boolean useOnlyIcon = Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

        // Xiaomi below Android N and any device before Jelly Bean get only a large app icon;
        // others get custom layouts.
        if (useOnlyIcon || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            builder.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier("app_icon", "drawable", packageName)));
        } else {
            // getIdentifier returns 0 for a missing resource. Any exception is swallowed, keeping
            // whatever was already set; DecoratedCustomViewStyle keeps the system header around
            // the custom views.
            try {

                // Small content view
                RemoteViews smallCustomContentView = new RemoteViews(packageName, resources.getIdentifier("notification_small", "layout", packageName));

                smallCustomContentView.setTextViewText(resources.getIdentifier("notif_text", "id", packageName), ticker);

                smallCustomContentView.setImageViewResource(resources.getIdentifier("big_icon", "id", packageName), resources.getIdentifier("app_icon", "drawable", packageName));

                //Big content view
                RemoteViews bigCustomContentView = new RemoteViews(packageName, resources.getIdentifier("notification_big", "layout", packageName));

                bigCustomContentView.setTextViewText(resources.getIdentifier("notif_text", "id", packageName), ticker);

                bigCustomContentView.setImageViewResource(resources.getIdentifier("big_picture", "id", packageName), resources.getIdentifier("notify_picture", "drawable", packageName));

                builder.setCustomContentView(smallCustomContentView);
                builder.setCustomBigContentView(bigCustomContentView);
                NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();
                builder.setStyle(style);

            } catch (Exception e) {
                // custom layouts are optional; fall back to the default look
            }
        }

        // From Android O the channel's settings govern sound, vibration and lights. The vibration
        // pattern waits 600 ms, vibrates 200, pauses 100, then vibrates 200.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVibrate(new long[] { 600, 200, 100, 200 });
        builder.setLights(Color.GREEN,3000,3000);

        builder.setAutoCancel (true);

        // Posted untagged, so a later notification with the same id replaces it; Firebase ids from
        // 100 can meet scheduled ids, while ADM notifications are tagged with the app name.
        notificationManager.notify(id, builder.build());
    }
}
