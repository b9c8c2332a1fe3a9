// Stand-in for the Unity engine's player class: only the activity that the host sets for plug-ins.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /** Set by the host (Unity's own activity) before any plug-in reads it. */
    public static Activity currentActivity;
}
