// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest
{
    private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras;

    private AdRequest( Builder builder )
    {
        networkExtras = new LinkedHashMap<>( builder.networkExtras );
    }

    /** The extras added for that adapter class, or null when none were. */
    public Bundle getNetworkExtrasBundle( Class<? extends MediationExtrasReceiver> adapterClass )
    {
        return networkExtras.get( adapterClass );
    }

    public static class Builder
    {
        private final Map<Class<? extends MediationExtrasReceiver>, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle( Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras )
        {
            networkExtras.put( adapterClass, extras );
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest( this );
        }
    }
}
