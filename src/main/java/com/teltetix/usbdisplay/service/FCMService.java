/*
 * Turns Firebase Cloud Messaging messages into notifications that open MainActivity.
 * onMessageReceived passes on only messages with a url in the data payload and a notification
 * payload. showNotification then builds a notice from the payload's title and body, with an intent
 * that carries the url as an extra. A static counter, shared by every instance, gives each notice
 * a new id. That id is used both to post the notice and as the pending intent's request code.
 */
package com.teltetix.usbdisplay.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teltetix.usbdisplay.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import app.res.AppResources;
import app.res.ColorRes;

import app.util.Logger;
import app.util.PendingIntents;

public class FCMService extends FirebaseMessagingService {
    /**
     * Starts at 0 and is incremented before use, so the first id is 1; the atomic increment keeps
     * ids distinct across threads.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);
    private NotificationManager notificationManager;

    /**
     * Static and public, so every caller draws from one sequence; after Integer.MAX_VALUE calls
     * the next id wraps to Integer.MIN_VALUE.
     */
    public static int nextNotificationId() {
        return notificationIdCounter.incrementAndGet();
    }

    private void showNotification(RemoteMessage message) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String url = message.getData().get("url");
        // Title and body come from the notification payload, so only a message that carries one as
        // well as the url in its data gets here.
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);

        // FLAG_ONE_SHOT lets the pending intent fire only once. The notice's own id as request code
        // keeps each notice's intent, with its url, apart from the others'.
        int notificationId = nextNotificationId();
        PendingIntent pendingIntent = PendingIntents.createActivityPendingIntent(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );

        Notification notification;
        // From Android O every notification needs a channel. Creating one with an id that already
        // exists only updates its name and description, so here each message's title becomes the
        // channel's name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = "FCMServiceNotifyID";
            // Low importance shows the notice without making a sound.
            NotificationChannel channel = new NotificationChannel(notificationChannelId, title, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(title);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this)
                    .setAutoCancel(true).setContentTitle(title).setContentText(body).setSmallIcon(AppResources.notificationIcon)
                    .setColor(getResources().getColor(ColorRes.notificationColor)).setChannelId(notificationChannelId).setContentIntent(pendingIntent).build();
        } else {
            // Before O there are no channels, so the compat builder is used without setChannelId.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder
                    .setAutoCancel(true).setContentTitle(title).setContentText(body).setSmallIcon(AppResources.notificationIcon)
                    .setColor(getResources().getColor(ColorRes.notificationColor)).setContentIntent(pendingIntent).build();
            notification = builder.build();
        }
        // Each call gets a new id, so a later notice is added beside earlier ones rather than
        // replacing them.
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("FCMService", "From: " + remoteMessage.getFrom());

        String url = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            url = remoteMessage.getData().get("url");
            // Both checks are needed: showNotification reads the url from data and the title and
            // body from getNotification(), which is null for a data-only message.
            if (url != null && remoteMessage.getNotification() != null) {
                showNotification(remoteMessage);
            }
        }
    }
}
