// Plays the Unity game's part under Robolectric (the Android host here): it builds the game's
// activity, hands it to the plug-ins as Unity does, implements their callbacks by printing each
// call, and drives the real classes. Start it with the command in README.md.
package com.sytera.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytera.admob.sdk.AVAdMobBanner;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.callbacks.AVContentCallback;
import com.sytera.avnotificationssdkandroid.AVNotificationsManager;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies the Android framework on the plain JVM, so the real plug-in classes run
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * The "[Unity]" prefix keeps the callback lines apart from the plug-ins' own log output in the
     * console.
     */
    private static void print(String line)
    {
        System.out.println("[Unity] " + line);
    }

    @Test
    public void runGame() throws Exception
    {
        // Unity's player activity: the app's launcher, with the notification permission granted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The notifications manager takes no activity argument; the notification tests set this
        // field before constructing it, so it is set here before any plug-in is created.
        UnityPlayer.currentActivity = activity;
        // Registers the activity as the package's MAIN/LAUNCHER entry. The notification tests
        // expect a tapped notification to open this class, so without the entry the tap has no
        // activity to open.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, launcherFilter);
        // The notification tests show that nothing is posted when this permission is denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback()
        {
            @Override public void OnConsentFormLoaded(int consentStatus) { print("OnConsentFormLoaded(" + consentStatus + ")"); }
            @Override public void OnConsentInfoUpdated(boolean privacyOptionsRequired) { print("OnConsentInfoUpdated(" + privacyOptionsRequired + ")"); }
            @Override public void OnConsentFormClosed() { print("OnConsentFormClosed()"); }
        }, false);
        // The consent tests name the value 1 EEA. Debug settings must come before Create, because
        // the tests show settings applied after Create leave that update unchanged.
        consent.SetDebugSettings(1, "EXAMPLE-DEVICE");
        consent.Create(false, "ca-app-pub-0000000000000000~0000000000");
        // In the consent tests, ShowConsentForm ends with OnConsentFormClosed on every path, and
        // CanRequestAds becomes true once consent is obtained.
        consent.ShowConsentForm();
        print("CanRequestAds = " + consent.CanRequestAds());

        // OnInitialised can arrive on a thread other than the main one, so the latch holds the run
        // until it is called. The result of await is not checked, so the run goes on after 10 s
        // either way.
        CountDownLatch initialised = new CountDownLatch(1);
        AVAdMobManager adMob = new AVAdMobManager(activity, () ->
        {
            print("OnInitialised()");
            initialised.countDown();
        }, false);
        adMob.Initialise();
        initialised.await(10, TimeUnit.SECONDS);
        // The arguments are the EEA flag, the user's age and the test device ids. By the tests'
        // age table, 15 gives the maximum content rating "T".
        adMob.SetRequestConfig(true, 15, null);

        AVAdMobBanner banner = new AVAdMobBanner(activity, new AVContentCallback()
        {
            @Override public void OnAdClosed() { print("OnAdClosed()"); }
            @Override public void OnAdFailedToLoad(int code, String message) { print("OnAdFailedToLoad(" + code + ", " + message + ")"); }
            @Override public void OnAdImpression() { print("OnAdImpression()"); }
            @Override public void OnAdLoaded() { print("OnAdLoaded()"); }
            @Override public void OnAdOpened() { print("OnAdOpened()"); }
            @Override public void OnPaidImpression(int precision, long micros, String currency, String adapter, String adUnitId)
            {
                print("OnPaidImpression(" + precision + ", " + micros + ", " + currency + ", " + adapter + ", " + adUnitId + ")");
            }
        });
        banner.Create("example-banner-unit");
        banner.Show();
        // Runs the tasks waiting on the main looper, as the tests do after Show, before the
        // banner's size is read.
        shadowOf(getMainLooper()).idle();
        print("Banner height = " + banner.GetHeightInPixels() + " px, width = " + banner.GetWidthInPixels() + " px");

        AVNotificationsManager notifications = new AVNotificationsManager();
        notifications.Create();
        notifications.CreateNotificationChannel("rewards", "Rewards", "Daily rewards");
        // The arguments are the channel, the notification id, the title, the text and a delay in
        // seconds. The tests show the alarm is set for the current time plus 5000 ms.
        notifications.ScheduleBasicNotification("rewards", 1, "Your reward is ready", "Come back to collect it.", 5);
        // The host's alarm clock: the alarm set for 5 s from now fires, and its broadcast is delivered.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is handled on the main looper, so the notification exists only
        // after this idle.
        shadowOf(getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the title and text from each posted notification's extras, as the notification
        // tests do.
        for (Notification posted : shadowOf(notificationManager).getAllNotifications())
            print("Posted notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
