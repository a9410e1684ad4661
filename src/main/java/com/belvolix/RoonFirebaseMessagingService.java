package com.belvolix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

public class RoonFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "RoonFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The method is declared native, so the refreshed token is handed to native code.
        returnFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        try {

            Map<String, String> data = remoteMessage.getData();

            Log.d(TAG, "Message data payload: " + data);
            final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
            Intent intent;
            String u = data.get("clickUrl");
            Log.d(TAG, "Message url: " + u);
            // A whitespace-only value counts as missing, so the message opens the app's own launch
            // activity.
            if (u == null || u.trim().isEmpty()) {
                intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (u.startsWith("file://")) {
                    File f = new File(u.substring(7));
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under its configured paths; otherwise getUriForFile throws and
                    // the catch below drops the message.
                    Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", f);
                    intent.setData(contentUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    if (!u.startsWith("http")) {
                        u = "https://" + u;
                    }
                    intent.setData(Uri.parse(u));
                }

            }


            // At STARTED or later an activity of this process is visible, so a notification is
            // posted; otherwise the intent is started directly.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                Log.d(TAG, "in state.started branch");
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                String CHANNEL_ID = "RoonNotificationChannel";

                // The channel is created only on first use, and Android keeps a channel's settings
                // once it exists, so a changed vibration pattern here does not reach an existing
                // channel.
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "RoonNotificationChannelTitle", importance);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                // A data-only message has no notification part: it is posted without title and text.
                RemoteMessage.Notification message = remoteMessage.getNotification();
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(message != null ? message.getTitle() : null)
                        .setContentText(message != null ? message.getBody() : null)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();
                // The fixed id 0 makes each new notification replace the previous one.
                mNotificationManager.notify(0, notification);

            } else {
                Log.d(TAG, "in else branch");
                startActivity(intent);

            }

        } catch (Exception ex) {
            // Any failure is only logged, and the message is dropped.
            Log.d(TAG, Log.getStackTraceString(ex));
        }

    }
    private static native void returnFCMToken(String token);
}
