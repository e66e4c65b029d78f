/*
 * Schedules and shows local notifications for a Unity game, finding Unity's classes by name
 * through reflection. Instance() returns one shared object, stores a weak reference to Unity's
 * current activity and creates the notification channel. The Accept methods need that activity and
 * return quietly without it. AcceptSendNotificationRequest sets an alarm whose broadcast returns
 * to onReceive on this class, which hands the extras to sendNotification to post; the activity
 * class name and icon name are static settings read when a notification is built.
 */
package com.vellano.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class NotificationPlugin  extends BroadcastReceiver {

    protected static String CHANNEL_ID = "ML_GENERAL";
    protected static String LOG_TAG = "VellanoNotification";
    private static final String UnityPlayerClassName = "com.unity3d.player.UnityPlayer";

    /**
     * sendNotification loads this class by name as the activity that a tap on the notification
     * opens; setActivityClassName changes it for this process.
     */
    private static String UnityActivityClassName = "com.unity3d.player.UnityPlayerActivity";
    private static String notificationIcon = "ic_notification";

    public static void setActivityClassName(String name) { UnityActivityClassName = name; }

    public static void setNotificationIconName(String iconname) { notificationIcon = iconname; }

    protected static NotificationPlugin instance;

    /**
     * The reference is weak, so this long-lived singleton does not keep a destroyed activity in
     * memory; each use must check get() for null.
     */
    protected WeakReference<Activity> unityActivity = null;

    ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

    public static NotificationPlugin Instance()
    {
        if (instance == null) {
            instance = new NotificationPlugin();
        }

        try {

            ClassLoader gameClassLoader = Thread.currentThread().getContextClassLoader();
            // Reads the static field currentActivity of Unity's player class by reflection,
            // passing null as the receiver because the field is static. The class is loaded with
            // the thread's context class loader.
            Class cls = gameClassLoader.loadClass(UnityPlayerClassName);
            Field f = cls.getField("currentActivity");
            instance.unityActivity = new WeakReference<Activity>((Activity) f.get(null));

            // This runs after unityActivity is set, because createNotificationChannel reads the
            // activity from it.
            createNotificationChannel();
        } catch (Exception e) {
            // A reflection failure is only printed; the instance is still returned and keeps
            // whatever activity reference it held before.
            e.printStackTrace();
        }

        Log.d(LOG_TAG, "NotificationActivity: Instance()");

        return instance;
    }

    public void AcceptSendNotificationRequest(int notificationno, String title, String msg, int delay) {

        if (this.unityActivity == null) return;

        Activity activity = this.unityActivity.get();

        if (activity == null) return;

        Calendar calendar = Calendar.getInstance();
        // The alarm fires delay seconds from now; for example, a delay of 60 is one minute ahead.
        calendar.add(Calendar.SECOND, delay);

        Intent notificationIntent = new Intent(this.unityActivity.get(), NotificationPlugin.class);
        notificationIntent.putExtra("notificationNo", notificationno);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("msg", msg);

        Log.d(LOG_TAG, "_msg="+msg);

        // The number is the request code, so repeating a number gives an equal PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras, and the new alarm replaces the old one.
        PendingIntent broadcast = PendingIntent.getBroadcast(this.unityActivity.get(), notificationno, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        pendingIntents.add(broadcast);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
        }
    }

    public void AcceptCancelAllPendingNotificationRequest() {
        if (this.unityActivity == null) return;

        Activity activity = this.unityActivity.get();

        if (activity == null) return;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        // Cancels only the alarms whose PendingIntents this instance scheduled, then empties the
        // list.
        for (int i = 0; i < pendingIntents.size(); ++i) {
            alarmManager.cancel(pendingIntents.get(i));
        }

        pendingIntents.clear();
    }

    protected static void createNotificationChannel() {

        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A live activity is needed to read the channel's name and description strings.
            if (instance.unityActivity == null) return;

            Activity activity = instance.unityActivity.get();

            if (activity == null) return;

            CharSequence name = activity.getString(R.string.main_channel_name);
            String description = activity.getString(R.string.main_channel_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    protected void sendNotification(Context context, int notificationno, String title, String msg) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                                                .setContentTitle(title)
                                                .setContentText(msg)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                                .setAutoCancel(true);

        // Set icon
        int resID = context.getResources().getIdentifier(notificationIcon, "drawable", context.getPackageName());

        // getIdentifier returns 0 when no drawable has that name, so the icon is set only for a
        // resource that was found.
        if (resID > 0) {
            builder.setSmallIcon(resID);
        }

        try {

            ClassLoader gameClassLoader = Thread.currentThread().getContextClassLoader();
            // If this class cannot be loaded, the exception skips the rest of the try block, so no
            // notification is posted.
            Class cls = gameClassLoader.loadClass(UnityActivityClassName);

            Intent intent = new Intent(context, cls);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Request code 0 is shared by every notification, so all of them carry one equal
            // PendingIntent that opens the activity the way a launcher tap does.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotifyMgr != null) {
                // The notification number is also its id, so posting the same number again
                // replaces a notification that is still shown.
                mNotifyMgr.notify(notificationno, builder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive");
        sendNotification(context, intent.getIntExtra("notificationNo", 0), intent.getStringExtra("title"), intent.getStringExtra("msg"));
    }
}
