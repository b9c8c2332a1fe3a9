// Stand-in for Google's User Messaging Platform, the ad service's consent service, not served here:
// no consent server and no form on screen, only what the consent plug-in calls. Listeners are called on the calling thread.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A debug geography, which applies when testing is forced or this device is a named test device. */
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
        private final List<String> testDeviceHashedIds = new ArrayList<>();
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private boolean forceTesting = false;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            debugGeography = geography;
            return this;
        }

        /** This stand-in has no device id of its own, so any named test device counts as this one. */
        public Builder addTestDeviceHashedId(String hashedId) {
            if (hashedId != null && !hashedId.isEmpty()) {
                testDeviceHashedIds.add(hashedId);
            }
            return this;
        }

        public Builder setForceTesting(boolean force) {
            forceTesting = force;
            return this;
        }

        public ConsentDebugSettings build() {
            boolean testing = forceTesting || !testDeviceHashedIds.isEmpty();
            return new ConsentDebugSettings(testing ? debugGeography : DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        }
    }
}
