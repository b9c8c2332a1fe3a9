package com.sytera.avnotificationssdkandroid;

/** A channel's data, built by Unity's C# side for CreateNotificationChannels. */
public class AVNotificationChannel
{
    public String channelId;
    public String channelName;
    public String channelDescription;

    public AVNotificationChannel(String channelId, String channelName, String channelDescription)
    {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelDescription = channelDescription;
    }
}
