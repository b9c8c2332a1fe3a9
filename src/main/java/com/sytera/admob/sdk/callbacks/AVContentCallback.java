package com.sytera.admob.sdk.callbacks;

/** Banner events, implemented by Unity's C# side and handed to AVAdMobBanner. */
public interface AVContentCallback
{
    void OnAdClosed();

    void OnAdFailedToLoad( int code, String message );

    void OnAdImpression();

    void OnAdLoaded();

    void OnAdOpened();

    void OnPaidImpression( int precisionType, long valueMicros, String currencyCode, String adapterClassName, String adUnitId );
}
