package com.sytera.plugininterface.avconsentmanagement;

/** Consent events, implemented by Unity's C# side and handed to AVConsentManager. */
public interface AVConsentCallback {
    void OnConsentFormLoaded(int consentStatus);

    void OnConsentInfoUpdated(boolean privacyOptionsRequired);

    void OnConsentFormClosed();
}
