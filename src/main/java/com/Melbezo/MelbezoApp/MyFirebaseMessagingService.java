/*
 * Handles Firebase Cloud Messaging traffic for the app. A data message with a "payload" entry is
 * parsed as JSON, and its "android" object's title and alert become a high-priority notification
 * that opens MainActivity. After posting, a "reload-view" local broadcast tells a running
 * MainActivity to reload its page. New tokens are passed to RegistrationIntentService, which
 * stores them for the page to read.
 */
package com.Melbezo.MelbezoApp;

import static android.content.ContentValues.TAG;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().containsKey("payload")) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Expects JSON such as {"android":{"title":"T","alert":"A"}}. If the object or either
            // key is missing, a JSONException is thrown, and it is caught and printed, so no
            // notification is shown.
            String payloadData = remoteMessage.getData().get("payload");
            try {
                JSONObject payloadObject = new JSONObject(payloadData).getJSONObject("android");
                String title = payloadObject.getString("title");
                String alert = payloadObject.getString("alert");
                Log.d(TAG, "title: " + title);
                Log.d(TAG, "alert: " + alert);
                sendNotification(title, alert);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged; only the data payload produces a notification
            // here.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * The channel is created and the notification is built with this same ID, so the two must stay
     * in step.
     */
    private static final String CHANNEL_ID = "1";

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        Log.d(TAG, "sendNotification " + messageTitle + " " + messageBody);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity by clearing activities above it instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an unchanged intent mean every notification shares one PendingIntent.
        // FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Runs before each post; creating a channel that already exists with the same values has
        // no effect.
        createNotificationChannel();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(getResources().getColor(R.color.notificationColor))
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());

        // Send local broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("reload-view"));
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        // The refreshed token goes through the same job as the one fetched in MainActivity, so
        // both paths store it the same way.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("token", token);
        RegistrationIntentService.enqueueWork(this, intent);
    }
}
