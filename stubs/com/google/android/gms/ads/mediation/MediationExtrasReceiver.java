// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads.mediation;

/** Marks an adapter class that can receive network extras in an ad request. */
public interface MediationExtrasReceiver
{
}
