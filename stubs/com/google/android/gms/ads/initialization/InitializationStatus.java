// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus
{
    private final Map<String, AdapterStatus> adapterStatusMap;

    public InitializationStatus( Map<String, AdapterStatus> adapterStatusMap )
    {
        this.adapterStatusMap = adapterStatusMap;
    }

    /** Each adapter's status, by the adapter's class name. */
    public Map<String, AdapterStatus> getAdapterStatusMap() { return adapterStatusMap; }
}
