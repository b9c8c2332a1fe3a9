/*
 * Writes plug-in messages to the Android log under one fixed tag, at info or error level.
 */
package com.sytera.admob.sdk;

import android.util.Log;

public class AVUtils
{
    private static final String LogTag = "AVAdMob.Native";

    public static void Log( String msg )
    {
        Log.i( LogTag, msg );
    }

    public static void LogError( String msg )
    {
        Log.e( LogTag, msg );
    }
}
