/*
 * Foreground service that holds an ongoing notification while the app's UI is paused. A caller
 * must run configure first, because buildNotification reads the Activity, icons and texts from
 * static fields set there. The service is started with startService and ends through stopService
 * or when the task is removed.
 */
package lb.myapp.lbochs;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

public class ActivityKeepAlive extends Service {
    private boolean channelPending = true;
    private Notification buildNotification() {
        Notification.Builder notificationBuilder;
        // API 26 and later require a channel. It is created once per service instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelPending) {
                NotificationChannel nc = new NotificationChannel("1", "lBochs", NotificationManager.IMPORTANCE_LOW);
                nc.setDescription("lBochs in background");
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
                channelPending = false;
            }
            notificationBuilder = new Notification.Builder(getApplicationContext(), "1");
        } else
            notificationBuilder = new Notification.Builder(getApplicationContext());
        // Tapping the notification opens the configured Activity's class again; if configure has
        // not run, activity is null here.
        Intent notificationIntent = new Intent(activity, activity.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                notificationIntent, 0);

        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(iconResId);
        notificationBuilder.setColor(Color.TRANSPARENT);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        return notificationBuilder.build();
    }

    /**
     * Static so the values survive from configure until the service builds its notification; a
     * later configure call overwrites them for the next start.
     */
    private static Activity activity;
    private static Bitmap largeIcon;
    private static int iconResId;
    private static String contentTitle, contentText;

    public static void configure(Activity ctx, Bitmap largeIco, int icon, String title, String text) {
        activity = ctx;
        largeIcon = largeIco;
        iconResId = icon;
        contentTitle = title;
        contentText = text;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 1 is reused, so each start replaces the same notification;
        // START_NOT_STICKY tells the system not to recreate the service after it kills the
        // process.
        startForeground(1, buildNotification());
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away from recents removes the notification and ends the service.
        stopForeground(true);
        stopSelf();

    }

}
