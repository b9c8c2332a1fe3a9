/*
 * Robolectric tests that drive AVNotificationsManager through its full path: schedule, let the
 * alarm fire, then read what was posted. setUp registers the activity as the package's launcher,
 * grants the notification permission and keeps shadows of the alarm and notification managers. It
 * then creates the manager through the create helper with a channel "ch". Scheduling only sets an
 * alarm; a notification appears only after fireNextAlarm fires the earliest alarm and idles the
 * main looper so its broadcast is handled. Assertions then read the posted notification back by
 * its id, and the pending alarms from the alarm shadow.
 */
package com.sytera.avnotificationssdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AVNotificationsTest
{
    private Activity activity;
    private AVNotificationsManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        manager = create(activity);
        manager.CreateNotificationChannel("ch", "Name", "Desc");
    }

    /**
     * The manager takes its activity from UnityPlayer.currentActivity, so the field is set before
     * construction. The tap test reuses this helper with an activity launched from a
     * notification's intent.
     */
    private static AVNotificationsManager create(Activity unityActivity)
    {
        UnityPlayer.currentActivity = unityActivity;
        AVNotificationsManager created = new AVNotificationsManager();
        created.Create();
        return created;
    }

    /** Fires the next alarm, as the alarm clock would when its time comes, and delivers its broadcast. */
    private ScheduledAlarm fireNextAlarm()
    {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        return alarm;
    }

    /**
     * Resolves a drawable by name in the app's package. getIdentifier returns 0 when no such
     * drawable exists.
     */
    private int resource(String name)
    {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void channelsAreRegisteredWithHighImportance()
    {
        manager.CreateNotificationChannels(new AVNotificationChannel[] { new AVNotificationChannel("a", "A", "First") });
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("a");
        assertEquals("A", channel.getName());
        assertEquals("First", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Two channels: "ch" from setUp and the "a" just added.
        assertEquals(2, notifications.getNotificationChannels().size());
    }

    @Test
    public void aBasicNotificationIsPostedWhenItsAlarmFiresAndOpensTheAppOnce()
    {
        long before = System.currentTimeMillis();
        manager.ScheduleBasicNotification("ch", 7, "Title", "Body", 5);
        ScheduledAlarm alarm = fireNextAlarm();
        // A 5 s delay puts the trigger between the start time plus 5000 ms and the current time
        // plus 5000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);

        Notification posted = notifications.getNotification(7);
        assertEquals("ch", posted.getChannelId());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(resource("notification_icon_small"), posted.getSmallIcon().getResId());
        // The tap intent targets the launcher activity registered in setUp.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());

        // An activity started from the tap intent reports id 7 once and -1 on the next call. The
        // manager built before the tap also reports -1.
        AVNotificationsManager launched = create(Robolectric.buildActivity(Activity.class, tap).setup().get());
        assertEquals(7, launched.FromNotification());
        assertEquals(-1, launched.FromNotification());
        assertEquals(-1, manager.FromNotification());
    }

    @Test
    public void repeatingNotificationsRepeatAtTheirInterval()
    {
        manager.ScheduleBasicNotificationRepeating("ch", 1, "Title", "Body", 5, 90);
        manager.ScheduleImageNotificationRepeating("ch", 2, "Title", "Body", 5, 60, "notification_icon_large");
        // Intervals are given in seconds and stored in milliseconds: 90 becomes 90000 and 60
        // becomes 60000.
        assertEquals(90000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(60000, alarms.getScheduledAlarms().get(1).getIntervalMs());
    }

    @Test
    public void anImageNotificationShowsItsNamedDrawableAndAnUnknownNamePostsNothing()
    {
        manager.ScheduleImageNotification("ch", 3, "Title", "Body", 0, "notification_icon_large");
        fireNextAlarm();
        Notification posted = notifications.getNotification(3);
        assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(resource("notification_icon_large"), posted.getLargeIcon().getResId());

        manager.ScheduleImageNotification("ch", 4, "Title", "Body", 0, "no_such_image");
        fireNextAlarm();
        // An unknown drawable name posts nothing for id 4.
        assertNull(notifications.getNotification(4));

        // Below Android 12 the image is posted as a bitmap, even when it is a vector.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try
        {
            manager.ScheduleImageNotification("ch", 6, "Title", "Body", 0, "test_vector_image");
            fireNextAlarm();
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        Bitmap picture = notifications.getNotification(6).extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        assertEquals(64, picture.getWidth());
        assertEquals(32, picture.getHeight());
    }

    @Test
    public void aCountdownEitherTimesOutOrIsReplacedAtCompletion()
    {
        // A 60 s countdown with the flag set times out after 60000 ms and leaves no alarm behind.
        manager.ScheduleCountdownNotification("ch", 5, "Title", "Body", 0, 60, true, null);
        fireNextAlarm();
        Notification posted = notifications.getNotification(5);
        assertTrue(posted.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(60000, posted.getTimeoutAfter());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long before = System.currentTimeMillis();
        // With the flag cleared, the countdown has no timeout. A second alarm, due at least 60 s
        // after scheduling, replaces the text with "Done".
        manager.ScheduleCountdownNotification("ch", 6, "Title", "Body", 0, 60, false, "Done");
        fireNextAlarm();
        assertEquals(0, notifications.getNotification(6).getTimeoutAfter());
        ScheduledAlarm completion = fireNextAlarm();
        assertTrue(completion.getTriggerAtMs() >= before + 60000);
        assertEquals("Done", notifications.getNotification(6).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void staticProgressIsAClampedPercentage()
    {
        // Progress is truncated rather than rounded: 0.257 gives 25, shown as "25%". 1.5 is
        // clamped to 100.
        manager.ScheduleStaticProgressNotification("ch", 8, "Title", "Body", 0, 0.257f);
        fireNextAlarm();
        assertEquals(25, notifications.getNotification(8).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("25%", notifications.getNotification(8).extras.getString(Notification.EXTRA_SUB_TEXT));

        manager.ScheduleStaticProgressNotification("ch", 8, "Title", "Body", 0, 1.5f);
        fireNextAlarm();
        assertEquals(100, notifications.getNotification(8).extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void dynamicProgressUpdatesAtMostTenSecondsApartUntilComplete()
    {
        long now = System.currentTimeMillis();
        // The start is 5 s ago and the end is 95 s from now, so 5 of 100 seconds have passed,
        // giving 5%. The follow-up alarm is an RTC alarm at most 10 s away.
        manager.ScheduleDynamicProgressNotification("ch", 9, "Title", "Body", 0, now - 5000, now + 95000, false, "Done");
        fireNextAlarm();
        Notification posted = notifications.getNotification(9);
        assertEquals(5, posted.extras.getInt(Notification.EXTRA_PROGRESS));
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, next.getType());
        assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() <= 10000);

        // An end time already passed gives 100% with "Done" as the big text, and no further alarm
        // is set.
        manager.ScheduleDynamicProgressNotification("ch", 9, "Title", "Body", 0, now - 20000, now - 1, false, "Done");
        fireNextAlarm();
        posted = notifications.getNotification(9);
        assertEquals(100, posted.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Done", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With the flag set and no completion text, the finished notification is removed rather
        // than posted.
        manager.ScheduleDynamicProgressNotification("ch", 9, "Title", "Body", 0, now - 20000, now - 1, true, null);
        fireNextAlarm();
        assertNull(notifications.getNotification(9));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void removingCancelsShownNotificationsAndPendingAlarms()
    {
        manager.ScheduleBasicNotification("ch", 1, "Title", "Body", 0);
        fireNextAlarm();
        manager.ScheduleBasicNotification("ch", 1, "Title", "Body", 60);
        // Removing an id cancels both its shown notification and its pending alarm.
        manager.RemoveNotification(1);
        assertNull(notifications.getNotification(1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        manager.ScheduleBasicNotification("ch", 2, "Title", "Body", 60);
        manager.ScheduleBasicNotification("ch", 3, "Title", "Body", 60);
        // Only the listed id's alarm is cancelled, so id 3's alarm remains.
        manager.RemoveNotifications(new int[] { 2 });
        assertEquals(1, alarms.getScheduledAlarms().size());

        manager.ScheduleBasicNotification("ch", 150, "Title", "Body", 60);
        // This fires id 3's earlier alarm. RemoveAllNotifications then clears the shown
        // notifications but leaves id 150's pending alarm, whose pending-intent request code
        // equals the notification id.
        fireNextAlarm();
        manager.RemoveAllNotifications();
        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(150, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void withoutTheNotificationGrantNothingIsPosted()
    {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager.ScheduleBasicNotification("ch", 1, "Title", "Body", 0);
        fireNextAlarm();
        assertEquals(0, notifications.size());
    }
}
