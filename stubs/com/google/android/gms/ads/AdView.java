// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * A banner view. With no ad server, a load with an ad unit id succeeds and one without fails; a
 * loaded ad counts an impression, and a paid event, each time it is resumed while visible, and a
 * click opens and closes the ad.
 */
public class AdView extends FrameLayout
{
    private static final int ErrorCodeInvalidRequest = 1;
    private static final int PrecisionEstimated = 1;
    private static final long ImpressionValueMicros = 1000;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {};
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView( Context context )
    {
        super( context );
        setOnClickListener( view ->
        {
            adListener.onAdOpened();
            adListener.onAdClosed();
        } );
    }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize( AdSize adSize ) { this.adSize = adSize; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId( String adUnitId ) { this.adUnitId = adUnitId; }

    public void setAdListener( AdListener adListener ) { this.adListener = adListener; }

    public void setOnPaidEventListener( OnPaidEventListener listener ) { onPaidEventListener = listener; }

    /** Null until an ad has loaded. */
    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void loadAd( AdRequest request )
    {
        responseInfo = null;
        if( adUnitId == null || adUnitId.isEmpty() )
        {
            adListener.onAdFailedToLoad( new LoadAdError( ErrorCodeInvalidRequest, "Invalid request: no ad unit id." ) );
            return;
        }
        responseInfo = new ResponseInfo( AdMobAdapter.class.getName() );
        adListener.onAdLoaded();
    }

    public void pause()
    {
    }

    public void resume()
    {
        if( responseInfo == null || getVisibility() != VISIBLE ) return;
        adListener.onAdImpression();
        if( onPaidEventListener != null )
            onPaidEventListener.onPaidEvent( new AdValue( PrecisionEstimated, ImpressionValueMicros, "USD" ) );
    }

    public void destroy()
    {
        responseInfo = null;
    }
}
