// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (JPush is not served by Maven
// Central). It keeps the device's push state (alias, stopped) as the SDK does, and takes the push
// server's part: deliver(..) and deliverNotification(..) send the cn.jpush.android.intent.*
// broadcasts to the app's receivers (MyPushReceiver), the notification's tap sending NOTIFICATION_OPENED.
package cn.jpush.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static final String CHANNEL = "jpush";
    private static boolean inited = false;
    private static final Set<Integer> shownIds = new HashSet<>();

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /** Connects this process to the push service; nothing is delivered before. */
    public static void init(Context context) {
        inited = true;
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        if (callback != null)
            callback.gotResult(0, alias, null);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    /** The alias this device is known by at the push server (null when none was set). */
    public static String getAlias(Context context) {
        return prefs(context).getString("alias", null);
    }

    /** Removes the notifications that pushes put in the notification bar. */
    public static void clearAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : shownIds)
            nm.cancel(CHANNEL, id);
        shownIds.clear();
    }

    /** Push server: sends the broadcast `action` with `extras` to the app; false when push is off. */
    public static boolean deliver(Context context, String action, Bundle extras) {
        if (!inited || isPushStopped(context))
            return false;
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtras(extras == null ? new Bundle() : extras));
        return true;
    }

    /** Push server: shows a notification as JPush does and sends NOTIFICATION_RECEIVED; a tap on it sends NOTIFICATION_OPENED. */
    public static boolean deliverNotification(Context context, int notificationId, String title, String alert, String extra) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_NOTIFICATION_ID, notificationId);
        extras.putString(EXTRA_NOTIFICATION_TITLE, title);
        extras.putString(EXTRA_ALERT, alert);
        extras.putString(EXTRA_EXTRA, extra);
        if (!deliver(context, ACTION_NOTIFICATION_RECEIVED, extras))
            return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "推送通知", NotificationManager.IMPORTANCE_DEFAULT));
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName()).putExtras(extras);
        int icon = context.getApplicationInfo().icon;
        nm.notify(CHANNEL, notificationId, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(alert).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, notificationId, opened,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        shownIds.add(notificationId);
        return true;
    }
}
