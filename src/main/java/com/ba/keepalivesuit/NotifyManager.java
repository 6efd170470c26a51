/*
 * Posts and removes a persistent notification: showNotifyOngoing builds an ongoing notification
 * through getNotificationBuilder and posts it under the caller's ID, and cancelNotifyOngoing
 * removes it again. The notification does not clear itself when tapped. On Android O and later,
 * both paths first register a default-importance channel with the given ID and name, so the
 * channel exists before notify or cancel is called. Tapping the notification opens a fixed
 * activity in this app's own package through a PendingIntent.
 */
package com.ba.keepalivesuit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyManager {

    public static void showNotifyOngoing(Context context, String channelID, String channelName, int ID,String tickerText, String title, String content) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = getNotificationBuilder(context, channelID, channelName,tickerText, title, content).build();
        // Posting again with the same ID replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(ID, notification);
    }

    public static void cancelNotifyOngoing(Context context, String channelID, String channelName,int ID) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        // A negative ID, for example -1, clears every notification this app has posted, while zero
        // or above cancels only that one.
        if (ID >= 0){
            manager.cancel(ID);
        }else {
            manager.cancelAll();
        }
    }


    private static int pendingIntentFlags() {
        // Android 12 (S) and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
        // there; older versions use FLAG_UPDATE_CURRENT, which replaces the extras of an existing
        // matching PendingIntent.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?
                PendingIntent.FLAG_IMMUTABLE:
                PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private static Notification.Builder getNotificationBuilder(Context context, String channelID, String channelName,String tickerText, String title, String content) {

        Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
        intent.setClassName(context.getPackageName(), "io.dcloud.PandoraEntry");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BaKeepaliveSuit", "BaKeepaliveSuit");
        // The fixed request code 1 and the same intent make repeated calls resolve to the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, pendingIntentFlags());
        Notification.Builder builder =  new Notification.Builder(context.getApplicationContext())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ba_keepalive_icon) // 设置小图标
                .setTicker(tickerText) // 设置文本通知栏标记
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false) // 用户点击后不自动取消通知
                .setOngoing(true) // 设置是否为一个正在进行的通知
                .setWhen(System.currentTimeMillis()); // 设置通知显示的时间戳；
        // On O and later a notification without a valid channel is not shown; re-registering an
        // existing channel ID does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelID);
        }
        return builder;
    }
}
