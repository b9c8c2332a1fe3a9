// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;

/** A banner size in dp. The anchored adaptive banners are 50 dp high, or 32 dp in landscape. */
public final class AdSize
{
    private static final int PortraitHeight = 50;
    private static final int LandscapeHeight = 32;

    private final int width;
    private final int height;

    private AdSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    public static AdSize getLargeAnchoredAdaptiveBannerAdSize( Context context, int width )
    {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return new AdSize( width, landscape ? LandscapeHeight : PortraitHeight );
    }

    public static AdSize getLargeLandscapeAnchoredAdaptiveBannerAdSize( Context context, int width )
    {
        return new AdSize( width, LandscapeHeight );
    }

    public static AdSize getLargePortraitAnchoredAdaptiveBannerAdSize( Context context, int width )
    {
        return new AdSize( width, PortraitHeight );
    }

    public int getWidthInPixels( Context context )
    {
        return Math.round( width * context.getResources().getDisplayMetrics().density );
    }

    public int getHeightInPixels( Context context )
    {
        return Math.round( height * context.getResources().getDisplayMetrics().density );
    }
}
