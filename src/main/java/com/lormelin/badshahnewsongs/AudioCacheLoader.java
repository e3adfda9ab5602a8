/*
 * Handles each cache-load request on the IntentService worker thread, one at a time, and ends each
 * handled request with a single local broadcast that names the outcome and echoes the request's
 * extras so receivers can match it.
 */
package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files folder, registers its map with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
        // The result starts as FILE_NOT_FOUND, so a file that does not exist is reported without
        // any attempt to read it.
        String result = "com.example.badshahnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        try
        {
            if (getFileStreamPath(fileName).exists())
            {
                // putCacheMap runs only after load returns, so an IOException during the read
                // registers no map and reports ERROR.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
                result = "com.example.badshahnewsongs.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (IOException e)
        {
            result = "com.example.badshahnewsongs.AudioCacheLoader.broadcast.ERROR";
        }
        // MERGE_AND_DELETE is not used here; it is passed back as received, or as false if the
        // request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.badshahnewsongs.extra.FILENAME", fileName)
                .putExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE", false)));
    }
}
