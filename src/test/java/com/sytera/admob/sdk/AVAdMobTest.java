/*
 * Robolectric tests that drive AVAdMobManager and AVAdMobBanner against a freshly built activity.
 * Every banner and manager callback is recorded as a short string in one shared list, so the
 * assertions compare the order and text of events. setUp resets the process-wide MobileAds request
 * configuration and runs a consent Create before each test. The helpers read banners back out of
 * the activity's content frame and search Robolectric's captured log for the tag AVUtils writes
 * under. shownBanner is the usual way to get a visible banner: Create, Show, then idle the main
 * looper.
 */
package com.sytera.admob.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.sytera.admob.sdk.callbacks.AVContentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AVAdMobTest
{
    /**
     * Synchronized because callbacks arrive on other threads: the initialise test checks this, and
     * the failed-load retry fires from a timer while the test thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private AVAdMobManager manager;
    private AVAdMobBanner banner;

    /**
     * Maps each banner event to one string. The paid entry keeps the micros, currency, adapter and
     * unit id but drops the precision.
     */
    private final AVContentCallback bannerCallback = new AVContentCallback()
    {
        @Override public void OnAdClosed() { events.add("Closed"); }
        @Override public void OnAdFailedToLoad(int code, String message) { events.add("Failed " + code + " " + message); }
        @Override public void OnAdImpression() { events.add("Impression"); }
        @Override public void OnAdLoaded() { events.add("Loaded"); }
        @Override public void OnAdOpened() { events.add("Opened"); }
        @Override public void OnPaidImpression(int precision, long micros, String currency, String adapter, String adUnitId)
        {
            events.add("Paid " + micros + " " + currency + " " + adapter + " " + adUnitId);
        }
    };

    /**
     * An empty extras receiver, used only as a second key for SetAdapterExtras so its bundle can
     * be told apart from AdMob's own.
     */
    public static class OtherAdapter implements MediationExtrasReceiver {}

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new AVAdMobManager(activity, () -> events.add("Initialised"), false);
        banner = new AVAdMobBanner(activity, bannerCallback);
        // MobileAds holds its request configuration statically across tests, so it is cleared here
        // to keep one test's SetRequestConfig from leaking into the next.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // The consent manager is created and discarded; only its Create call, with the same app id
        // the consent tests use, is needed.
        new AVConsentManager(activity, new AVConsentCallback()
        {
            @Override public void OnConsentFormLoaded(int status) {}
            @Override public void OnConsentInfoUpdated(boolean privacyOptionsRequired) {}
            @Override public void OnConsentFormClosed() {}
        }, false).Create(false, "ca-app-pub-0~1");
    }

    /**
     * Scans only the direct children of the content frame, where the tests find each banner's
     * AdView. It returns an empty list when no banner is attached.
     */
    private List<AdView> adViewsInContent()
    {
        List<AdView> views = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof AdView) views.add((AdView) content.getChildAt(i));
        return views;
    }

    /**
     * Uses the unit id "unit", which comes back as the adUnitId in the paid-impression event.
     * Calling it twice runs Create and Show again on the same banner.
     */
    private AdView shownBanner()
    {
        banner.Create("unit");
        banner.Show();
        shadowOf(getMainLooper()).idle();
        return adViewsInContent().get(0);
    }

    /**
     * Substring match over every message logged under "AVAdMob.Native", the tag AVUtils uses.
     */
    private boolean logged(String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVAdMob.Native"))
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void initialiseCallsBackFromAnotherThreadAndRefusesANullActivity() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand back the thread it ran on.
        Thread[] callbackThread = new Thread[1];
        new AVAdMobManager(activity, () -> { callbackThread[0] = Thread.currentThread(); done.countDown(); }, false).Initialise();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), callbackThread[0]);
        assertTrue(logged("ADAPTER: " + AdMobAdapter.class.getName() + " -- Latency: 0 -- STATUS: READY"));

        new AVAdMobManager(null, () -> events.add("Initialised"), false).Initialise();
        // Gives any stray callback from the null-activity manager 200 ms to arrive before the list
        // is checked for emptiness.
        Thread.sleep(200);
        assertTrue(events.isEmpty());
        assertTrue(logged("Cannot initialise when the activity is null!"));
    }

    @Test
    public void requestConfigSetsTheTagForTheRegionAndTheRatingBand()
    {
        // With the EEA flag set and age 10, the tag for under the age of consent is TRUE,
        // child-directed treatment is left unspecified, and the rating is "PG".
        manager.SetRequestConfig(true, 10, new String[] { "device" });
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, config.getTagForUnderAgeOfConsent());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, config.getTagForChildDirectedTreatment());
        assertEquals("PG", config.getMaxAdContentRating());
        assertTrue(logged("AV_ADVERT -AdMobConsent=true"));

        manager.SetRequestConfig(false, 13, null);
        config = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, config.getTagForChildDirectedTreatment());
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, config.getTagForUnderAgeOfConsent());
        // The null device list in this call leaves the earlier "device" id in place, and the
        // under-age-of-consent tag also carries over from the previous call.
        assertEquals(Collections.singletonList("device"), config.getTestDeviceIds());

        // Checks both sides of each boundary: 6 gives G, 7 to 11 give PG, 12 to 15 give T, and 16
        // gives MA. For example, 11 gives "PG" and 12 gives "T".
        int[] ages = { 6, 7, 11, 12, 15, 16 };
        String[] ratings = { "G", "PG", "PG", "T", "T", "MA" };
        for (int i = 0; i < ages.length; i++)
        {
            manager.SetRequestConfig(false, ages[i], null);
            assertEquals("age " + ages[i], ratings[i], MobileAds.getRequestConfiguration().getMaxAdContentRating());
        }
    }

    @Test
    public void volumeAtOrBelowZeroMutes()
    {
        // A volume of 0 mutes the app. 0.5 unmutes it and sets the volume to exactly 0.5.
        // SetMuted(true) then mutes it again without touching the volume.
        manager.SetVolume(0f);
        assertTrue(MobileAds.isAppMuted());
        manager.SetVolume(0.5f);
        assertFalse(MobileAds.isAppMuted());
        assertEquals(0.5f, MobileAds.getAppVolume(), 0f);
        manager.SetMuted(true);
        assertTrue(MobileAds.isAppMuted());
    }

    @Test
    public void everyRequestCarriesAdMobExtrasAndTheRegisteredAdapterExtras()
    {
        Bundle extras = new Bundle();
        extras.putString("key", "value");
        manager.SetAdapterExtras(OtherAdapter.class, extras);
        AdRequest request = manager.GetAdRequest().build();
        // Every built request carries an AdMob extras bundle with "adw" set to "true", alongside
        // any extras registered for other adapters.
        assertEquals("true", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("adw"));
        assertEquals("value", request.getNetworkExtrasBundle(OtherAdapter.class).getString("key"));
    }

    @Test
    public void underageIsBelowThirteenAndCountsBeforeAnyConfig()
    {
        // Underage reads true before any SetRequestConfig call. After that it is age below 13 (13
        // gives false, 12 gives true), and the EEA answer follows the first argument.
        assertTrue(AVAdMobManager.IsUserUnderage());
        manager.SetRequestConfig(true, 13, null);
        assertTrue(AVAdMobManager.IsInEEA());
        assertFalse(AVAdMobManager.IsUserUnderage());
        manager.SetRequestConfig(false, 12, null);
        assertFalse(AVAdMobManager.IsInEEA());
        assertTrue(AVAdMobManager.IsUserUnderage());
    }

    @Test
    public void createAddsAndLoadsTheBannerAndShowReportsItsEvents()
    {
        // Both sizes are 0 before Create.
        assertEquals(0, banner.GetHeightInPixels());
        assertEquals(0, banner.GetWidthInPixels());
        AdView view = shownBanner();
        assertEquals(1, adViewsInContent().size());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Loaded", events.get(0));
        assertEquals("Impression", events.get(1));
        // The shown banner reports Loaded, then Impression, then a paid impression of 1000 USD
        // micros for the AdMob adapter and the unit id "unit".
        assertEquals("Paid 1000 USD " + AdMobAdapter.class.getName() + " unit", events.get(2));
        assertEquals(50, banner.GetHeightInPixels());
        assertEquals(320, banner.GetWidthInPixels());

        // A click produces Opened and then Closed, appended as the fourth and fifth events.
        view.performClick();
        assertEquals(List.of("Opened", "Closed"), events.subList(3, 5));
    }

    @Test
    public void aFailedLoadRecreatesTheBannerOnceAfterTenSeconds() throws Exception
    {
        long start = System.currentTimeMillis();
        // An empty unit id makes the load fail. Loading the view again with the manager's request
        // gives error code 1, as the first event shows.
        banner.Create("");
        AdView failed = adViewsInContent().get(0);
        failed.loadAd(manager.GetAdRequest().build());
        assertEquals("Failed 1 Invalid request: no ad unit id.", events.get(0));
        assertEquals(2, events.size());

        // Polls for up to 15 s, idling the main looper each 100 ms, until a third event arrives.
        // The 9900 ms check allows one polling step below the ten-second delay in the test's name.
        while (events.size() < 3 && System.currentTimeMillis() - start < 15000)
        {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(System.currentTimeMillis() - start >= 9900);
        // Waits another 500 ms so that a second recreation would be seen. The count stays at 3,
        // with one AdView that differs from the failed one.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, events.size());
        assertEquals(1, adViewsInContent().size());
        assertNotSame(failed, adViewsInContent().get(0));

        // After Destroy, waiting past another 10 s brings no new event and leaves no view, so a
        // destroyed banner is not recreated.
        banner.Destroy();
        Thread.sleep(10500);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, events.size());
        assertTrue(adViewsInContent().isEmpty());
    }

    @Test
    public void setDataSizesTheBannerByOrientationAndWidth()
    {
        // Landscape at a width of 640 gives a 640 by 32 banner. Portrait at FullWidth gives 320 by
        // 50, the same size as the default shown banner.
        banner.SetData("unit", AVAdMobBanner.OrientationLandscape, 640);
        shownBanner();
        assertEquals(640, banner.GetWidthInPixels());
        assertEquals(32, banner.GetHeightInPixels());

        banner.SetData("unit", AVAdMobBanner.OrientationPortrait, AVAdMobBanner.FullWidth);
        shownBanner();
        assertEquals(320, banner.GetWidthInPixels());
        assertEquals(50, banner.GetHeightInPixels());
    }

    @Test
    public void positionCodesAndOffsetsBecomeGravityAndMargins() throws Exception
    {
        AdView view = shownBanner();
        banner.SetPosition(AVAdMobBanner.PositionBottomRight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);

        // An explicit offset switches the gravity to top-left and uses the two values as the left
        // and top margins.
        banner.SetPosition(30, 40);
        params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Calls SetPosition from a plain thread. Any uncaught exception is recorded as an event,
        // so the check below fails if the call throws off the main thread. The new gravity applies
        // once the main looper has idled.
        Thread caller = new Thread(() -> banner.SetPosition(AVAdMobBanner.PositionTop));
        caller.setUncaughtExceptionHandler((thread, error) -> events.add(error.toString()));
        caller.start();
        caller.join();
        shadowOf(getMainLooper()).idle();
        assertFalse(String.valueOf(events), events.stream().anyMatch(event -> event.contains("Exception")));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);

        // Code 7 is rejected with IllegalArgumentException while the banner is shown. While hidden
        // it is accepted, and the rejection comes when ReShowBanner applies it.
        assertThrows(IllegalArgumentException.class, () -> banner.SetPosition(7));
        banner.Hide();
        banner.SetPosition(7);
        assertThrows(IllegalArgumentException.class, () -> banner.ReShowBanner());
    }

    @Test
    public void hideShowAndReShowToggleTheBanner()
    {
        // Showing before Create only logs a message.
        banner.Show();
        assertTrue(logged("Tried to show the banner, but the banner does not exist!"));
        AdView view = shownBanner();
        banner.Hide();
        assertEquals(View.GONE, view.getVisibility());
        // Clearing the list makes the impression fired by the reshow the first event.
        events.clear();
        banner.ReShowBanner();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Impression", events.get(0));
    }

    @Test
    public void destroyRemovesTheBanner()
    {
        shownBanner();
        banner.Destroy();
        assertTrue(adViewsInContent().isEmpty());
    }
}
