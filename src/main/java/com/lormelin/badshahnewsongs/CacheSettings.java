package com.lormelin.badshahnewsongs;

/**
 * The offline cache switches, with their defaults: caching on, and queued items downloaded
 * automatically.
 */
public class CacheSettings
{
    static boolean enabled = true;
    static boolean autoDownloadEnabled = true;

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }
}
