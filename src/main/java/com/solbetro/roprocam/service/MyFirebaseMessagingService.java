/*
 * Receives Firebase Cloud Messaging pushes, logs their sender and data, and turns the body of any
 * notification payload into a local system notification that opens MainMenuActivity when tapped.
 * onMessageReceived passes only the body to sendNotification, so the payload's title is logged but
 * the shown title is always the fixed text. Every notification is posted under ID 0, so a new
 * message replaces the one still on screen.
 */
package com.solbetro.roprocam.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dkhs.carcamdv.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solbetro.roprocam.activity.MainMenuActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("IDService", "消息服务已启动");

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i("IDService", "===============通知来啦=================");
        Log.i("IDService", "onMessageReceived: " + remoteMessage.getFrom());
        // A data-only message stops here: it is logged but produces no notification.
        if (remoteMessage.getData().size() > 0) {
            Log.i("IDService", "getData: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.i("IDService", "title: " + remoteMessage.getNotification().getTitle() + " body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }


    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.i("IDService", "onMessageSent" + msgId);
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainMenuActivity.class);
        // With CLEAR_TOP, if MainMenuActivity is already in the task, the activities above it are
        // finished and it is brought forward instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bitmap largeBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

        // FLAG_ONE_SHOT lets this pending intent fire only once, which matches the auto-cancel
        // below.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setLargeIcon(largeBitmap)
                .setContentTitle("CARCAM HYBRID Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the ID is fixed, each new message overwrites the earlier notification rather
        // than adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
