/*
 * Posts a notification that opens MainActivity when tapped. A lazily created shared instance keeps
 * the first Context it receives. Each display call first registers the default channel on Android
 * 8 and later, then builds the notification and posts it under a fixed ID, so a new notification
 * replaces the previous one.
 */
package tw.com.renberio.dangdai;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyNotificationManager {

    private static MyNotificationManager mInstance;
    private Context mCtx;

    private static final String CHANNEL_ID_DEFAULT = "default";
    private static final int NOTIFICATION_ID = 1;

    private MyNotificationManager(Context context) {
        mCtx = context;
    }

    /**
     * Later calls ignore their context argument; the first caller's context is kept for the
     * instance's whole lifetime.
     */
    public static synchronized MyNotificationManager getSharedInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyNotificationManager(context);
        }
        return mInstance;
    }

    public void displayNotification(String contentTitle, String contentText) {

        createNotificationChannelForAndroid8(mCtx);

        Intent intent = new Intent(mCtx, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so each posting
        // updates it rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mCtx, CHANNEL_ID_DEFAULT);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mCtx);
        if (notificationManager != null)
            notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void createNotificationChannelForAndroid8(Context context) {

        // Channels exist only from API 26; registering an existing channel ID again only updates
        // its name and description, so this can run on every display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.alarm_notification);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_DEFAULT, channelName, importance);

            channel.setDescription(channelName);

            NotificationManager notificationManager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

    }
}
