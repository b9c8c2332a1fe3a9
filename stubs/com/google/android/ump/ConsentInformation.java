// Stand-in for Google's User Messaging Platform, the ad service's consent service, not served here:
// no consent server and no form on screen, only what the consent plug-in calls. Listeners are called on the calling thread.
package com.google.android.ump;

import android.app.Activity;

/**
 * One instance for the application. An update in the EEA (by debug geography) makes consent and
 * privacy options REQUIRED, with a consent form available until consent is OBTAINED; elsewhere
 * neither is required. It writes no IABTCF_ preference.
 */
public class ConsentInformation
{
    public interface ConsentStatus
    {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    private boolean consentFormAvailable = false;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        if (params.getAdMobAppId() == null) {
            onFailure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR, "Misconfiguration: no AdMob app id in the request."));
            return;
        }
        synchronized (this) {
            ConsentDebugSettings debugSettings = params.getConsentDebugSettings();
            boolean inEEA = debugSettings != null && debugSettings.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            if (consentStatus != ConsentStatus.OBTAINED) {
                consentStatus = inEEA ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
            }
            privacyOptionsRequirementStatus = inEEA ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            consentFormAvailable = consentStatus == ConsentStatus.REQUIRED;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public synchronized int getConsentStatus() {
        return consentStatus;
    }

    public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    public synchronized boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public synchronized boolean canRequestAds() {
        return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
    }

    public synchronized void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
        consentFormAvailable = false;
    }

    /** The person's choice in a form lies outside this stand-in: showing the form obtains consent. */
    synchronized void obtainConsent() {
        consentStatus = ConsentStatus.OBTAINED;
    }
}
