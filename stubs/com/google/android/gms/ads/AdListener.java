// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdClosed() {}

    public void onAdFailedToLoad( LoadAdError error ) {}

    public void onAdImpression() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
