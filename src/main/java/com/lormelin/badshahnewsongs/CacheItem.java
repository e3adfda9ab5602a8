package com.lormelin.badshahnewsongs;

/**
 * One entry of an AudioCacheMap. path is the name of the track's local file in the download
 * folder; AudioCacheService.getCachedPath turns it into the full path.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public String path;
    public Status status = Status.NONE;
    // Stored playback position in milliseconds
    int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
