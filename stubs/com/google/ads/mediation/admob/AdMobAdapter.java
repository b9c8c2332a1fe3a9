// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/** AdMob's own adapter: the key of its extras in an ad request. */
public class AdMobAdapter implements MediationExtrasReceiver
{
}
