/*
 * Posts Android notifications through the system NotificationManager and returns the id each one
 * was posted under, so callers can later pass it to cancel. Ids come from one static counter
 * shared by both createNotification methods. The first method lets the caller fill in a fresh
 * NotificationCompat.Builder through a callback. The second builds an ongoing notification with
 * the app name as title, a fixed icon and default alerts, and opens the given Intent when tapped.
 */
package com.mivetix.tangodriver.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mivetix.tangodriver.R;

public class NotificationUtils {
    /**
     * Starts at 0 and only grows, so ids stay distinct within one process run.
     */
    private static int lastNotificationId;
    public interface  NotificationBuilder {
        public Notification build(Context context, NotificationCompat.Builder builder);
    }
    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * The callback must return the finished Notification; whatever it returns is posted as is
     * under the next id.
     */
    public static int createNotification(Context currentContext, NotificationBuilder builder) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentContext);
        Notification newNotification=builder.build(currentContext, mBuilder);

        NotificationManager mNotificationManager = getNotificationManager(currentContext);

        mNotificationManager.notify(lastNotificationId, newNotification);
        // Post-increment returns the id just used and then advances it: the first call posts and
        // returns 0, the next uses 1.
        return lastNotificationId++;
    }

    public static int createNotification(Context currentContext, String messageBody, Intent intent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentContext);

        PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        mBuilder.setContentText(messageBody);
        // Ongoing means the user cannot swipe it away, so it stays until cancel is called with the
        // returned id.
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.ico_settings);
        String title = currentContext.getString(R.string.app_name);
        mBuilder.setContentTitle(title);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        Notification newNotification = mBuilder.build();
        NotificationManager mNotificationManager = getNotificationManager(currentContext);
        mNotificationManager.notify(lastNotificationId, newNotification);

        return lastNotificationId++;
    }

    public static void cancel(Context currentContext, int notificationId) {
        NotificationManager mNotificationManager = getNotificationManager(currentContext);
        mNotificationManager.cancel(notificationId);
    }

    private NotificationUtils() {
    }
}
