/*
 * Schedules local notifications for a Unity app. Each notification's fields are packed into a
 * broadcast Intent aimed at AVNotificationsAlarmReceiver, and that Intent is registered with
 * AlarmManager under a PendingIntent whose request code is the notification id. Create() must run
 * first: it fills the context, activity, AlarmManager and NotificationManagerCompat fields that
 * the instance methods rely on, and it records the notification permission. Each Schedule method
 * builds the Intent through CreateBasicAlarmIntent, adds extras for its variant, and passes it to
 * a one-time or repeating scheduler; the static overloads take the context and AlarmManager from
 * the caller instead. Removal cancels both the shown notification and the pending alarm for the
 * same ids.
 */
package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

public class AVNotificationsManager
{
    /**
     * Only Create() sets this. It is true below API 33; otherwise it reflects whether
     * POST_NOTIFICATIONS was granted at that moment, so later grants or revocations are not seen
     * until Create() runs again.
     */
    public static boolean notificationPermission;

    /**
     * Application context of the Unity activity; it stays null until Create() runs, as do the
     * other instance fields.
     */
    private Context unityContext;
    private Activity unityActivity;
    private AlarmManager alarmManager;

    private NotificationManagerCompat notificationManagerCompat;

    // Create the alarm intent for the alarm receiver to pick up
    private Intent CreateBasicAlarmIntent(int type, String channelId, int notifId, String title, String content)
    {
        // Instance overload that uses unityContext. The Schedule methods below pass "Type" as 0
        // for basic, 1 for image, 2 for countdown, 3 for static progress and 4 for dynamic
        // progress.
        return CreateBasicAlarmIntent(unityContext, type, channelId, notifId, title, content);
    }

    private static Intent CreateBasicAlarmIntent(Context context, int type, String channelId, int notifId, String title, String content)
    {
       // Callers that give no category get -1 in the "Category" extra.
       return CreateBasicAlarmIntent(context, type, channelId, notifId, title, content, -1);
    }
    private static Intent CreateBasicAlarmIntent(Context context, int type, String channelId, int notifId, String title, String content, int category)
    {
        // The Intent names the receiver class explicitly, and each field is stored under a fixed
        // string key, so renaming a key here changes what any reader of this Intent finds.
        return new Intent(context, AVNotificationsAlarmReceiver.class)
                .putExtra("Type", type)
                .putExtra("ChannelId", channelId)
                .putExtra("NotifId", notifId)
                .putExtra("Title", title)
                .putExtra("Content", content)
                .putExtra("Category", category);
    }

    public static void Log(boolean error, String msg)
    {
        if(error)
            android.util.Log.e("AVNotifications/Native", msg);
        else
            android.util.Log.i("AVNotifications/Native", msg);
    }

