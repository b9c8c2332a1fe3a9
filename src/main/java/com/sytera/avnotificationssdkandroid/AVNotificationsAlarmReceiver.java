/*
 * Turns broadcast intents, mostly fired by alarms that AVNotificationsManager schedules, into
 * posted or removed notifications. onReceive stores the delivered context, checks the posting
 * permission, reads the integer "Type" extra and sends the intent to one handler. Each handler
 * reads its extras through SafeExtra, logs and stops if a required one is absent, builds through
 * GetBasicNotificationData and posts under the "NotifId" value. Dynamic progress re-arms itself
 * through AVNotificationsManager until it reaches 100%. Countdown can schedule a type 5 removal
 * alarm back to this receiver, or a follow-up basic notification.
 */
package com.sytera.avnotificationssdkandroid;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Every helper reads unityContext and notificationManagerCompat, and onReceive sets both before
 * dispatching. The public Show methods therefore depend on onReceive having run first on the same
 * instance.
 */
public class AVNotificationsAlarmReceiver extends BroadcastReceiver {

    /**
     * Reassigned from the delivered context on every broadcast; it is null until the first
     * onReceive.
     */
    private Context unityContext;

    // ---------------------------------------
    // Global Variables
    // ---------------------------------------

    private NotificationManagerCompat notificationManagerCompat = null;

    // ---------------------------------------
    // Functions
    // ---------------------------------------

    private Notification.Builder GetBasicNotificationData(int notificationId, String channelId, String title, String content)
    {
        // Builds only the parts common to every notification type; callers add the style and any
        // type-specific fields afterwards.
        Notification.Builder builder;

        // From API 26 the channel id decides importance and sound, so it must name a channel that
        // already exists; older versions have no channels and ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(unityContext, channelId);
        }
        else
        {
            builder = new Notification.Builder(unityContext);
        }

