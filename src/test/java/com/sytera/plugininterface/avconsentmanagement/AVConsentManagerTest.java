/*
 * Robolectric tests for AVConsentManager, each callback recorded as a string in one shared list.
 * Managers come from newManager, and several may exist in one test, all writing to the same list.
 * Debug settings with the EEA value must precede Create for the device to count as in the EEA.
 * logCount counts log lines under "AVConsentManager.Native". store writes consent strings straight
 * into the default shared preferences, where the network-consent checks read them.
 */
package com.sytera.plugininterface.avconsentmanagement;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AVConsentManagerTest
{
    private static final String AppId = "ca-app-pub-0~1";
    /**
     * The debug geography value that places the device in the EEA: with it, Create reports privacy
     * options required and loads a form.
     */
    private static final int EEA = 1;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private AVConsentManager manager;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = newManager();
    }

    private AVConsentManager newManager()
    {
        return new AVConsentManager(activity, new AVConsentCallback()
        {
            @Override public void OnConsentFormLoaded(int status) { events.add("Loaded " + status); }
            @Override public void OnConsentInfoUpdated(boolean privacyOptionsRequired) { events.add("Updated " + privacyOptionsRequired); }
            @Override public void OnConsentFormClosed() { events.add("Closed"); }
        }, true);
    }

    private void store(String key, String value)
    {
        // commit writes synchronously, so the next consent check already sees the value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
    }

    private int logCount(String text)
    {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVConsentManager.Native"))
            if (item.msg.contains(text)) count++;
        return count;
    }

    @Test
    public void createInTheEEAUpdatesThenLoadsTheForm()
    {
        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        // The update is reported first, then the loaded form with status REQUIRED.
        assertEquals(List.of("Updated true", "Loaded " + ConsentStatus.REQUIRED), events);
    }

    @Test
    public void createOutsideTheEEALoadsNoForm()
    {
        manager.Create(false, AppId);
        // Settings applied after Create do not change that update, which reports false and finds
        // no form.
        manager.SetDebugSettings(EEA, "device");
        assertEquals(List.of("Updated false"), events);
        assertEquals(1, logCount("Consent form unavailable"));
    }

    @Test
    public void aFailedUpdateIsRetriedAfterTenSeconds() throws Exception
    {
        long start = System.currentTimeMillis();
        manager.Create(false, "");
        String failure = "An error occurred updating consent info!";
        assertEquals(1, logCount(failure));
        while (logCount(failure) < 2 && System.currentTimeMillis() - start < 15000) Thread.sleep(100);
        assertTrue(System.currentTimeMillis() - start >= 9900);
        assertEquals(2, logCount(failure));
        assertTrue(events.isEmpty());
    }

    @Test
    public void showConsentFormObtainsConsentAndClosesOnce()
    {
        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        assertTrue(manager.ShouldShowConsentForm());
        assertTrue(manager.CanUpdateConsentStatus());
        assertFalse(manager.CanRequestAds());
        events.clear();

        manager.ShowConsentForm();
        // Showing the form reports Closed, then a reload with status OBTAINED, after which ads may
        // be requested.
        assertEquals(List.of("Closed", "Loaded " + ConsentStatus.OBTAINED), events);
        assertFalse(manager.ShouldShowConsentForm());
        assertTrue(manager.CanRequestAds());
    }

    @Test
    public void showFallsBackToPrivacyOptionsThenToNothingAndAlwaysCloses()
    {
        // Before Create, showing only reports Closed, and all three checks are false.
        manager.ShowConsentForm();
        assertEquals(List.of("Closed"), events);
        assertFalse(manager.ShouldShowConsentForm());
        assertFalse(manager.CanUpdateConsentStatus());
        assertFalse(manager.CanRequestAds());

        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        manager.ShowConsentForm();
        // A later session: consent is obtained, so only the privacy options form is offered.
        AVConsentManager later = newManager();
        later.SetDebugSettings(EEA, "device");
        later.Create(false, AppId);
        events.clear();
        later.ShowConsentForm();
        assertEquals(List.of("Closed"), events);
        assertEquals(1, logCount("Privacy options form dismissed!"));

        AVConsentManager outside = newManager();
        outside.Create(false, AppId);
        events.clear();
        outside.ShowConsentForm();
        assertEquals(List.of("Closed"), events);
        assertFalse(outside.CanUpdateConsentStatus());
        assertEquals(1, logCount("Not showing consent form."));
    }

    @Test
    public void vendorConsentIsTheNetworksBitInTheStoredString()
    {
        assertFalse(manager.GetConsentForNetwork(2));
        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        assertFalse(manager.GetConsentForNetwork(2));
        // Network n reads character n of the stored string, counting from 1. In "0101", network 2
        // is '1' (true), 3 is '0' (false) and 4 is '1' (true). Networks 0 and 5 fall outside the
        // string and give false.
        store("IABTCF_VendorConsents", "0101");
        assertTrue(manager.GetConsentForNetwork(2));
        assertFalse(manager.GetConsentForNetwork(3));
        assertTrue(manager.GetConsentForNetwork(4));
        assertFalse(manager.GetConsentForNetwork(0));
        assertFalse(manager.GetConsentForNetwork(5));

        AVConsentManager outside = newManager();
        outside.Create(false, AppId);
        // Outside the EEA both checks give true for a network that has no stored consent.
        assertTrue(outside.GetConsentForNetwork(3));
        assertTrue(outside.GetConsentForNetworkWithoutIABReg(3));
    }

    @Test
    public void additionalConsentListsTheNetworkInEitherSpecVersion()
    {
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
        // In version 1 the ids after '~' are a dot-separated list, so both 35 and 41 are consented
        // and 5 is not.
        store("IABTCF_AddtlConsent", "1~7.35.41");
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(35));
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(41));
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(5));
        // In version 2 only the list before the second '~' counts. Here 41, listed after "dv.",
        // gives false.
        store("IABTCF_AddtlConsent", "2~7.35~dv.41");
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(35));
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(41));
        store("IABTCF_AddtlConsent", "2~~dv.");
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(7));
        // An unknown version gives false even when the id is listed.
        store("IABTCF_AddtlConsent", "3~35");
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
    }

    @Test
    public void resetForgetsConsentAndLoadConsentFormNeedsAnAvailableForm()
    {
        // Before Create there is no consent information, so loading only logs.
        manager.ResetConsentState();
        manager.LoadConsentForm();
        assertEquals(1, logCount("ConsentInfo is NULL"));

        manager.SetDebugSettings(EEA, "device");
        manager.Create(false, AppId);
        manager.ShowConsentForm();
        // Resetting after consent was obtained withdraws both ad requests and consent updates, and
        // no form is available until Create runs again.
        manager.ResetConsentState();
        assertFalse(manager.CanRequestAds());
        assertFalse(manager.CanUpdateConsentStatus());
        manager.LoadConsentForm();
        assertEquals(1, logCount("Consent form unavailable"));

        manager.Create(false, AppId);
        events.clear();
        manager.LoadConsentForm();
        assertEquals(List.of("Loaded " + ConsentStatus.REQUIRED), events);
    }
}
