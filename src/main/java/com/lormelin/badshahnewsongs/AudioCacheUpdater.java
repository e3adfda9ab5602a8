package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file that is not AudioCacheService's current
 * one: KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one in its file), and that file is saved. Answers SAVED, or ERROR, with the request's
 * extras. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.example.badshahnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.badshahnewsongs.extra.KEY");
        String result = "com.example.badshahnewsongs.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName) : new AudioCacheMap(null);
            map.setFileName(key, new File(intent.getStringExtra("com.example.badshahnewsongs.extra.PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            result = "com.example.badshahnewsongs.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e) {}
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
