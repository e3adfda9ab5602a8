package com.lormelin.badshahnewsongs;

/**
 * What AudioCacheService offers its clients. The screens hold a field of this type; StatusListener
 * is told of every status change of a cache entry.
 */
public interface CacheServiceApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
