/*
 * Exercises two Unity notification plugins under Robolectric: NotificationPlugin in this package
 * and the older com.dordenix.notification one. A request schedules an alarm through AlarmManager.
 * The test fires that alarm through the shadow, waits for the notification it posts, and checks
 * its title, text, channel, icon and the activity its content intent opens. Both the alarm's
 * PendingIntent and the notification's content intent must be immutable. Cancel-all must leave no
 * alarm scheduled, and the older plugin can also cancel a single notification by its number.
 */
package com.vellano.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both Unity notification plug-ins: com.vellano's and the older com.dordenix one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private Game game;
    /**
     * The shadows let the test read and fire scheduled alarms and look up posted notifications by
     * id.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        alarms = shadowOf(game.activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(game.activity.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /** Fires the next alarm and returns the notification it posted. */
    private Notification fire(int number, long delaySeconds) {
        // Each call to fire is made with only the request just sent pending, so the next alarm is
        // that one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Android 12 refuses a PendingIntent with no mutability flag.
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // The delay is measured from now, so some time has already passed since scheduling.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        // The window allows up to 5 s of drift: for 60 s, anything above 55000 ms and up to 60000
        // ms passes.
        assertTrue(delay > (delaySeconds - 5) * 1000 && delay <= delaySeconds * 1000);
        alarms.fireAlarm(alarm);
        // The notification's id is the request number, and it is posted asynchronously once the
        // alarm fires.
        Game.waitFor(() -> notifications.getNotification(number) != null);
        return notifications.getNotification(number);
    }

    private static String target(Notification n) {
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        // The class name of the activity the content intent would launch.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void schedulesPostsAndCancels() {
        NotificationPlugin plugin = NotificationPlugin.Instance();
        // The ML_GENERAL channel must already exist with this name and description by the time the
        // plugin instance is obtained.
        assertEquals("General", game.activity.getSystemService(NotificationManager.class).getNotificationChannel("ML_GENERAL").getName().toString());
        assertEquals("Game notifications", game.activity.getSystemService(NotificationManager.class).getNotificationChannel("ML_GENERAL").getDescription());

        plugin.AcceptSendNotificationRequest(7, "Lives refilled", "Come back!", 60);
        Notification n = fire(7, 60);
        assertEquals("Lives refilled", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ML_GENERAL", n.getChannelId());
        // The small icon comes from the drawable resources of the mediation webview package.
        assertEquals(com.dordenix.aether.plugin.mediation.webview.R.drawable.ic_notification, n.getSmallIcon().getResId());
        // With no class name set, the notification opens UnityPlayerActivity.
        assertEquals("com.unity3d.player.UnityPlayerActivity", target(n));

        // The activity class name is static, so the finally block puts the default back before
        // anything else runs.
        NotificationPlugin.setActivityClassName(UnityPlayerNativeActivity.class.getName());
        try {
            plugin.AcceptSendNotificationRequest(8, "t", "m", 30);
            assertEquals(UnityPlayerNativeActivity.class.getName(), target(fire(8, 30)));
        } finally {
            NotificationPlugin.setActivityClassName("com.unity3d.player.UnityPlayerActivity");
        }

        plugin.AcceptSendNotificationRequest(9, "t", "m", 30);
        plugin.AcceptSendNotificationRequest(10, "t", "m", 40);
        // Cancel-all removes both of the pending alarms for 9 and 10.
        plugin.AcceptCancelAllPendingNotificationRequest();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withNoUnityActivityARequestIsDropped() {
        // With no current Unity activity, the request is dropped and no alarm is scheduled.
        UnityPlayer.currentActivity = null;
        NotificationPlugin.Instance().AcceptSendNotificationRequest(1, "t", "m", 10);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void olderPluginSchedulesPostsAndCancelsOneOrAll() {
        com.dordenix.notification.NotificationPlugin plugin = com.dordenix.notification.NotificationPlugin.Instance();
        plugin.AcceptSendNotificationRequest(3, "Chest ready", "Open it!", 20);
        Notification n = fire(3, 20);
        assertEquals("Chest ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ML_GENERAL", n.getChannelId());
        // The older plugin opens UnityPlayerNativeActivity without any class name being set.
        assertEquals(UnityPlayerNativeActivity.class.getName(), target(n));

        plugin.AcceptSendNotificationRequest(4, "t", "m", 20);
        plugin.AcceptSendNotificationRequest(5, "t", "m", 30);
        // CancelNotification is static and removes only the alarm for number 4.
        com.dordenix.notification.NotificationPlugin.CancelNotification(4);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's intent carries its number in the "notificationNo" extra, so the one left is
        // 5; the default of 0 would fail.
        assertEquals(5, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("notificationNo", 0));
        plugin.AcceptCancelAllPendingNotificationRequest();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