    /**
     * Cancels the pending alarm whose request code is notifId. PendingIntent matching ignores
     * extras, so an Intent carrying only the receiver component matches one that was built with
     * the full set of extras.
     */
    private void RemoveStagedNotification(int notifId, Intent intent)
    {
        try{
            PendingIntent pendingIntent = PendingIntent.getBroadcast(unityContext, notifId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e)
        {

        }


    }

    public static void ScheduleBasicNotification(Context context, AlarmManager alarmManager, String channelId, int notifId, String title, String content, long delaySeconds)
    {
        Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");

        Intent intent = CreateBasicAlarmIntent(context, 0, channelId, notifId, title, content);
        // Static path, so it needs no Create()d instance; the caller supplies the context and
        // AlarmManager.
        ScheduleOneTimeNotification(context, alarmManager, intent, notifId, delaySeconds);

    }

    public static void ScheduleDynamicProgressNotification(Context context, AlarmManager alarmManager, String channelId, int notifId, String title, String content, long delaySeconds, long progressStart, long progressEnd, boolean removeAtCompletion, String contentAtCompletion)
    {
        // Type 4 with the progress window stored as absolute epoch-millisecond ProgressStart and
        // ProgressEnd extras.
        Intent intent = CreateBasicAlarmIntent(context, 4, channelId, notifId, title, content)
                .putExtra("ProgressStart", progressStart)
                .putExtra("ProgressEnd", progressEnd)
                .putExtra("RemoveAtCompletion", removeAtCompletion)
                .putExtra("ContentAtCompletion", contentAtCompletion);

        // Request code notifId plus FLAG_UPDATE_CURRENT means rescheduling an id reuses the same
        // PendingIntent and replaces its extras, and AlarmManager then replaces the earlier alarm
        // for it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean useClock = false;

        // useClock is set when progressStart lies more than 100 ms in the past and the delay is at
        // least 10 s. For example, progressStart = now − 5000 with delaySeconds = 30 gives true,
        // and the alarm then uses RTC, which does not wake the device, instead of RTC_WAKEUP.
        if (progressStart < System.currentTimeMillis() - 100 && delaySeconds >= 10) {
            useClock = true;
        }

        if (useClock) {
            // Below API 31 setExact is always used; from API 31 it is used only when
            // canScheduleExactAlarms() is true, and otherwise set() lets the system defer
            // delivery.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC,
                        System.currentTimeMillis() + (delaySeconds * 1000),
                        pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC,
                        System.currentTimeMillis() + (delaySeconds * 1000),
                        pendingIntent);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + (delaySeconds * 1000),
                        pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + (delaySeconds * 1000),
                        pendingIntent);
            }
        }
    }

    private static void ScheduleOneTimeNotification(Context context, AlarmManager alarmManager, Intent intent, int notifId, long delaySeconds)
    {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Trigger time is wall-clock epoch milliseconds, so delaySeconds = 60 gives now + 60000. A
        // delay of zero or less puts the trigger at or before now, which AlarmManager delivers
        // right away.
        long triggerTime = System.currentTimeMillis() + (delaySeconds*1000);
        // java.time needs API 26, so the readable trigger-time log is skipped on older devices;
        // scheduling below does not depend on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime ldt = Instant.ofEpochMilli(triggerTime)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            Log(false, "Setting notification [" + notifId + "] to trigger at [" + ldt.toString() + "]");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent);
        }
    }

    private void ScheduleOneTimeNotification(Intent intent, int notifId, long delaySeconds)
    {
        ScheduleOneTimeNotification(unityContext, alarmManager, intent, notifId, delaySeconds);
    }

    /**
     * Repeating counterpart of ScheduleOneTimeNotification, using the same PendingIntent keying by
     * notifId.
     */
    private void ScheduleRepeatingNotification(Intent intent, int notifId, long delaySeconds, long repeatSeconds) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(unityContext, notifId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // For example, repeatSeconds = 3600 gives repeatMillis = 3600000, and the log line reports
        // 60 minutes.
        long repeatMillis = repeatSeconds * 1000;

        long triggerTime = System.currentTimeMillis() + (delaySeconds*1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime ldt = Instant.ofEpochMilli(triggerTime)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            Log(false, "Setting Repeating notification [" + notifId + "] to trigger at [" + ldt.toString() + "] and repeat every [" + Math.round((repeatMillis / 1000.0 / 60.0)) + "] minutes");
        }

        // Where exact alarms are not allowed, setInexactRepeating lets the system shift each
        // firing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    repeatMillis,
                    pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    repeatMillis,
                    pendingIntent);
        }

    }

    /**
     * Must be called before any instance method. It reads Unity's current activity, so it has to
     * run while that activity exists.
     */
    public void Create()
    {
        Log(false, "Create()");

        unityActivity = UnityPlayer.currentActivity;
        unityContext = unityActivity.getApplicationContext();

        // Get the AlarmManager service
        alarmManager = (AlarmManager) unityContext.getSystemService(Context.ALARM_SERVICE);

        notificationManagerCompat = NotificationManagerCompat.from(unityContext);

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission = ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        }
        else
        {
            notificationPermission = true;
        }
    }

    /**
     * Below API 26 nothing is created. Every channel made here has IMPORTANCE_HIGH and public
     * lock-screen visibility.
     */
    public void CreateNotificationChannel(String channelId, String channelName, String channelDescription)
    {
        Log(false, "Creating Notification channel with id [" + channelId + "]");

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManagerCompat.createNotificationChannel(channel);
        }
    }

    /**
     * All channels are built first and then registered in one call, so an empty array registers an
     * empty list. Below API 26 the array is ignored.
     */
    public void CreateNotificationChannels(AVNotificationChannel[] channels)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel[] newChannels = new NotificationChannel[channels.length];
            for (int i = 0; i < channels.length; i++) {
                Log(false, "Creating Notification channel with id [" + channels[i].channelId + "]");
                newChannels[i] = new NotificationChannel(channels[i].channelId, channels[i].channelName, NotificationManager.IMPORTANCE_HIGH);
                newChannels[i].setDescription(channels[i].channelDescription);
                newChannels[i].setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManagerCompat.createNotificationChannels(Arrays.asList(newChannels));
        }
    }

    /**
     * Returns the NotifId extra from the activity's launch Intent, or −1 when there is no Intent,
     * no extras or no such key.
     */
    public int FromNotification()
    {
        Intent launchIntent = unityActivity.getIntent();
        if(launchIntent != null)
        {
            Bundle intentBundle = launchIntent.getExtras();
            if(intentBundle != null && intentBundle.containsKey("NotifId"))
            {
                int notificationId = intentBundle.getInt("NotifId");
                // The extra is removed after it is read, so a second call on the same launch
                // Intent returns −1 instead of reporting the same notification again.
                unityActivity.getIntent().removeExtra("NotifId");

                return notificationId;
            }
        }
        return -1;
    }

    /**
     * Cancels every shown notification, but only the alarms with request codes 0 to 99; alarms
     * scheduled under other ids are left in place.
     */
    public void RemoveAllNotifications()
    {
        notificationManagerCompat.cancelAll();

        // Also remove staged notifications
        Intent intent = new Intent(unityContext, AVNotificationsAlarmReceiver.class);
        for (int i = 0; i < 100; i++) {
            RemoveStagedNotification(i, intent);
        }
    }

    /**
     * Cancels both the shown notification and the alarm with the same id. The Intent built from
     * the activity names the same receiver component, and that component is what alarm matching
     * compares.
     */
    public void RemoveNotification(int notifId)
    {
        notificationManagerCompat.cancel(notifId);

        // Also remove staged notification

        Intent intent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);
        RemoveStagedNotification(notifId, intent);
    }

    /**
     * One Intent serves every id because only the request code differs between alarms; an empty
     * array does nothing.
     */
    public void RemoveNotifications(int[] notifIds)
    {
        Intent intent = new Intent(unityActivity, AVNotificationsAlarmReceiver.class);
        for (int notifId : notifIds) {
            notificationManagerCompat.cancel(notifId);
            // Also remove staged notification
            RemoveStagedNotification(notifId, intent);
        }
    }

    public void ScheduleBasicNotification(String channelId, int notifId, String title, String content, long delaySeconds)
    {
        Log(false, "Scheduling basic notification with id [" + channelId + "] and title [" + title + "]");

        Intent intent = CreateBasicAlarmIntent(0, channelId, notifId, title, content);
        // Same flow as the static overload, but it uses the fields that Create() set.
        ScheduleOneTimeNotification(intent, notifId, delaySeconds);
    }

    public void ScheduleBasicNotificationRepeating(String channelId, int notifId, String title, String content, long delaySeconds, long repeatSeconds)
    {
        Log(false, "Scheduling repeating basic notification with id [" + channelId + "] and title [" + title + "]");

        Intent intent = CreateBasicAlarmIntent(0, channelId, notifId, title, content);
        // Type 0 content that fires first after delaySeconds and then every repeatSeconds.
        ScheduleRepeatingNotification(intent, notifId, delaySeconds, repeatSeconds);
    }

    public void ScheduleCountdownNotification(String channelId, int notifId, String title, String content, long delaySeconds, long countdownSeconds, boolean removeAtCompletion, String contentAtCompletion)
    {
        Log(false, "Scheduling countdown notification with id [" + channelId + "] and title [" + title + "]");

        // Type 2 with countdownSeconds stored as the "Countdown" extra next to the completion
        // settings; the alarm fires after delaySeconds.
        Intent intent = CreateBasicAlarmIntent(2, channelId, notifId, title, content)
                .putExtra("Countdown", countdownSeconds)
                .putExtra("RemoveAtCompletion", removeAtCompletion)
                .putExtra("ContentAtCompletion", contentAtCompletion);
        ScheduleOneTimeNotification(intent, notifId, delaySeconds);
    }

    /**
     * Converts a relative duration into an absolute window. For example, delaySeconds = 5 and
     * durationSeconds = 2.5 give progressStart = now + 5000 and progressEnd = progressStart +
     * 2500. Because progressStart lies in the future here, useClock stays false and the alarm
     * wakes the device.
     */
    public void ScheduleDynamicProgressNotification(String channelId, int notifId, String title, String content, long delaySeconds, double durationSeconds, boolean removeAtCompletion, String contentAtCompletion)
    {
        Log(false, "Scheduling dynamic progress notification with id [" + notifId + "] and title [" + title + "]");

        long millisDelay = delaySeconds * 1000;

        long progressStart = System.currentTimeMillis() + millisDelay;
        // The cast drops any fraction of a millisecond, so durationSeconds = 0.0005 adds 0 ms.
        long progressEnd = progressStart + (long)(1000 * durationSeconds);

        ScheduleDynamicProgressNotification(channelId, notifId, title, content, delaySeconds, progressStart, progressEnd, removeAtCompletion, contentAtCompletion);
    }

    public void ScheduleDynamicProgressNotification(String channelId, int notifId, String title, String content, long delaySeconds, long progressStart, long progressEnd, boolean removeAtCompletion, String contentAtCompletion)
    {
        ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId, notifId, title, content, delaySeconds, progressStart, progressEnd, removeAtCompletion, contentAtCompletion);
    }

    public void ScheduleImageNotification(String channelId, int notifId, String title, String content, long delaySeconds, String image)
    {
        Log(false, "Scheduling image notification with id [" + channelId + "] and title [" + title + "]");

        // Type 1; the image string is stored as given under "Image".
        Intent intent = CreateBasicAlarmIntent(1, channelId, notifId, title, content)
                .putExtra("Image", image);
        ScheduleOneTimeNotification(intent, notifId, delaySeconds);
    }

    public void ScheduleImageNotificationRepeating(String channelId, int notifId, String title, String content, long delaySeconds, long repeatSeconds, String image)
    {
        Log(false, "Scheduling repeating image notification with id [" + channelId + "] and title [" + title + "]");

        Intent intent = CreateBasicAlarmIntent(1, channelId, notifId, title, content)
                .putExtra("Image", image);
        // Same type 1 Intent as the one-time image variant, passed to the repeating scheduler.
        ScheduleRepeatingNotification(intent, notifId, delaySeconds, repeatSeconds);
    }

    public void ScheduleStaticProgressNotification(String channelId, int notifId, String title, String content, long delaySeconds, float progress)
    {
        Log(false, "Scheduling static progress notification with id [" + channelId + "] and title [" + title + "]");

        // Type 3 with the float progress stored under "Progress"; its range is not checked here.
        Intent intent = CreateBasicAlarmIntent(3, channelId, notifId, title, content)
                .putExtra("Progress", progress);
        ScheduleOneTimeNotification(intent, notifId, delaySeconds);
    }
}
