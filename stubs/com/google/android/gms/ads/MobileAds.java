// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds
{
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean appMuted = false;
    private static float appVolume = 1.0f;

    /** Calls the listener once, on the calling thread, with the one adapter this stand-in has. */
    public static void initialize( Context context, OnInitializationCompleteListener listener )
    {
        AdapterStatus status = new AdapterStatus( AdapterStatus.State.READY, "Ready", 0 );
        listener.onInitializationComplete( new InitializationStatus( Collections.singletonMap( AdMobAdapter.class.getName(), status ) ) );
    }

    public static RequestConfiguration getRequestConfiguration()
    {
        return requestConfiguration;
    }

    public static void setRequestConfiguration( RequestConfiguration configuration )
    {
        requestConfiguration = configuration;
    }

    public static void setAppMuted( boolean muted )
    {
        appMuted = muted;
    }

    public static boolean isAppMuted()
    {
        return appMuted;
    }

    public static void setAppVolume( float volume )
    {
        appVolume = volume;
    }

    public static float getAppVolume()
    {
        return appVolume;
    }
}
