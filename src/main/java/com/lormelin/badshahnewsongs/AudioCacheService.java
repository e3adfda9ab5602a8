/*
 * Keeps an in-memory map of cached audio items for the selected cache file and runs separate
 * worker services for downloading, loading, saving and updating, talking to them only through
 * in-process broadcasts. Callers use the public methods or start-command actions; these start a
 * worker and record what is in flight: pending download keys, an active-download count behind a
 * foreground notification, and the names of the file being loaded or saved. Four inner receivers
 * turn worker results into item status changes, re-broadcasts under this service's own action
 * names, and updates to that in-flight state. A static registry of maps keyed by file name is
 * filled before the saver is started and read after a LOADED result. Status changes are
 * timestamped, so a conditional save runs only when something changed after the last successful
 * save.
 */
package com.lormelin.badshahnewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi
{
    /**
     * Set in onCreate. It carries every broadcast this service sends and every receiver it
     * registers, so all of them stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Name of the private preferences file where markNotFound writes its "notfound_" flags and
     * loadIfPresent reads them.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Name of the cache file that cacheMap belongs to. Empty means the current map is not tied to
     * a file yet; switchToFile and switchCache then merge its data into the next file selected.
     */
    private String currentFile = "";
    /**
     * Name of the file a loader was started for. Until a result for that name clears it, loadFile
     * ignores further requests for the same name.
     */
    private String loadingFile;
    /**
     * Name of the file a saver was started for. Until SAVED, CANCELLED or ERROR for that name
     * clears it, startSaver ignores further saves of that name.
     */
    private String savingFile;
    /**
     * Name of a file to load once the running save ends. The saver receiver loads it on any
     * outcome, and loadFile clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Static, so registered maps outlive a single service instance. It stays null until the first
     * putCacheMap call, and getCacheMap treats null as "no entry".
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys whose download was started or reported DOWNLOADING and whose result has not yet been
     * handled. It is reset to null once emptied, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of item status changes, called after the status broadcast whenever
     * it is non-null.
     */
    private CacheServiceApi.StatusListener listener;
    /**
     * Wall-clock milliseconds, both starting at 0. lastChangeTime is set on each status change and
     * after a load or merge; lastSaveTime is set on a SAVED result. Example: change at 1000 and
     * save at 1500 means nothing unsaved; a change at 2000 makes hasUnsavedChanges true.
     */
    private long lastSaveTime,lastChangeTime;
    /**
     * Number of downloads covered by the foreground notification. download raises it; results for
     * current or pending keys lower it. It is clamped at 0, and reaching 0 saves the cache and
     * drops the notification.
     */
    private int activeDownloads;

    // We keep track of the different receivers we use, so we can unregister them when this service is destroyed
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // For creating the notification that this service runs in the foreground
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Gets delete results from whichever map is current. A successful delete is re-broadcast as
     * DELETED; a failure as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key,path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that every public query and change goes to. It is replaced on each switch and set to
     * null in onDestroy, which is why most methods check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Our listener for item status changes
    private CacheServiceApi.StatusListener itemListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Drives hasUnsavedChanges. The broadcast carries the status as its enum constant name
            // and the item key as FILE.
            lastChangeTime = System.currentTimeMillis();
            broadcaster.sendBroadcast(new Intent()
                    .setAction("com.example.badshahnewsongs.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.example.badshahnewsongs.extra.STATUS", status.name())
                    .putExtra("com.example.badshahnewsongs.extra.FILE", key));
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Registers the map under the name, or removes the entry when map is null. A null or empty
     * name is ignored. The registry is created on the first call.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName != null && fileName.length()>0)
        {
            if (cacheMaps==null)
                cacheMaps=new ConcurrentHashMap<>();
            if (cacheMaps!=null)
            {
                if (map!=null)
                    cacheMaps.put(fileName,map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap result=null;
        if (fileName != null && fileName.length()>0 && cacheMaps!=null)
        {
            result=cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Saves the current map under currentFile only when it changed after the last save. startSaver
     * also skips an empty currentFile and a save of that file already running.
     */
    private void saveCache()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile,cacheMap);
        }
    }

    // Remember that there is no cache file of this name, so it won't be loaded again.
    private static void markNotFound(Context context,String fileName)
    {
        // The flag is stored under "notfound_" plus the file name. apply() updates the in-memory
        // preferences at once and writes to disk in the background, so loadIfPresent sees the flag
        // immediately.
        if (fileName != null && fileName.length()>0)
        {
            SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
            if (prefs!=null)
            {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null)
                {
                    editor.putBoolean("notfound_"+fileName,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so it is available by the
     * FILENAME extra. startForegroundService requires, on Android 8 and later, that the started
     * service move itself to the foreground soon after starting.
     */
    private void startSaver(String fileName,AudioCacheMap map)
    {
        if (fileName != null && fileName.length()>0 && map!=null && !fileName.equals(savingFile))
        {
            Intent intent=new Intent(this,AudioCacheSaver.class);
            putCacheMap(fileName,map);
            intent.putExtra("com.example.badshahnewsongs.extra.FILENAME",fileName);
            savingFile = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this,intent);
        }
    }

    // Switch to the cache map of the given file, loading the file if its map isn't in memory yet
    private void switchCache(String fileName,boolean canLoad)
    {
        // When no map is registered yet, a fresh empty map (without a current file, the current
        // map itself) becomes current and is registered at once, so later changes land in it
        // while the load runs. The loader's LOADED broadcast calls this method again (canLoad
        // true), and the map then registered under the name is taken over. The previous current
        // map is merged into it.
        AudioCacheMap map=getCacheMap(fileName);
        // If a file is already current, its map stays registered under the old name and a new
        // empty map becomes current, so the two files' data are not mixed. Example: current "a",
        // and "b" not registered: an empty map is registered under "b" and a load of "b" starts,
        // while the map for "a" stays under "a".
        if (map ==null)
        {
            if (currentFile.length() > 0)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(fileName,cacheMap);
            loadFile(fileName);
        }
        else
        {
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            // Changes are merged only when canLoad is true. From switchToFile (canLoad false), a
            // map already registered simply replaces the current one. Merging a map into itself is
            // skipped.
            if (canLoad && cacheMap!=null && map!=cacheMap)
                map.merge(cacheMap);
            cacheMap= map;
        }
        // Set in both branches, so the loader's later LOADED result for this name matches
        // currentFile and is applied.
        currentFile = fileName;
    }

    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 gives true; after a SAVED result at 2500
     * it gives false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each caller only sets the content text, or progress, before
     * build(). The "audio_cache" channel is created in onCreate on Android 8 and later.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, even when that name differs from currentFile, as
     * the SAVE_CACHE action can request.
     */
    private void saveFile(String fileName)
    {
        startSaver(fileName,cacheMap);
    }

    /**
     * The set is created on first use. Adding a key that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads==null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * ERROR broadcast with an empty FILE and no message, used where a worker result gives no
     * detail.
     */
    final void broadcastError()
    {
        broadcaster.sendBroadcast(new Intent()
                .setAction("com.example.badshahnewsongs.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.badshahnewsongs.extra.FILE",""));
    }

    /**
     * loadingFile is set before the loader starts, so repeated requests for the same file are
     * ignored until a result clears it. Loading the file named in pendingFile clears it, so the
     * saver receiver does not load it a second time.
     */
    final void loadFile(String fileName)
    {
        if (fileName!=null &&fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent=new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.example.badshahnewsongs.extra.FILENAME",fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile))
                pendingFile="";
        }
    }

    // Convenience method for changing the progress of the given item
    public final void setItemProgress(String key,int progress)
    {
        if (cacheMap!=null)
            cacheMap.setProgress(key,progress);
    }

    // Convenience method for changing the status of the given item
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap!=null)
            cacheMap.setStatus(key,status);
    }

    /**
     * Announces a finished download, with the key as FROM_URI and the target path as TO_PATH.
     */
    final void broadcastDownloaded(String key,String originalPath)
    {
        broadcaster.sendBroadcast(new Intent()
            .setAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.example.badshahnewsongs.extra.FROM_URI",key)
            .putExtra("com.example.badshahnewsongs.extra.TO_PATH",originalPath));
    }

    // Convenience method for changing the downloaded flag of the given item
    public final void setItemFlag(String key,boolean downloaded)
    {
        if (cacheMap!=null)
            cacheMap.setDownloaded(key,downloaded);
    }

    // Do an asynchronous download
    public final boolean download(String key,boolean overwrite,boolean autoPlay, PendingIntent playPendingIntent)
    {
        // A key already pending returns true without starting a second download, so repeated
        // requests do not raise activeDownloads twice.
        if (isPendingDownload(key))
            return true;
        if (cacheMap!=null && key != null && key.length()>0)
        {
            // An entry the map reports as cached still needs its file on disk. If the file is
            // missing, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isInCache(key))
            {
                String fileName = cacheMap.getPath(key);
                File f=new File(fileName);
                if (f.exists())
                {
                    // An existing file is served at once: the item goes to READY, ALREADY_IN_CACHE
                    // is broadcast, and playback is triggered when requested.
                    cacheMap.setStatus(key,CacheItem.Status.READY);
                    broadcaster.sendBroadcast(new Intent()
                            .setAction("com.example.badshahnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.badshahnewsongs.extra.FROM_URI",key)
                            .putExtra("com.example.badshahnewsongs.extra.TO_PATH",fileName));
                    try
                    {
                        // A cancelled PendingIntent is swallowed; the method still returns true
                        // because the file is available.
                        if (autoPlay && playPendingIntent != null)
                            playPendingIntent.send();
                    }
                    catch (PendingIntent.CanceledException ce) {}
                    return true;
                }
            }
            // With caching disabled nothing is queued and the method returns false, as it does for
            // a null or empty key or a null map.
            if (CacheSettings.isEnabled())
            {
                Notification note=createNotificationBuilder().setContentText("").build();
                // The count is raised and the service put in the foreground for each download started.
                // DOWNLOADED, CANCELLED and ERROR results for pending keys lower it again. At zero the
                // cache is saved and the notification removed.
                activeDownloads++;
                // Every download reuses the same notification id, so repeated startForeground
                // calls update one notification instead of adding more.
                startForeground(R.id.audio_download_notification,note);
                cacheMap.setStatus(key,CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, and its result is not
                // checked.
                File d = new File(cacheMap.getDownloadDirectory());
                d.mkdirs();
                // The file name is stored in the map before the download starts, so getPath
                // returns the target path passed as TO_PATH.
                String fileName=cacheMap.makeFileName(key);
                cacheMap.setFileName(key,fileName);
                Intent intent=new Intent(this,FileDownloader.class);
                intent.putExtra("com.example.badshahnewsongs.extra.FROM_URI", key);
                intent.putExtra("com.example.badshahnewsongs.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.example.badshahnewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file current now. The receiver compares it with
                // currentFile to decide whether the result belongs to the current map or to
                // another file.
                intent.putExtra("com.example.badshahnewsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.badshahnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (playPendingIntent != null) {
                    intent.putExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                }
                intent.putExtra("com.example.badshahnewsongs.extra.OVERWRITE", false);
                // text/html is passed to the downloader as an unacceptable MIME type.
                ArrayList<String> illegalTypes = new ArrayList<>();
                illegalTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.badshahnewsongs.extra.UNACCEPTABLE_MIME_TYPES",illegalTypes);
                startService(intent);
                // The key is recorded only after the downloader is started. Returning true means
                // the request was accepted, not that the download finished.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * DELETED broadcast with the key as FROM_URI and the removed path as TO_PATH.
     */
    final void broadcastDeleted(String key,String path)
    {
        broadcaster.sendBroadcast(new Intent()
            .setAction("com.example.badshahnewsongs.AudioCache.broadcast.DELETED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.example.badshahnewsongs.extra.FROM_URI",key)
            .putExtra("com.example.badshahnewsongs.extra.TO_PATH",path));
    }

    // Loads the given cache file, if it exists, and merges it into the current cache without switching to it.
    public final void loadIfPresent(String cacheFileName)
    {   if (cacheFileName.length() > 0)
        {
            // Files flagged by markNotFound are skipped, and so is the current file. Otherwise the
            // loader runs with MERGE_AND_DELETE, and the loader receiver merges the result and
            // then deletes the file.
            boolean notFound=cacheFileName.length() > 0 && getSharedPreferences(PREFS_NAME,MODE_PRIVATE).getBoolean("notfound_"+cacheFileName,false);
            if (!notFound && !cacheFileName.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.badshahnewsongs.extra.FILENAME", cacheFileName);
                intent.putExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    /**
     * ERROR broadcast carrying a message and the key or file name it concerns.
     */
    final void broadcastError(String file,String description)
    {
        broadcaster.sendBroadcast(new Intent()
            .setAction("com.example.badshahnewsongs.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE",description)
            .putExtra("com.example.badshahnewsongs.extra.FILE",file));
    }

    // Select a cache by filename. Without a current cache file, the current data is merged into the selected cache;
    // otherwise the current cache is kept and saved before switching.
    public final void switchToFile(String fileName)
    {
        // Example: currentFile "" with queued items, then switchToFile("x") calls switchCache("x",
        // true). A registered map for "x" gets those items merged in; otherwise the current map
        // itself is registered as "x" and loaded into.
        if (fileName.length()>0)
        {
            if (cacheMap!=null)
            {
                if (fileName.equals(currentFile))
                    return;
                else if (currentFile == null || currentFile.length()<=0)
                {
                    switchCache(fileName,true);
                    return;
                }
                // Switching to a different cache. Must save changes to the current cache file and then switch to the other file
                putCacheMap(currentFile,cacheMap);
                // The old map is registered under its own name first, so the saver started here
                // finds the data of the file being left.
                saveFile(currentFile);
            }
            // This also takes care of loading the named cache file
            switchCache(fileName,false);
        }
    }

    final boolean isPendingDownload(String key)                // Has a download of this file been scheduled?
    {
        // False when nothing is pending, because the set is null then.
        return pendingDownloads!=null && key != null &&
                pendingDownloads.contains(key);
    }

    // Asynchronous download that doesn't overwrite a file already in the cache.
    public final boolean startDownload(String key)
    {
        return download(key,false,false,null);
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; for any other status nothing is sent. The
     * downloader's CANCELLED result is handled by FileDownloaderReceiver, which lowers the
     * download count.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap!=null && key != null && key.length()>0)
        {
            CacheItem.Status status=cacheMap.getStatus(key);
            if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING)
            {
                Intent intent =new Intent("com.example.badshahnewsongs.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.example.badshahnewsongs.extra.FROM_URI",key);
                intent.putExtra("com.example.badshahnewsongs.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.example.badshahnewsongs.extra.AUDIO_CACHE_FILENAME",currentFile);
                startService(intent);
            }
        }
    }

    // Delete the cached file of the given key
    public final boolean deleteCacheFile(String key)
    {
        // Returns true whenever the map reports the key as cached, even when the path is empty or
        // the later delete fails. A failure is reported afterwards as an ERROR broadcast.
        boolean result=false;
        if (cacheMap!= null && key != null && key.length()>0 && CacheSettings.isEnabled())
        {
            if (cacheMap.isInCache(key))
            {
                final String path=cacheMap.getPath(key);
                if (path!=null && path.length()>0)
                {
                    File f=new File(path);
                    // If the file is already gone, the map is updated at once and no DELETED
                    // broadcast is sent.
                    if (f.exists())
                    {
                        FileDeleter del=new FileDeleter(
                                new FileDeleter.DeleteCallback()
                                {
                                    @Override
                                    public final void onDeleted(boolean result)
                                    {
                                        if (result)
                                        {
                                            cacheMap.setDownloaded(key,false);
                                            cacheMap.setStatus(key,CacheItem.Status.READY);
                                            broadcastDeleted(key,path);
                                        }
                                        else broadcastError(key,getString(R.string.unable_to_delete_file,path));
                                    }
                                });
                        // The outcome arrives later through the callback, which updates the map
                        // and broadcasts DELETED or ERROR.
                        del.execute(path);
                    }
                    else
                    {
                        cacheMap.setDownloaded(key,false);
                        cacheMap.setStatus(key,CacheItem.Status.READY);
                    }
                }
                result=true;
            }
        }
        return result;
    }

    // Returns the CacheItem for the given URI
    public final CacheItem getCacheItem(String key)
    {

        // With no map, such as after onDestroy, an empty item is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // Returns true if the cache map has an entry for the given key.
    public final boolean isDownloaded(String key)
    {
        if (cacheMap!=null)
            return cacheMap.contains(key);
        return false;
    }

    // Returns true if the cache map says the data of the given key is in the cache.
    public final boolean isInCache(String key)
    {
        if (cacheMap!=null)
            return cacheMap.isInCache(key);
        return false;
    }

    // Returns the path of the file where the data of the given URI has been saved.
    public final String getCachedPath(String key)
    {
        // Returns an empty string instead of null when there is no map.
        if (cacheMap!=null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * LOADED broadcast naming the file whose data was loaded or merged.
     */
    final void broadcastLoaded(String fileName)
    {
        broadcaster.sendBroadcast(new Intent()
                .setAction("com.example.badshahnewsongs.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.badshahnewsongs.extra.FILENAME",fileName));
    }

    /**
     * CANCELLED broadcast naming the file whose load or save was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        broadcaster.sendBroadcast(new Intent()
                .setAction("com.example.badshahnewsongs.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.badshahnewsongs.extra.FILENAME",fileName));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first, because registering receivers below and every broadcast depend on it.
        broadcaster=android.support.v4.content.LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setStorage(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later requires the channel before a notification with channel id
        // "audio_cache" can be shown. Creating it again with the same id keeps the user's existing
        // channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String channelId="audio_cache";
            NotificationChannel channel=new NotificationChannel(channelId,getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. It is replaced only when missing or when it
        // is the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // Items of the current map report their status changes through itemListener, which
        // timestamps and broadcasts them.
        cacheMap.itemListener=itemListener;
        // Each receiver listens for the results of one worker: downloader, saver, loader and
        // updater.
        if (downloaderReceiver == null)
        {
            IntentFilter filt = new IntentFilter("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADED");
            filt.addAction("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADING");
            filt.addAction("com.example.badshahnewsongs.FileDownloader.broadcast.PROGRESS");
            filt.addAction("com.example.badshahnewsongs.FileDownloader.broadcast.CANCELLED");
            filt.addAction("com.example.badshahnewsongs.FileDownloader.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filt);
        }
        if (saverReceiver==null)
        {
            IntentFilter filt = new IntentFilter("com.example.badshahnewsongs.AudioCacheSaver.broadcast.SAVED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheSaver.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filt);
            // Starts with no save in flight, so the first startSaver call is not blocked.
            savingFile = "";
        }
        if (loaderReceiver==null)
        {
            IntentFilter filt = new IntentFilter("com.example.badshahnewsongs.AudioCacheLoader.broadcast.LOADED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filt.addAction("com.example.badshahnewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheLoader.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filt);
            // Starts with no load in flight, so the first loadFile call is not blocked.
            loadingFile="";
        }
        if (updaterReceiver==null)
        {
            IntentFilter filt = new IntentFilter("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.SAVED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filt.addAction("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.ERROR");
            filt.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filt);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so late worker results no longer reach a map that is being
        // detached.
        if (downloaderReceiver!=null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile = "";
        }
        if (loaderReceiver!=null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile = "";
        }
        if (updaterReceiver!=null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // The save starts after the saver receiver is removed, so its SAVED result does not reach
        // this instance.
        saveCache();
        if (cacheMap!=null)
        {
            // The map may stay in the static registry, so its listeners are cleared and it keeps
            // no reference to this service.
            cacheMap.itemListener=null;
            cacheMap.mapListener=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.example.badshahnewsongs.AudioCache.action.START"))
            ;
        else if (action.equals("com.example.badshahnewsongs.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to the current cache file.
            String fileNameString = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
            if ((fileNameString==null || fileNameString.length()==0) && currentFile != null && currentFile.length()>0)
                fileNameString = currentFile;
            // With ONLY_IF_CHANGED true, the save runs only when hasUnsavedChanges is true;
            // otherwise it always runs.
            if(!intent.getBooleanExtra("com.example.badshahnewsongs.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges())
                saveFile(fileNameString);
        }
        else if (action.equals("com.example.badshahnewsongs.AudioCache.action.LOAD_CACHE"))
        {
            String fileNameString = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
            if ((fileNameString == null || fileNameString.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileNameString = currentFile;
            loadFile(fileNameString);
        }
        else if (action.equals("com.example.badshahnewsongs.AudioCache.action.SET_ITEM"))
            ;
        else if (action.equals("com.example.badshahnewsongs.AudioCache.action.DOWNLOAD"))
        {
            // Maps the start intent's extras onto download, with OVERWRITE and AUTOPLAY defaulting
            // to false.
            download(intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.badshahnewsongs.extra.OVERWRITE",false),
                    intent.getBooleanExtra("com.example.badshahnewsongs.extra.AUTOPLAY",false),
                    (PendingIntent) intent.getParcelableExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.badshahnewsongs.AudioCache.action.DELETE"))
        {
            deleteCacheFile(intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI"));
        }
        // The system does not recreate this service after killing it unless start intents are
        // still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Handles downloader results. A result applies when its cache file is current or the current
     * map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.AUDIO_CACHE_FILENAME");
            // False when the result has no cache-file name or names another file.
            final boolean isCurrent=fileName != null && fileName.equals(currentFile);
            if("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        String originalPath = intent.getStringExtra("com.example.badshahnewsongs.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Keys the downloader reports as started also count as pending, so cancel
                        // and error results for them lower the download count.
                        addPendingDownload(key);
                        broadcaster.sendBroadcast(new Intent()
                                .setAction("com.example.badshahnewsongs.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.example.badshahnewsongs.extra.FROM_URI", key)
                                .putExtra("com.example.badshahnewsongs.extra.TO_PATH", originalPath));
                    }
                }
            }
            if ("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
                if (key!=null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        final String originalPath = intent.getStringExtra("com.example.badshahnewsongs.extra.TO_PATH");
                        cacheMap.setDownloaded(key,true);
                        cacheMap.setStatus(key,CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.badshahnewsongs.extra.AUTOPLAY",false))
                        {
                            PendingIntent autoPlayIntent=intent.getParcelableExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {}
                            }
                        }
                        // Must be computed before the key is removed below, because removal makes
                        // isPendingDownload false.
                        boolean decrement=isCurrent || isPendingDownload(key);
                        if (pendingDownloads!=null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads =null;
                            }
                        }
                        // Sent once for the current map. When the file is not current, the
                        // updater's SAVED result broadcasts as well.
                        broadcastDownloaded(key,originalPath);
                        if (decrement)
                        {
                            // Example: two downloads running (count 2): the first result leaves 1;
                            // the second leaves 0, which saves the cache and removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads<=0)
                            {
                                activeDownloads=0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent)
                    {
                        // The download belongs to another cache file, so let the updater record it there
                        final String toPath = intent.getStringExtra("com.example.badshahnewsongs.extra.TO_PATH");
                        if (fileName!=null && !fileName.isEmpty() && key!=null && !key.isEmpty() && toPath!=null && !toPath.isEmpty())
                        {
                            // All original extras are copied, so AUTOPLAY and its intent travel
                            // with the request. The explicit extras then set the file, key and
                            // path the updater needs.
                            Intent upIntent = new Intent("com.example.badshahnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null)
                            {
                                upIntent.putExtras(intent.getExtras());
                            }
                            upIntent.putExtra("com.example.badshahnewsongs.extra.AUDIO_CACHE_FILENAME", fileName);
                            upIntent.putExtra("com.example.badshahnewsongs.extra.KEY", key);
                            upIntent.putExtra("com.example.badshahnewsongs.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, upIntent);
                        }
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
                if (key!=null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        // Both default to 0 when absent; they are narrowed to int for the
                        // notification's progress bar.
                        long done = intent.getLongExtra("com.example.badshahnewsongs.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.badshahnewsongs.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.badshahnewsongs.extra.TO_PATH");
                        String progressInfo = "";
                        // Show only the file name part of the path
                        if (toPath != null) {
                            progressInfo = toPath;
                            // Example: "/data/x/song.mp3" has its last '/' at index 7, giving
                            // "song.mp3". A path with only backslashes is split at its last '\\'
                            // instead.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                progressInfo = progressInfo.substring(slashPos + 1);
                            }
                        }
                        Notification note = createNotificationBuilder()
                                .setContentText(progressInfo)
                                .setProgress((int)total, (int)done,false)
                                .build();
                        // Uses the foreground notification's id, so the same notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification,note);
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
                if (key!=null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Only current or pending keys lower the count; a result for another
                        // file's key that is not pending leaves it unchanged.
                        if (isCurrent || isPendingDownload(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
                if (key!=null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(key))
                    {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String msg = intent.getStringExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the key as FILE;
                        // otherwise the generic ERROR without a message is sent.
                        if (msg != null && msg.length()>0)
                        {
                            broadcaster.sendBroadcast(new Intent()
                                    .setAction("com.example.badshahnewsongs.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE",msg).putExtra("com.example.badshahnewsongs.extra.FILE",key));
                        }
                        else
                            broadcastError();
                        if (isCurrent || isPendingDownload(key))
                        {
                            if (pendingDownloads!=null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads =null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads<=0)
                            {
                                activeDownloads=0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles saver results. Results for a file other than savingFile are ignored. Each outcome
     * clears savingFile and starts any pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if("com.example.badshahnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // Only SAVED updates lastSaveTime; after CANCELLED or ERROR the changes still
                    // count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcaster.sendBroadcast(new Intent()
                            .setAction("com.example.badshahnewsongs.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.badshahnewsongs.extra.FILENAME",fileName));
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length()>0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results, both for plain loads started by loadFile and for merge loads started
     * by loadIfPresent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.badshahnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                if (fileName != null && fileName.length()>0)
                {
                    // Set only by loadIfPresent. Such a load absorbs another file into the current
                    // cache instead of switching to it.
                    boolean mergeAndDelete=intent.getBooleanExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE",false);
                    if(mergeAndDelete)
                    {
                        mergeAndDelete=false;
                        // The loaded map becomes current with the current data merged in, and is
                        // registered under the current name. The source file is then deleted from
                        // the app's files directory, flagged not found, and dropped from the
                        // registry.
                        if (fileName.length()>0 && !fileName.equals(currentFile))
                        {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null)
                            {
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    FileDeleter del = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean result) {

                                                }
                                            });
                                    del.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // Reused as a success flag: LOADED is broadcast only when a loaded
                                // map was found and merged.
                                mergeAndDelete = true;
                            }
                        }
                        if (mergeAndDelete)
                        {
                            // Marks the merged data as unsaved, so the next saveCache writes it
                            // under the current file.
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A plain load applies only while its file is still current; a result for a
                    // file switched away from is not used.
                    if (fileName.equals(currentFile))
                    {
                        // canLoad true merges changes made during the load into the loaded map
                        // before it becomes current.
                        switchCache(fileName,true);
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.example.badshahnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }
            if ("com.example.badshahnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE",false);
                // For merge loads a missing file is only flagged, so loadIfPresent does not try it
                // again, and no error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this,fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.example.badshahnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.example.badshahnewsongs.extra.FILENAME");
                boolean mergeAndDelete=intent.getBooleanExtra("com.example.badshahnewsongs.extra.MERGE_AND_DELETE",false);
                // Merge-load errors are silent; only an error for the file in loadingFile is
                // broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads belonging to a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.KEY");
                if(key!=null && key.length() > 0)
                {
                    String originalPath= intent.getStringExtra("com.example.badshahnewsongs.extra.PATH");
                    // Playback starts from here for downloads whose result went to the updater
                    // rather than to the current map.
                    if (intent.getBooleanExtra("com.example.badshahnewsongs.extra.AUTOPLAY",false))
                    {
                        PendingIntent autoPlayIntent=intent.getParcelableExtra("com.example.badshahnewsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    // A key still pending here had a DOWNLOADED result that did not match the
                    // current map, so the count was not lowered then and is lowered now. Otherwise
                    // only the broadcast is sent.
                    if(isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key,originalPath);
                        activeDownloads--;
                        if (activeDownloads<=0)
                        {
                            activeDownloads=0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key,originalPath);
                }
                return;
            }
            if("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.KEY");
                if(key!=null && key.length()>0)
                {
                    // No broadcast is sent for cancelled updates; only the pending key and the
                    // download count are updated.
                    if(isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if("com.example.badshahnewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.badshahnewsongs.extra.KEY");
                if(key!=null && key.length() > 0)
                {
                    // As with cancellation, an updater error only updates the pending key and the
                    // download count.
                    if(isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
