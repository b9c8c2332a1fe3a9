/*
 * Wraps the User Messaging Platform consent SDK so a host can fetch consent information, load and
 * show the consent or privacy options form, and query consent for each network. Create builds the
 * request parameters, using any debug settings set beforehand, then gets the ConsentInformation
 * and starts an asynchronous update. A successful update reports OnConsentInfoUpdated and chains
 * into loading the form, which reports OnConsentFormLoaded. A failed update schedules another
 * attempt ten seconds later on a background thread, and this repeats until one succeeds.
 * ShowConsentForm shows a form on the UI thread and reports OnConsentFormClosed on every path,
 * while the per-network queries read the TCF strings stored in default shared preferences.
 */
package com.sytera.plugininterface.avconsentmanagement;

import android.app.Activity;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AVConsentManager {
    private final String LogTag = "AVConsentManager.Native";
    private final Activity thisActivity;
    /**
     * Reassigned by every constructor call, so it refers to the most recently constructed manager
     * and not to any earlier one.
     */
    public static AVConsentManager currentInstance;

    private final AVConsentCallback callbacks;
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;
    private ConsentRequestParameters requestParams;
    /**
     * Written only after a successful update and read only for verbose logging; the public queries
     * read the status live from consentInfo instead.
     */
    private int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
    /**
     * Stays null unless SetDebugSettings runs, and is read only when Create builds requestParams,
     * so debug settings must be set before Create to have any effect.
     */
    private ConsentDebugSettings debugSettings = null;
    private boolean verboseLoggingEnabled = false;
    /**
     * Null until the first failed update and set back to null after a successful one, so a
     * non-null value means a retry cycle is in progress.
     */
    private ScheduledExecutorService scheduledDelayService = null;
    /**
     * Remembered so that a second failure cannot schedule another retry while one is still
     * pending.
     */
    private ScheduledFuture<?> scheduledDelayAction;
    public AVConsentManager(Activity activity, AVConsentCallback callbackInterface, boolean enableVerboseLogging) {
        thisActivity = activity;
        callbacks = callbackInterface;

        SetVerboseLogging(enableVerboseLogging);

        currentInstance = this;

        if (verboseLoggingEnabled) {
            Log.i(LogTag, "AVConsent construction complete.");
        }
    }

    /**
     * Runs on the UI thread through LoadConsentForm. On success it replaces consentForm and
     * reports the live consent status. On failure it only logs, so consentForm keeps whatever form
     * it held before, possibly null.
     */
    private void LoadForm() {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Attempting to load the form...");
        }
        UserMessagingPlatform.loadConsentForm(thisActivity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm newForm) {
                consentForm = newForm;

                if (verboseLoggingEnabled) {
                    Log.i(LogTag, "Form load success!");
                }
                callbacks.OnConsentFormLoaded(consentInfo.getConsentStatus());
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError e) {
                Log.e(LogTag, "An error occurred loading the consent form! Message: " + e.getMessage());
            }
        });
    }

    /**
     * Uses the consentInfo and requestParams set by Create, so it must not run before Create. It
     * runs first from Create and again from the retry executor after each failure.
     */
    private void RequestConsentInfoUpdate() {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Requesting consent info update...");
        }
        consentInfo.requestConsentInfoUpdate(thisActivity, requestParams, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                consentStatus = consentInfo.getConsentStatus();

                // The update succeeded, so the retry thread is released once any retry already
                // waiting has run. A later failure creates a new one.
                if (scheduledDelayService != null) {
                    scheduledDelayService.shutdown();
                    scheduledDelayService = null;
                }

                // Read once and reused for both the log and the callback, so the host receives the
                // same status that was logged.
                ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = consentInfo.getPrivacyOptionsRequirementStatus();
                if (verboseLoggingEnabled) {
                    switch (consentStatus) {
                        case ConsentInformation.ConsentStatus.UNKNOWN:
                            Log.i(LogTag, "Consent Status == UNKNOWN");
                            break;

                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            Log.i(LogTag, "Consent Status == NOT_REQUIRED");
                            break;

                        case ConsentInformation.ConsentStatus.REQUIRED:
                            Log.i(LogTag, "Consent Status == REQUIRED");
                            break;

                        case ConsentInformation.ConsentStatus.OBTAINED:
                            Log.i(LogTag, "Consent Status == OBTAINED");
                            break;
                    }
                    switch (privacyOptionsRequirementStatus) {
                        case UNKNOWN:
                            Log.i(LogTag, "Privacy Options Requirement Status == UNKNOWN");
                            break;

                        case NOT_REQUIRED:
                            Log.i(LogTag, "Privacy Options Requirement Status == NOT_REQUIRED");
                            break;

                        case REQUIRED:
                            Log.i(LogTag, "Privacy Options Requirement Status == REQUIRED");
                            break;
                    }
                }
                // Reports only whether a privacy options entry point is required; the consent
                // status itself is delivered later through OnConsentFormLoaded.
                callbacks.OnConsentInfoUpdated(privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);

                // Once the consent info is up to date, load the consent form.
                LoadConsentForm();
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError e) {
                Log.e(LogTag, "An error occurred updating consent info! Message: " + e.getMessage());

                RetryCreateWithDelay();
            }
        });
    }

    /**
     * Called only from the update failure listener. Three failures in a row give three spaced
     * attempts, and never two pending at once, because a new one is scheduled only when the
     * previous future is missing or done.
     */
    private void RetryCreateWithDelay() {
        // The single-thread executor is created lazily on the first failure and then reused until
        // an update succeeds, so retries run one after another and never on the UI thread.
        if (scheduledDelayService == null) {
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }
        if (scheduledDelayAction == null || scheduledDelayAction.isDone()) {
            // The retry fires after 10 * 1000 ms, that is ten seconds, reusing the requestParams
            // from the last Create.
            scheduledDelayAction = scheduledDelayService.schedule(this::RequestConsentInfoUpdate, 10 * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns false before Create, because consentInfo is still null then.
     */
    public boolean CanRequestAds() {
        return consentInfo != null && consentInfo.canRequestAds();
    }
    /**
     * Depends only on the privacy options requirement status. ShowConsentForm uses it to decide
     * whether to show the privacy options form when no consent form is available.
     */
    public boolean CanUpdateConsentStatus() {
        if(consentInfo == null) {
            if(verboseLoggingEnabled) {
                Log.i(LogTag, "CanUpdateConsentStatus -> No. Consent info is null!");
            }
            return false;
        }
        else if (consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            if(verboseLoggingEnabled) {
                Log.i(LogTag, "CanUpdateConsentStatus -> Yes!");
            }
            return true;
        }
        else {
            if(verboseLoggingEnabled) {
                Log.i(LogTag, "CanUpdateConsentStatus -> No. PrivacyOptionsRequirementStatus != REQUIRED or ConsentStatus == NOT_REQUIRED.");
            }
            return false;
        }
    }
    /**
     * isChildDirected sets the under-age-of-consent tag. A null or empty app id is left off the
     * request, and debugSettings is applied only if SetDebugSettings ran earlier. Calling Create
     * again rebuilds the parameters and starts a new update.
     */
    public void Create(boolean isChildDirected, String adMobAppId) {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Creating...");
        }

        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(isChildDirected);
        if (adMobAppId != null && !adMobAppId.isEmpty()) {
            builder.setAdMobAppId(adMobAppId);
        }
        if (debugSettings != null) {
            builder.setConsentDebugSettings(debugSettings);
        }
        requestParams = builder.build();

        if (verboseLoggingEnabled) {
            Log.i(LogTag, "RequestParams built, getting consent info...");
        }
        // Assigned before the update starts, because the update's listeners and every public query
        // read consentInfo.
        consentInfo = UserMessagingPlatform.getConsentInformation(thisActivity);

        RequestConsentInfoUpdate();

        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Created!");
        }
    }

    /**
     * networkId is a 1-based position in the vendor consent bit string. For example, with "0110"
     * stored, id 2 reads index 1, which is '1', and returns true, while id 5 exceeds the length of
     * 4 and returns false. An empty or missing string makes every id fall into the error branch.
     */
    public boolean GetConsentForNetwork(int networkId) {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Getting consent for network with id [" + networkId + "]...");
        }

        // When consent is not required, every network is reported as consented without reading
        // stored strings. Before Create only the stored strings are read.
        if (consentInfo != null && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            if (verboseLoggingEnabled) {
                Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
            }
            return true;
        }

        String consentString = GetConsentString();
        if (networkId > 0 && networkId <= consentString.length()) {
            boolean consentGiven = consentString.charAt(networkId - 1) == '1';
            if (verboseLoggingEnabled) {
                Log.i(LogTag, "Consent found for network [" + networkId + "]! Consent given = " + consentGiven);
            }

            return consentGiven;
        } else {
            Log.e(LogTag, "Could not find vendor [" + networkId + "] in TCF string!");
            return false;
        }
    }

    /**
     * Looks up networkId in the dot-separated provider list of the stored additional consent
     * string. The version character at index 0 decides how the list is cut out. The match is an
     * exact string comparison, so "089" in the list would not match id 89.
     */
    public boolean GetConsentForNetworkWithoutIABReg(int networkId) {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Getting consent for network without IAB Regulation [" + networkId + "]...");
        }

        if (consentInfo != null && consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            if (verboseLoggingEnabled) {
                Log.i(LogTag, "Consent not required. Returning consent given = TRUE");
            }
            return true;
        }

        String additionalConsent = GetConsentStringForNonIABReg();
        if (additionalConsent.isEmpty()) {
            if (verboseLoggingEnabled) {
                Log.i(LogTag, "Additional consent is empty, returning consent given = FALSE");
            }
            return false;
        } else {
            // Get start of actual ATP (Adtech Provider) list data
            String trimmedConsentList;

            char specVersion = additionalConsent.charAt(0);
            if (specVersion == '1') {
                if (verboseLoggingEnabled) {
                    Log.i(LogTag, "Using spec v1 of Google's Additional Consent.");
                }

                // For version 1, everything after the first '~' is kept, so "1~7.89" leaves
                // "7.89".
                trimmedConsentList = additionalConsent.substring(additionalConsent.indexOf('~') + 1);
            }
            else if (specVersion == '2') {
                if (verboseLoggingEnabled) {
                    Log.i(LogTag, "Using spec v2 of Google's Additional Consent.");
                }

                // Get actual ATP list data
                trimmedConsentList = additionalConsent.substring(additionalConsent.indexOf('~') + 1,
                        additionalConsent.lastIndexOf('~'));
            }
            else {
                Log.e(LogTag, "Using unknown specification of Google's Additional Consent! Fallback to NO CONSENT! This spec version = " + specVersion);
                return false;
            }

            if (trimmedConsentList.isEmpty()) {
                if (verboseLoggingEnabled) {
                    Log.i(LogTag, "Additional consent is empty after trimming, returning consent given = FALSE");
                }
                return false;
            } else {
                // A limit of 0 drops trailing empty pieces. "7.89" becomes ["7", "89"], so id 89
                // is found on the second piece and returns true.
                String[] consentSplitList = trimmedConsentList.split("\\.", 0);
                String networkIdToCheck = String.valueOf(networkId);
                for (String consent : consentSplitList) {
                    if (consent.equals(networkIdToCheck)) {
                        if (verboseLoggingEnabled) {
                            Log.i(LogTag, "Network found in list, meaning consent was granted, returning consent given = TRUE");
                        }

                        return true;
                    }
                }

                if (verboseLoggingEnabled) {
                    Log.i(LogTag, "Could not find network in list, meaning consent has not been given, returning consent given = FALSE");
                }
                return false;
            }
        }
    }

    /**
     * Returns "" when the key is absent, so callers never receive null and simply find no vendor.
     */
    public String GetConsentString() {
        return PreferenceManager.getDefaultSharedPreferences(thisActivity)
                .getString("IABTCF_VendorConsents", "");
    }

    /**
     * Also defaults to "". GetConsentForNetworkWithoutIABReg treats that as no consent before it
     * reads charAt(0).
     */
    public String GetConsentStringForNonIABReg() {
        return PreferenceManager.getDefaultSharedPreferences(thisActivity)
                .getString("IABTCF_AddtlConsent", "");
    }

    /**
     * Called after every successful update and after every form dismissal. When no form is
     * available it only logs, so no OnConsentFormLoaded callback follows in that case.
     */
    public void LoadConsentForm() {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "LoadConsentForm()");
        }

        if (consentInfo == null) {
            Log.e(LogTag, "ConsentInfo is NULL, did you forget to call Create?");
            return;
        }

        if (consentInfo.isConsentFormAvailable()) {
            // Form loading is posted to the UI thread, because this method can run on the retry
            // executor's thread through the update success listener.
            thisActivity.runOnUiThread(this::LoadForm);
        } else {
            Log.e(LogTag, "Consent form unavailable");
        }
    }

    /**
     * Only the SDK's consent information is reset. The cached consentForm and consentStatus fields
     * keep their values until the next update or form load.
     */
    public void ResetConsentState() {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Resetting consent state.");
        }
        if (consentInfo != null) {
            consentInfo.reset();
        }
    }

    /**
     * Forces testing and registers one hashed test device. The result is used only by a later
     * Create call.
     */
    public void SetDebugSettings(int debugGeography, String testDeviceId) {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Setting up debug info...");
        }
        debugSettings = new ConsentDebugSettings.Builder(thisActivity)
                .setDebugGeography(debugGeography)
                .addTestDeviceHashedId(testDeviceId)
                .setForceTesting(true)
                .build();

        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Debug info built!");
        }
    }

    public void SetVerboseLogging(boolean enabled) {
        verboseLoggingEnabled = enabled;
    }

    /**
     * Returns true only when a form has loaded and the live status is REQUIRED. For example, an
     * OBTAINED status with a loaded form still returns false.
     */
    public boolean ShouldShowConsentForm() {
        if(consentInfo == null || consentForm == null) {
            if(verboseLoggingEnabled) {
                Log.i(LogTag, "ShouldShowConsentForm -> No. Consent info or consent form is null!");
            }
            return false;
        }
        else {
            int status = consentInfo.getConsentStatus();
            if(status == ConsentInformation.ConsentStatus.REQUIRED) {
                if(verboseLoggingEnabled) {
                    Log.i(LogTag, "ShouldShowConsentForm -> Yes!");
                }
                return true;
            }
            else {
                if(verboseLoggingEnabled) {
                    Log.i(LogTag, "ShouldShowConsentForm -> No. ConsentStatus is not valid for showing. Status = " + status);
                }
                return false;
            }
        }
    }

    /**
     * Every branch ends in OnConsentFormClosed, either at once or from a dismissal listener, so
     * the host can always wait on that callback. The consent form takes priority, and the privacy
     * options form is tried only when no consent form is available.
     */
    public void ShowConsentForm() {
        if (verboseLoggingEnabled) {
            Log.i(LogTag, "Attempting to show consent form...");
        }

        if (consentInfo == null) {
            Log.e(LogTag, "An error occurred showing the consent form! ConsentInfo is null, did you forget to call create?");
            callbacks.OnConsentFormClosed();
        } else if (consentInfo.isConsentFormAvailable()) {
            // The form is available in the SDK, but LoadForm has not yet stored it, so the method
            // reports closed at once instead of waiting.
            if (consentForm == null) {
                Log.e(LogTag, "An error occurred showing the consent form! Did you not wait for the form to load?");
                callbacks.OnConsentFormClosed();
                return;
            }

            thisActivity.runOnUiThread(() ->
                    consentForm.show(thisActivity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            if (formError != null) {
                                                Log.e(LogTag, "An error occurred showing the consent form! Message: " + formError.getMessage());
                                            } else {
                                                if (verboseLoggingEnabled) {
                                                    Log.i(LogTag, "Consent form dismissed!");
                                                }
                                            }

                                            callbacks.OnConsentFormClosed();

                                            // Reloads after each dismissal so that a fresh form is
                                            // stored for the next ShowConsentForm. The old
                                            // consentForm stays in place until the new load
                                            // succeeds.
                                            LoadConsentForm();
                                        }
                                    }
                            )
            );
        } else if (CanUpdateConsentStatus()){
            thisActivity.runOnUiThread(() ->
                    UserMessagingPlatform.showPrivacyOptionsForm(thisActivity,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    if (formError != null) {
                                        Log.e(LogTag, "An error occurred showing the privacy options form! Message: " + formError.getMessage());
                                    } else {
                                        if (verboseLoggingEnabled) {
                                            Log.i(LogTag, "Privacy options form dismissed!");
                                        }
                                    }

                                    callbacks.OnConsentFormClosed();

                                    // The same reload runs after the privacy options form, which
                                    // also refreshes the cached form if one has become available.
                                    LoadConsentForm();
                                }
                            })
            );
        }
        else {
            if (verboseLoggingEnabled) {
                Log.i(LogTag, "Not showing consent form. ConsentForm is unavailable and privacy options requirement != REQUIRED");
            }
            callbacks.OnConsentFormClosed();
        }
    }
}
