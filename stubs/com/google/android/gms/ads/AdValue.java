// Stand-in for the Google Mobile Ads SDK, an ad service not served here: no ad server, only what the plug-ins call.
package com.google.android.gms.ads;

/** What an impression earned. */
public class AdValue
{
    private final int precisionType;
    private final long valueMicros;
    private final String currencyCode;

    public AdValue( int precisionType, long valueMicros, String currencyCode )
    {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public int getPrecisionType() { return precisionType; }

    public long getValueMicros() { return valueMicros; }

    public String getCurrencyCode() { return currencyCode; }
}
