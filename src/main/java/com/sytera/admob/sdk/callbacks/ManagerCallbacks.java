package com.sytera.admob.sdk.callbacks;

/** Manager events, implemented by Unity's C# side and handed to AVAdMobManager. */
public interface ManagerCallbacks
{
    void OnInitialised();
}