        // PRIORITY_MAX only matters below API 26, where priority still controls heads-up display.
        // AutoCancel dismisses the notification when it is tapped.
        builder.setContentTitle(title)
                .setContentText(content)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true);

        // Public visibility shows title and content in full on a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Tapping the notification opens the app's launch activity.
        final String packageName = unityContext.getPackageName();
        final Intent launchIntent = unityContext.getPackageManager().getLaunchIntentForPackage(packageName);
        // The id travels with the launch intent so the opened activity can tell which notification
        // was tapped.
        launchIntent.putExtra("NotifId", notificationId);
        // SINGLE_TOP with CLEAR_TOP reuses an activity already running instead of stacking a new
        // copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the notification id as request code keeps one PendingIntent per notification.
        // CANCEL_CURRENT replaces an earlier one with the same id, so the new extras apply.
        // Android 12 and later require an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(unityContext, notificationId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        // Icon. This is mandatory
        Object smallIcon = GetIcon("notification_icon_small");
        // A non-null result is always an Icon built from the named resource, looked up in mipmap
        // and then drawable.
        if (smallIcon != null)
        {
            builder.setSmallIcon((Icon)smallIcon);
        }
        else
        {
            // Reached when no resource of that name exists, so the application's own icon is used
            // instead.
            int resourceId = GetResourceId("notification_icon_small");
            if (resourceId == 0)
            {
                resourceId = unityContext.getApplicationInfo().icon;
            }

            builder.setSmallIcon(resourceId);
        }

        // The large icon is optional; when the named resource is missing, none is set.
        Object largeIcon = GetIcon("notification_icon_large");
        if (largeIcon != null)
        {
            if (largeIcon instanceof Icon)
            {
                builder.setLargeIcon((Icon)largeIcon);
            }
            else
            {
                builder.setLargeIcon((Bitmap)largeIcon);
            }
        }

        return builder;
    }

    /**
     * A category of -1 means "no category"; any other value is mapped through GetCategoryFromId.
     */
    private Notification.Builder GetBasicNotificationData(int notificationId, String channelId, String title, String content, int category)
    {
        Notification.Builder builder = null;

        if (category != -1)
        {
            builder = GetBasicNotificationData(notificationId, channelId, title, content).setCategory(GetCategoryFromId(category));
        }
        else
        {
            builder = GetBasicNotificationData(notificationId, channelId, title, content);
        }

        return builder;
    }

    /**
     * Maps the numeric category sent in the intent to a platform category string. Any id without a
     * case below, such as 20 or -5, yields CATEGORY_REMINDER.
     */
    private String GetCategoryFromId(int id)
    {
        switch (id)
        {
            case 0:
                return Notification.CATEGORY_ALARM;
            case 1:
                return Notification.CATEGORY_CALL;
            case 2:
                return Notification.CATEGORY_EMAIL;
            case 3:
                return Notification.CATEGORY_ERROR;
            case 4:
                return Notification.CATEGORY_EVENT;
            case 5:
                return Notification.CATEGORY_LOCATION_SHARING;
            case 6:
                return Notification.CATEGORY_MESSAGE;
            case 7:
                return Notification.CATEGORY_MISSED_CALL;
            case 8:
                return Notification.CATEGORY_NAVIGATION;
            case 9:
                return Notification.CATEGORY_PROGRESS;
            case 10:
                return Notification.CATEGORY_PROMO;
            case 11:
                return Notification.CATEGORY_RECOMMENDATION;
            case 13:
                return Notification.CATEGORY_SERVICE;
            case 14:
                return Notification.CATEGORY_SOCIAL;
            case 15:
                return Notification.CATEGORY_STATUS;
            case 16:
                return Notification.CATEGORY_STOPWATCH;
            case 17:
                return Notification.CATEGORY_SYSTEM;
            case 18:
                return Notification.CATEGORY_TRANSPORT;
            case 19:
                return Notification.CATEGORY_WORKOUT;
            default:
                return Notification.CATEGORY_REMINDER;
        }
    }

    /**
     * Returns null when the resource does not exist; otherwise an Icon pointing at the resource
     * id. The return type is Object so callers test with instanceof.
     */
    private Object GetIcon(String resourceName)
    {
        int id = GetResourceId(resourceName);
        if (id == 0)
        {
            return null;
        }

        return Icon.createWithResource(unityContext, id);
    }

    /**
     * getIdentifier returns 0 for an unknown name, so 0 is the "not found" value for every caller.
     * For example, a name present only under drawable fails the mipmap lookup and is found by the
     * second call.
     */
    private int GetResourceId(String resourceName)
    {
        if (resourceName == null)
        {
            return 0;
        }

        int id = 0;
        try
        {
            Resources res = unityContext.getResources();
            if (res == null)
            {
                return 0;
            }

            id = res.getIdentifier(resourceName, "mipmap", unityContext.getPackageName());
            if (id == 0)
            {
                id = res.getIdentifier(resourceName, "drawable", unityContext.getPackageName());
            }
        }
        catch (Resources.NotFoundException e)
        {
            id = 0;
        }

        return id;
    }

    /**
     * Handles type 5, which ShowCountdownNotification schedules below API 26. The id must equal
     * the one passed to notify, or nothing is removed.
     */
    private void RemoveExistingNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: RemoveExistingNotification");

        // A missing "NotifId" makes this a silent no-op.
        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        if (notificationId.hasValue)
        {
            // Cancelling a notification only works if the id matches.
            notificationManagerCompat.cancel(notificationId.value);
        }
    }

    /**
     * All five extras must be present, including Category; a caller wanting no category sends -1
     * rather than leaving it out.
     */
    private void ShowBasicNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowBasicNotification");

        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");

        if (SafeExtra.IsEmpty(notificationId, channelId, title, content, category))
        {
            AVNotificationsManager.Log(true, "Could not show Basic Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(notificationId.value, channelId.value, title.value, content.value, category.value);
        // BigTextStyle lets the expanded notification show the whole content instead of a single
        // truncated line.
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        notificationManagerCompat.notify(notificationId.value, builder.build());
    }

    private void ShowImageNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowImageNotification");

        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");
        SafeExtra<String> image = new SafeExtra<>(intent, "Image");

        // Image is required here, like the common extras.
        if (SafeExtra.IsEmpty(notificationId, channelId, title, content, category, image))
        {
            AVNotificationsManager.Log(true, "Could not show Image Notification as one or more of the intent extras was invalid!");
            return;
        }

        // hasValue is true whenever the key exists, even when its stored value is null, so null
        // needs its own check.
        if (image.value == null)
        {
            AVNotificationsManager.Log(true, "Cannot create Image notification when Image name is null!");
            return;
        }

        // Image is a resource name, resolved the same way as the icons: mipmap first, then
        // drawable.
        Object imageObject = GetIcon(image.value);
        if (imageObject == null)
        {
            AVNotificationsManager.Log(true, "Cannot create Image notification because the intended Image resource cannot be found!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(notificationId.value, channelId.value, title.value, content.value, category.value);

        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        // GetIcon only ever yields an Icon or null, and null has already returned above.
        if (imageObject instanceof Icon)
        {
            final Icon icon = (Icon)imageObject;
            // BigPictureStyle only accepts an Icon from Android 12 on. Older versions need the
            // resource loaded as a Bitmap; a drawable that is not a bitmap, such as a vector or an
            // adaptive icon, is drawn into one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                style.bigPicture(icon);
            }
            else
            {
                // The drawable's own bitmap is reused when it has one.
                Drawable drawable = icon.loadDrawable(unityContext);
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable)
                {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
                else
                {
                    // Sizes are clamped to at least 1 because a drawable with no intrinsic size
                    // reports -1, which createBitmap rejects.
                    bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
                style.bigPicture(bitmap);
            }
        }
        else
        {
            style.bigPicture((Bitmap)imageObject);
        }
        // Passing null hides the large icon while the notification is expanded, so it does not
        // repeat beside the picture. The cast picks the Bitmap overload.
        style.bigLargeIcon((Bitmap)null);

        builder.setStyle(style);

        notificationManagerCompat.notify(notificationId.value, builder.build());
    }

    /**
     * Shows a chronometer counting down to now plus "Countdown" seconds. "ContentAtCompletion" and
     * "RemoveAtCompletion" are optional and not part of the required check.
     */
    public void ShowCountdownNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowCountdownNotification");

        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");
        SafeExtra<Long> countdownInSeconds = new SafeExtra<>(intent, "Countdown");
        SafeExtra<String> contentAtCompletion = new SafeExtra<>(intent, "ContentAtCompletion");
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<>(intent, "RemoveAtCompletion");

        if (SafeExtra.IsEmpty(notificationId, channelId, title, content, category, countdownInSeconds))
        {
            AVNotificationsManager.Log(true, "Could not show Countdown Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(notificationId.value, channelId.value, title.value, content.value, category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        // Together these make the header timer count down towards the time given to setWhen rather
        // than up from it.
        builder.setUsesChronometer(true);
        builder.setChronometerCountDown(true);

        // For example, Countdown = 90 gives 90000 ms, so "when" is set 90 seconds after the
        // current wall-clock time.
        final long timeInMilliseconds = (countdownInSeconds.value * 1000);
        final long completionTime = (System.currentTimeMillis() + timeInMilliseconds);
        builder.setWhen(completionTime);

        final AlarmManager alarmManager = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);
        // Removal takes precedence: when it is requested, ContentAtCompletion is ignored.
        if (removeAtCompletion.hasValue && removeAtCompletion.value == true)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // From API 26 the system dismisses the notification itself after the same 90000 ms
                // in the example above.
                builder.setTimeoutAfter((countdownInSeconds.value * 1000));
            }
            else
            {
                // There is no 'RemoveAtCompletion' Support for API < 26 so just trigger our existing 'RemoveNotification'.
                Intent triggerIntent = new Intent(unityContext, AVNotificationsAlarmReceiver.class)
                    .putExtra("Type", 5) // 5 is RemoveNotification type
                    .putExtra("NotifId", notificationId.value);

                // The type 5 broadcast comes back to this receiver and is handled by
                // RemoveExistingNotification. The notification id serves as request code, so a
                // later countdown with the same id updates this alarm instead of adding one.
                final PendingIntent triggerPendingIntent = PendingIntent.getBroadcast(unityContext, notificationId.value, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP fires at the wall-clock completion time even if the device is asleep.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, completionTime, triggerPendingIntent);
            }
        }
        else if (contentAtCompletion.hasValue && contentAtCompletion.value != null)
        {
            // Replace the content once the countdown completes.
            AVNotificationsManager.ScheduleBasicNotification(unityContext, alarmManager, channelId.value, notificationId.value, title.value, contentAtCompletion.value, countdownInSeconds.value);
        }

        // Posted after any follow-up alarm is set up, under the same id, so a later notify or
        // cancel replaces or removes this one.
        notificationManagerCompat.notify(notificationId.value, builder.build());
    }

    /**
     * Each run recomputes progress from the clock and the fixed start and end times. It then
     * schedules its own next run, so one notification is refreshed repeatedly until the end time.
     */
    public void ShowDynamicProgressNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowDynamicProgressNotification");

        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");
        SafeExtra<Long> progressStartTimeMs = new SafeExtra<>(intent, "ProgressStart");
        SafeExtra<Long> progressEndTimeMs = new SafeExtra<>(intent, "ProgressEnd");
        SafeExtra<String> contentAtCompletion = new SafeExtra<>(intent, "ContentAtCompletion");
        SafeExtra<Boolean> removeAtCompletion = new SafeExtra<>(intent, "RemoveAtCompletion");

        if (SafeExtra.IsEmpty(notificationId, channelId, title, content, category, progressStartTimeMs, progressEndTimeMs))
        {
            AVNotificationsManager.Log(true, "Could not show Dynamic Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(notificationId.value, channelId.value, title.value, content.value, category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        builder.setUsesChronometer(true);
        builder.setChronometerCountDown(true);
        // The countdown chronometer runs towards the end time, which stays the same across every
        // refresh.
        builder.setWhen(progressEndTimeMs.value);

        final long currentTimeMs = System.currentTimeMillis();
        // Float arithmetic keeps the fraction. With start 0, end 60000 and now 15000, progress is
        // 15000 / 60000 * 100 = 25.
        final float totalTimeMs = (progressEndTimeMs.value - progressStartTimeMs.value);
        final float elapsedTimeMs = (currentTimeMs - progressStartTimeMs.value);
        int progress = (int)((elapsedTimeMs / totalTimeMs) * 100.0f);
        // A run before the start time gives a negative value and shows 0; a run after the end
        // shows 100.
        if (progress < 0)
        {
            progress = 0;
        }
        else if (progress > 100)
        {
            progress = 100;
        }

        builder.setSubText(progress + "%");
        builder.setProgress(100, progress, false);

        // Rounds up, so 12500 ms left counts as 13 seconds.
        final long remainingTimeSeconds = (long)Math.ceil((progressEndTimeMs.value - currentTimeMs) / 1000.0);
        // While 10 or more seconds remain, refreshes update silently. In the final stretch each
        // post may alert again.
        final boolean onlyAlertOnce = remainingTimeSeconds >= 10;
        builder.setOnlyAlertOnce(onlyAlertOnce);

        if (progress == 100)
        {
            if (contentAtCompletion.hasValue)
            {
                // Only the expanded text changes; the collapsed line still shows the original
                // content.
                builder.setStyle(new Notification.BigTextStyle().bigText(contentAtCompletion.value));
            }

            if (removeAtCompletion.hasValue && removeAtCompletion.value == true)
            {
                // Returns without notifying or scheduling, which ends the refresh chain.
                notificationManagerCompat.cancel(notificationId.value);
                return;
            }
            else
            {
                // Drops the running timer and shows the end time as the notification's time.
                builder.setUsesChronometer(false);
                builder.setWhen(progressEndTimeMs.value);
            }
        }

        notificationManagerCompat.notify(notificationId.value, builder.build());

        // No further update is scheduled once progress reaches 100%
        if (progress != 100)
        {
            // Runs only while incomplete, so the chain stops after the notification has been
            // posted once at 100%.
            final AlarmManager alarmManager = (AlarmManager)unityContext.getSystemService(Context.ALARM_SERVICE);

            // The maximum time between each update is 10 seconds.
            long delayInSeconds = remainingTimeSeconds;
            // For example, 25 seconds left gives a 10-second delay. With 4 seconds left the delay
            // is 4, so the next run lands on the end time and completes.
            if (remainingTimeSeconds > 10)
            {
                delayInSeconds = 10;
            }

            // The original start and end times are passed on, so each run derives progress from
            // the clock instead of adding to a stored value.
            AVNotificationsManager.ScheduleDynamicProgressNotification(unityContext, alarmManager, channelId.value, notificationId.value, title.value, content.value, delayInSeconds, progressStartTimeMs.value, progressEndTimeMs.value,
                (removeAtCompletion.hasValue) ? removeAtCompletion.value : false,
                (contentAtCompletion.hasValue) ? contentAtCompletion.value : null);
        }
    }

    /**
     * "Progress" is a fraction where 1.0 means complete; the bar is not refreshed or rescheduled.
     */
    public void ShowStaticProgressNotification(Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: ShowStaticProgressNotification");

        SafeExtra<Integer> notificationId = new SafeExtra<>(intent, "NotifId");
        SafeExtra<String> channelId = new SafeExtra<>(intent, "ChannelId");
        SafeExtra<String> title = new SafeExtra<>(intent, "Title");
        SafeExtra<String> content = new SafeExtra<>(intent, "Content");
        SafeExtra<Integer> category = new SafeExtra<>(intent, "Category");
        SafeExtra<Float> progress = new SafeExtra<>(intent, "Progress");

        if (SafeExtra.IsEmpty(notificationId, channelId, title, content, category, progress))
        {
            AVNotificationsManager.Log(true, "Could not show Static Progress Notification as one or more of the intent extras was invalid!");
            return;
        }

        Notification.Builder builder = GetBasicNotificationData(notificationId.value, channelId.value, title.value, content.value, category.value);
        builder.setStyle(new Notification.BigTextStyle().bigText(content.value));

        // The cast truncates, so 0.456 becomes 45. Values below 0 or above 1.0 are clamped to 0
        // and 100.
        int progressToUse = (int)(progress.value * 100.0f);
        if (progressToUse < 0)
        {
            progressToUse = 0;
        }
        else if (progressToUse > 100)
        {
            progressToUse = 100;
        }

        builder.setSubText(progressToUse + "%");
        builder.setProgress(100, progressToUse, false);

        notificationManagerCompat.notify(notificationId.value, builder.build());
    }

    // ---------------------------------------
    // BroadcastReceiver Overrides
    // ---------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive");

        // Must come first, because the permission check and every handler read this field.
        unityContext = context;

        // Check for permission for Android 13 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // On Android 13 and later posting needs the runtime POST_NOTIFICATIONS grant. Without
            // it every type returns here, including type 5 removals, and no dynamic progress
            // refresh is scheduled.
            if (ActivityCompat.checkSelfPermission(unityContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                // The user hasn't allowed permission to post notifications so don't try.
                return;
            }
        }

        // Every scheduled intent must carry "Type"; without it the broadcast is only logged.
        final SafeExtra<Integer> type = new SafeExtra<>(intent, "Type");
        if (type.hasValue == false)
        {
            AVNotificationsManager.Log(true, "Could not read type for notification. Not triggering");
            return;
        }

        AVNotificationsManager.Log(false, "AlarmReceiver: onReceive: type = " + type.value);

        // Created once per receiver instance and reused by every handler afterwards.
        if (notificationManagerCompat == null)
        {
            notificationManagerCompat = NotificationManagerCompat.from(unityContext);
        }

        // These codes must match the "Type" values that the schedulers write, including the 5 used
        // by the countdown removal alarm.
        if (type.value == 0)          // Basic
        {
            ShowBasicNotification(intent);
        }
        else if (type.value == 1)     // Image
        {
            ShowImageNotification(intent);
        }
        else if (type.value == 2)     // Countdown
        {
            ShowCountdownNotification(intent);
        }
        else if (type.value == 3)     // Static Progress
        {
            ShowStaticProgressNotification(intent);
        }
        else if (type.value == 4)     // Dynamic Progress
        {
            ShowDynamicProgressNotification(intent);
        }
        else if (type.value == 5)     // Remove Existing Notification
        {
            RemoveExistingNotification(intent);
        }
        else
        {
            AVNotificationsManager.Log(true, "AlarmReceiver: onReceive: Could not find valid notification function for type " + type.value);
        }
    }

    // ---------------------------------------
    // Internal Classes
    // ---------------------------------------

    static class SafeExtra<T>
    {
        /**
         * True whenever the key is present, even if its stored value is null.
         */
        public final boolean hasValue;
        /**
         * Stays null when the key is absent.
         */
        public T value;

        public SafeExtra(Intent intent, String key)
        {
            // A null intent or a null or empty key counts as absent instead of throwing.
            if (intent == null || key == null || key.isEmpty())
            {
                hasValue = false;
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras == null || extras.containsKey(key) == false)
            {
                hasValue = false;
                return;
            }

            // Because of erasure the cast is not checked here, so the extra's stored type must
            // match T. A mismatch, such as an Integer read as SafeExtra<Long>, raises
            // ClassCastException where value is later used as T.
            value = (T)extras.get(key);
            hasValue = true;
        }

        /**
         * True as soon as any argument lacks its key; values that are present but null still count
         * as present. With no arguments it returns false.
         */
        public static boolean IsEmpty(SafeExtra<?>... objects)
        {
            for (SafeExtra<?> obj : objects)
            {
                if (obj.hasValue == false)
                {
                    return true;
                }
            }

            return false;
        }
    }
}
