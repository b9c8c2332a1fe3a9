// Stand-in for Google's User Messaging Platform, the ad service's consent service, not served here:
// no consent server and no form on screen, only what the consent plug-in calls. Listeners are called on the calling thread.
package com.google.android.ump;

public class ConsentRequestParameters
{
    private final String adMobAppId;
    private final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(Builder builder) {
        adMobAppId = builder.adMobAppId;
        consentDebugSettings = builder.consentDebugSettings;
    }

    /** Null when none was set. */
    public String getAdMobAppId() {
        return adMobAppId;
    }

    public ConsentDebugSettings getConsentDebugSettings() {
        return consentDebugSettings;
    }

    public static class Builder
    {
        private String adMobAppId = null;
        private ConsentDebugSettings consentDebugSettings = null;

        /** No form is put on screen by this stand-in, so the tag changes nothing here. */
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public Builder setAdMobAppId(String appId) {
            adMobAppId = appId;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            consentDebugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
