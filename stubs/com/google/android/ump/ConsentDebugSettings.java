// Stand-in for Google's User Messaging Platform, the ad service's consent service, not served here:
// no consent server and no form on screen, only what the consent plug-in calls. Listeners are called on the calling thread.
package com.google.android.ump;

import android.content.Context;

/** A debug geography for the consent info update. Every device counts as a test device here. */
public class ConsentDebugSettings
{
    public interface DebugGeography
    {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int debugGeography;

    private ConsentDebugSettings(int debugGeography) {
        this.debugGeography = debugGeography;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public static class Builder
    {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            debugGeography = geography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public Builder setForceTesting(boolean force) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
