/*
 * Turns Firebase Cloud Messaging data payloads into a single system notification and forwards
 * refreshed device tokens to AppUtils. onMessageReceived loads settings, checks
 * StringKeys.enabled, reads title, message and image from the data map, downloads the image if one
 * is named, hands the result to showNotification, then updates the badge by one. showNotification
 * uses a big-picture layout when a bitmap is present and big text otherwise. Failures while
 * handling a message are caught silently, so a bad payload just produces no notification.
 */
package com.lornelin.kdrama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MessageService extends FirebaseMessagingService {
    /**
     * Tapping the notification starts ActivityMain in a fresh task, since NEW_TASK with CLEAR_TASK
     * discards the existing one.
     */
    private void showNotification(Context context, String title, String message, Bitmap thumbnailBitmap) {
        try {
            Intent intent = new Intent(context, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse and update the same
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_id")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLights(Color.GREEN, 3000, 3000)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_small_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(ContextCompat.getColor(MessageService.this, R.color.colorPrimary))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);


            // A null bitmap, from no image or a failed download, falls back to the big-text style.
            if (thumbnailBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title).setSummaryText(message).bigPicture(thumbnailBitmap);
                notificationBuilder.setStyle(bigPictureStyle);
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title).bigText(message);
                notificationBuilder.setStyle(bigTextStyle);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // From Android 8.0 a notification needs its channel to exist; creating a channel
                // whose id already exists leaves it in place, so doing this on every post is
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // The fixed id 100 makes each new message replace the previous notification rather
                // than stack.
                notificationManager.notify(100 /* ID of notification */, notificationBuilder.build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Downloads and decodes synchronously; returns null on any network error, and decodeStream
     * itself returns null when the bytes are not a decodable image.
     */
    private static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();

            try {
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                // Closes the stream and releases the connection.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            // Settings are loaded before StringKeys.enabled is read.
            AppUtils.getInstance().loadSettings(this);

            if (StringKeys.enabled && remoteMessage != null) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();

                // Only a non-empty map from getData() becomes a notification.
                if (remoteMessage.getData().size() > 0) {
                    // getString throws for a missing title, message or image, so a payload must
                    // carry all three; an empty image value means no picture.
                    JSONObject data = new JSONObject(remoteMessage.getData());

                    String title = data.getString("title");
                    String message = data.getString("message");
                    String image = data.getString("image");

                    if (image != null && image.length() > 0) {
                        // onMessageReceived runs off the main thread, so this blocking download
                        // finishes before the notification is posted.
                        Bitmap thumbnailBitmap = downloadBitmap(image);
                        showNotification(this, title, message, thumbnailBitmap);
                    } else {
                        showNotification(this, title, message, null);
                    }

                    // Skipped whenever an earlier step threw, so the badge counts only handled
                    // messages.
                    AppUtils.getInstance().updateBadge(this, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onNewToken(String s) {
        super.onNewToken(s);

        // This callback has no try block, so an exception from registerDeviceToken propagates.
        AppUtils.getInstance().registerDeviceToken(this, s);
    }
}
