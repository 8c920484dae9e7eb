/*
 * Handles Firebase Cloud Messaging for the app. A data payload's "MessagingService" value is kept
 * in AppActivity.MessagingServiceData and, when the main activity exists, sent to the game as
 * MessagingServiceData_Event. A notification payload is shown as a system notification. A new
 * device token is kept in AppActivity.FirebaseMSToken and, when the activity exists, passed to it
 * and sent on.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bellatro.jackpot.bonanza.vegas.casino.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // 处理接收到的通知消息
        // 检查消息是否包含数据负载

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Stored even when no activity exists; it is null when the data has no
            // "MessagingService" key.
            AppActivity.MessagingServiceData = remoteMessage.getData().get("MessagingService");
            if (AppActivity.mainActivity != null) {
                AppActivity.mainActivity.sendCocosEvent(Constants.MessagingServiceData_Event, AppActivity.MessagingServiceData);
            }
        }

        // 检查消息是否包含通知负载
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message : " + remoteMessage.getNotification().getTitle() + ":" + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);
        // 当FCM设备令牌更新时，保存并转交令牌
        AppActivity.FirebaseMSToken = token;
        // The token is saved statically first, so it is kept even when no activity is running yet.
        if (AppActivity.mainActivity != null) {
            AppActivity.mainActivity.setFirebaseMSToken(token);
            AppActivity.mainActivity.sendFirebaseToken();
        }
    }

    private void showNotification(String title, String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this step can
        // repeat on every push.
        NotificationChannel channel = new NotificationChannel("default_channel_id", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        // The notification is posted with the fixed id 0, so each new push replaces the one still
        // shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default_channel_id")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // 使用NotificationManager显示通知
        notificationManager.notify(0, builder.build());

    }
}
