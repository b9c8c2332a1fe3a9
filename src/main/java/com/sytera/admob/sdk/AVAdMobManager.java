/*
 * Keeps one manager that the banner and other modules reach through Instance(), so a manager must
 * be constructed before those static calls, or they throw NullPointerException. Initialise starts
 * the Mobile Ads SDK, logs each mediation adapter's state and then reports through the callbacks.
 * SetRequestConfig turns the user's region flag and age into global request tags and a content
 * rating. GetAdRequest gives each ad load a builder holding the AdMob extras bundle plus every
 * adapter bundle registered through SetAdapterExtras.
 */
package com.sytera.admob.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sytera.admob.sdk.callbacks.ManagerCallbacks;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** AdMob advertising manager.
 *
 * This manages much of the configuration of the AV AdMob plugin.
 *
 * Initialisation is required before use.
 */
public class AVAdMobManager
{
    /**
     * Static and overwritten by each constructor, so the most recently built manager decides
     * verbose logging for the banner code too.
     */
    public static boolean verboseLoggingEnabled = false;
    private final Activity unityActivity;
    /**
     * Set by every constructor, so when several managers are built, the last one is what
     * Instance() returns.
     */
    private static AVAdMobManager instance;
    private final ManagerCallbacks callbacks;
    public int userAge;
    
    public boolean isInEEA = false;

    public static final int AgeOfConsent = 13;

    public AVAdMobManager( Activity activity, ManagerCallbacks _callbacks, boolean _verboseLoggingEnabled )
    {
        unityActivity = activity;
        callbacks = _callbacks;
        verboseLoggingEnabled = _verboseLoggingEnabled;
        instance = this;
    }

    public static AVAdMobManager Instance()
    {
        return instance;
    }

    public static boolean IsInEEA()
    {
        // Reads the flag last stored by SetRequestConfig; it stays false until that call.
        return instance.isInEEA;
    }

    public static boolean IsUserUnderage()
    {
        // userAge defaults to 0, so before SetRequestConfig runs this returns true (0 < 13).
        return instance.userAge < AgeOfConsent;
    }

    private void LogAdapterStatus( final InitializationStatus _status )
    {
        StringBuilder _currentDebugLog = new StringBuilder(
                "======================================\n" +
                "=====  MEDIATION ADAPTER STATUS  =====\n" +
                "======================================\n" );

        // One report line per adapter name in the SDK's status map, with its latency and
        // readiness.
        for( Map.Entry<String, AdapterStatus> adapterStatus : _status.getAdapterStatusMap().entrySet() )
        {
            _currentDebugLog.append( "ADAPTER: " ).append( adapterStatus.getKey() );
            _currentDebugLog.append( " -- Latency: " ).append( adapterStatus.getValue().getLatency() );
            _currentDebugLog.append( " -- STATUS: " );

            // Any state other than READY is reported with the adapter's own description as the
            // reason.
            if( adapterStatus.getValue().getInitializationState() == AdapterStatus.State.READY )
                _currentDebugLog.append( "READY\n" );
            else
                _currentDebugLog.append( "NOT READY! Reason: " ).append( adapterStatus.getValue().getDescription() ).append( "\n" );
        }
        _currentDebugLog.append( "======================================\n" );

        AVUtils.Log( _currentDebugLog.toString() );
    }

    public AdRequest.Builder GetAdRequest()
    {
        AdRequest.Builder _builder = new AdRequest.Builder();

        // The AdMob bundle goes in first, then the registered adapter bundles in the order they
        // were added.
        _builder.addNetworkExtrasBundle( AdMobAdapter.class, GetAdRequestBundle() );

        for( int i = 0; i < networkExtrasList.size(); i++ ) _builder.addNetworkExtrasBundle( networkExtrasList.get( i ).networkClass, networkExtrasList.get( i ).networkBundle );

        return _builder;
    }

    public Bundle GetAdRequestBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putString( "adw", "true" );

