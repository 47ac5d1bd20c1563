/*
 * Posts a single notification on Android O and later. The wrapper fetches the NotificationManager
 * once and caches it. Each send first registers the channel, then builds from a shared preset
 * builder and posts under one fixed ID. A new send therefore replaces the notification already
 * shown rather than adding another. The built Notification is also returned to the caller.
 */
package com.dravanex.qnble.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class NotificationBuild extends ContextWrapper {


    public static final String id = "channel_1";
    public static final String name = "channel_name_1";
    /**
     * Every send posts under this ID, so only one notification from this class is visible at a
     * time.
     */
    public static final int Notification_ID = 1;

    private NotificationManager manager;


    public NotificationBuild(Context base) {
        super(base);
    }

    private NotificationManager getManager() {
        // Fetched on first use and reused for all later calls.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_MIN;
        String desc = "Service";//通道的描述
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(desc);
        // Safe to repeat: re-registering an existing channel ID does not create a duplicate
        // channel.
        getManager().createNotificationChannel(channel);
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification() {
        String service = "Service";
        return new Notification.Builder(getApplicationContext(), id)
            .setContentTitle(service)
            .setContentText(service)
            .setTicker(service)
            .setSmallIcon(getApplicationInfo().icon)
            .setDefaults(8)
            .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification() {
        // On O and later, a notification whose channel is not registered is not shown, so the
        // channel is created before posting.
        createNotificationChannel();
        Notification notification = getChannelNotification().build();
        getManager().notify(Notification_ID, notification);
        return notification;
    }

    /**
     * As {@link #sendNotification()}, with the caller's title and text.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification sendNotification(String title, String desc) {
        createNotificationChannel();
        // Replaces only the preset title and text; the ticker, icon and other presets stay as
        // built.
        Notification notification = getChannelNotification()
            .setContentTitle(title)
            .setContentText(desc)
            .build();
        getManager().notify(Notification_ID, notification);
        return notification;
    }

}
