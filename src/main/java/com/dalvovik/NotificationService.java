/*
 * Turns Firebase data messages into local notifications through
 * LocalNotificationManager.sendNotification, numbering them from a static counter.
 */
package com.dalvovik;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {
    /**
     * Grows by one per message so each shows separately; it restarts at 100 with the process.
     */
    private static int firebaseNotificationId= 100;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");

        LocalNotificationManager.sendNotification(firebaseNotificationId++, this, title, message);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            if (LocalNotificationManager.mChannel == null) {
                LocalNotificationManager.createChannel(this, (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
            }
            // Briefly enters and leaves the foreground with an empty notification on the shared
            // channel, which is created first since Android O needs one; stopForeground(true)
            // removes it.
            startForeground(1, new NotificationCompat.Builder(this, LocalNotificationManager.channelId).build());
            stopForeground(true);
        }
    }
}
