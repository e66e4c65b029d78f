/*
 * Schedules local notifications for a Unity game with AlarmManager and shows them when the alarm's
 * broadcast returns to this receiver class. Instance() hands out one shared object that holds
 * Unity's current activity. AcceptSendNotificationRequest packs the number, title and text into
 * the broadcast, and onReceive unpacks them for sendNotification to build and post. Scheduled
 * PendingIntents stay in a per-instance list so they can be cancelled together.
 */
package com.dordenix.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationPlugin  extends BroadcastReceiver {
    /**
     * Every notification is posted to this one channel id, and sendNotification registers the
     * channel under it on Android 8 and later.
     */
    protected static String CHANNEL_ID = "ML_GENERAL";
    protected static NotificationPlugin instance;

    protected Activity unityActivity = null;

    /**
     * Holds each PendingIntent scheduled through this instance until
     * AcceptCancelAllPendingNotificationRequest cancels and clears them.
     */
    ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

    public static NotificationPlugin Instance()
    {
        if(instance==null)
            instance = new NotificationPlugin();

        // This is re-read on every call, so the stored activity follows whichever activity Unity
        // reports as current. The Accept methods use it, so Instance() must run before them.
        instance.unityActivity = UnityPlayer.currentActivity;
        return instance;
    }

    protected void sendNotification(Context context, int notificationno, String title, String msg)
    {
        RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID);
        int resID = context.getResources().getIdentifier("ic_notification" , "drawable", context.getPackageName());
        mBuilder.setSmallIcon(resID);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(msg);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setAutoCancel(true);
        Intent iActivity = new Intent(context,UnityPlayerNativeActivity.class);
        iActivity.setAction(Intent.ACTION_MAIN);
        iActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification launches the Unity activity as a home-screen launch would.
        // Request code 0 is shared by every notification, so all of them point to one equal
        // PendingIntent.
        mBuilder.setContentIntent(PendingIntent.getActivity(context,0,iActivity,PendingIntent.FLAG_IMMUTABLE));
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later post only to a channel; creating an existing channel changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int nameID = context.getResources().getIdentifier("main_channel_name", "string", context.getPackageName());
            mNotifyMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(nameID), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification number doubles as the notification id, so posting the same number again
        // replaces the one already shown.
        mNotifyMgr.notify(notificationno, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendNotification(context, intent.getIntExtra("notificationNo",0),intent.getStringExtra("title"),intent.getStringExtra("msg"));
    }

    public void AcceptSendNotificationRequest(int notificationno,String title,String msg,int delay)
    {
        Calendar calendar = Calendar.getInstance();
        // The alarm time is now plus delay seconds; for example, a delay of 3600 fires one hour
        // later.
        calendar.add(Calendar.SECOND, delay);

        AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);


        Intent notificationIntent = new Intent(unityActivity, NotificationPlugin.class);
        notificationIntent.putExtra("notificationNo",notificationno);
        notificationIntent.putExtra("title",title);
        notificationIntent.putExtra("msg",msg);

        // The number is also the request code, so a second request with the same number yields an
        // equal PendingIntent. FLAG_UPDATE_CURRENT then swaps in the new extras, and set replaces
        // the earlier alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(unityActivity, notificationno, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        pendingIntents.add(broadcast);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);

    }

    public static void CancelNotification(int notificationno)
    {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // PendingIntent matching ignores extras, so an intent naming only this class with the same
        // request code finds the one made in AcceptSendNotificationRequest and cancels its alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, notificationno, new Intent(activity, NotificationPlugin.class), PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(broadcast);
    }

    public void AcceptCancelAllPendingNotificationRequest()
    {
        AlarmManager mAlarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);

        for (int i=0; i < pendingIntents.size(); ++i) {
            mAlarmManager.cancel(pendingIntents.get(i));
        }

        pendingIntents.clear();
    }
}
