// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

/** Which mediation adapter served a loaded ad. */
public class ResponseInfo
{
    private final String mediationAdapterClassName;

    public ResponseInfo( String mediationAdapterClassName )
    {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() { return mediationAdapterClassName; }
}