        return bundle;
    }

    /** Initialise the manager.
     *
     * This method must always be called before use, as it is required for correct initialisation of the manager module.
     *
     */
    public void Initialise()
    {
        AVUtils.Log( "Initialising..." );

        if( unityActivity == null )
        {
            AVUtils.LogError( "Cannot initialise when the activity is null!" );
            return;
        }

        // MobileAds.initialize is started from a new thread, so Initialise returns before
        // initialisation finishes; callers should wait for OnInitialised before loading ads.
        Thread _initialiseThread = new Thread( () -> MobileAds.initialize( unityActivity, new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus )
            {
                AVUtils.Log( "Initialisation complete!" );

                LogAdapterStatus( initializationStatus );

                callbacks.OnInitialised();
            }
        } ) );

        _initialiseThread.start();
    }

    /**
     * Grows with each SetAdapterExtras call and is never cleared, so a class registered twice is
     * added to every request twice.
     */
    private final List<NetworkExtras> networkExtrasList = new ArrayList<NetworkExtras>();

    public void SetAdapterExtras( Class<? extends MediationExtrasReceiver> _networkClass, Bundle _networkBundle )
    {
        networkExtrasList.add( new NetworkExtras( _networkClass, _networkBundle ) );
    }

    /** Set audio muted.
     *
     * @param mute Whether audio should be muted.
     *
     */
    public void SetMuted( boolean mute )
    {
        MobileAds.setAppMuted( mute );
    }

    /** Set the advertising content rating of a user
     *
     * @param userInEEA Whether the user is in the EEA.
     * @param age The age of the user.
     * @param TestDevices An array of test device IDs.
     *
     */
    public void SetRequestConfig( boolean userInEEA, int age, String[] TestDevices )
    {
        isInEEA = userInEEA;
        userAge = age;

        // Starts from the SDK's current configuration, so settings from earlier calls stay unless
        // overwritten below.
        RequestConfiguration.Builder builder = MobileAds.getRequestConfiguration().toBuilder();


        String consent = "";

        // Only one tag is set per call: under-age-of-consent for EEA users, child-directed
        // treatment otherwise. A tag set by an earlier call with the other region flag stays in
        // the configuration.
        if ( isInEEA )
        {
            if (age < AgeOfConsent )
            {
                builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
                consent = " -TagForUnderAgeOfConsent=TRUE";
            }
            else
            {
                builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
                consent = " -TagForUnderAgeOfConsent=FALSE";
            }
        }
        else
        {
            if( age < AgeOfConsent )
            {
                builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE );
                consent = " -TagForChildDirectedTreatment=TRUE";
            }
            else
            {
                builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE );
                consent = " -TagForChildDirectedTreatment=FALSE";
            }

        }

        // Ages map to ratings as 16+ MA, 12-15 T, 7-11 PG, below 7 G. For example, age 12 gets T
        // yet is still tagged as under the age of consent, because 12 < 13.
        String rating = "G";
        if( age >= 16 )
        {
            rating = "MA";
            builder.setMaxAdContentRating( RequestConfiguration.MAX_AD_CONTENT_RATING_MA );
        }
        else if( age >= 12 )
        {
            rating = "T";
            builder.setMaxAdContentRating( RequestConfiguration.MAX_AD_CONTENT_RATING_T );
        }
        else if( age >= 7 )
        {
            rating = "PG";
            builder.setMaxAdContentRating( RequestConfiguration.MAX_AD_CONTENT_RATING_PG );
        }
        else
        {
            builder.setMaxAdContentRating( RequestConfiguration.MAX_AD_CONTENT_RATING_G );
        }

        AVUtils.Log( "AV_ADVERT -MaxContentAgeRating=" + rating + consent );

        // A null or empty array leaves any test device list already in the configuration
        // unchanged.
        if( TestDevices != null && TestDevices.length > 0 )
            builder.setTestDeviceIds( Arrays.asList( TestDevices ) );

        MobileAds.setRequestConfiguration( builder.build() );

        AVUtils.Log( "AV_ADVERT -AdMobConsent=" + AVConsentManager.currentInstance.GetConsentForNetwork( 755 ) );
    }

    /** Set the volume.
     *
     * @param scale The volume, scaled between 0.0f and 1.0f.
     *
     */
    public void SetVolume( float scale )
    {
        // A scale of 0 or below mutes the app. Any positive value, such as 0.5, unmutes it and
        // sets the volume to that scale.
        SetMuted( scale <= 0 );
        MobileAds.setAppVolume( scale );
    }

    public static class NetworkExtras
    {
        /**
         * The adapter class passed with its extras bundle to
         * AdRequest.Builder.addNetworkExtrasBundle on each request.
         */
        private final Class<? extends MediationExtrasReceiver> networkClass;
        private final Bundle networkBundle;

        public NetworkExtras( Class<? extends MediationExtrasReceiver> inputNetworkClass, Bundle inputNetworkBundle )
        {
            this.networkClass = inputNetworkClass;
            this.networkBundle = inputNetworkBundle;
        }
    }
}
