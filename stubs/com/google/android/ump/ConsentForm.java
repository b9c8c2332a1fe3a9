// Stand-in for Google's User Messaging Platform, the ad service's consent service, not served here:
// no consent server and no form on screen, only what the consent plug-in calls. Listeners are called on the calling thread.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm
{
    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    /** Nothing is put on screen: consent is obtained and the form is dismissed at once. */
    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        consentInformation.obtainConsent();
        onDismissed.onConsentFormDismissed(null);
    }
}
