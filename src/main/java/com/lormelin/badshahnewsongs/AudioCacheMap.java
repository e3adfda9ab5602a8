package com.lormelin.badshahnewsongs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: one CacheItem per track uri (the key) with its status,
 * downloaded flag, local file name in the download folder and stored playback position.
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read it with save and load.
 * A downloaded track's local file: AudioCacheService.getCacheMap(cacheFile), then isInCache and
 * getPath of its uri.
 */
public class AudioCacheMap
{
    public interface Listener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    // The download folder in the app's storage, set by AudioCacheService.onCreate
    private static String downloadDirectory = "";

    public Listener mapListener;
    public CacheServiceApi.StatusListener itemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener)
    {
        mapListener = listener;
    }

    static void setStorage(Context context)
    {
        downloadDirectory = new File(context.getFilesDir(), "downloads").getPath();
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // The other map's entries replace those of this map.
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress)
    {
        entry(key).position = progress;
    }

    // Creates the entry of an unknown key. Only a change of status is passed to itemListener.
    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = entry(key);
        if (item.status != status)
        {
            item.status = status;
            if (itemListener != null)
                itemListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        entry(key).downloaded = downloaded;
    }

    public boolean isInCache(String key)
    {
        return getItem(key).downloaded;
    }

    /**
     * The full path of the key's local file, "" when it has none. The screens pass CacheItem.path,
     * the file name itself: a name that is no key is taken as a file in the download folder.
     */
    public String getPath(String key)
    {
        String name = contains(key) ? items.get(key).path : key;
        return name != null ? new File(downloadDirectory, name).getPath() : "";
    }

    public String getDownloadDirectory()
    {
        return downloadDirectory;
    }

    public String makeFileName(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name.replaceAll("[^\\w.-]", "_") : "");
    }

    public void setFileName(String key, String fileName)
    {
        entry(key).path = fileName;
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key)
    {
        return items.containsKey(key);
    }

    // Writes the entries to the named file in the app's files folder.
    void save(Context context, String fileName) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            for (Map.Entry<String, CacheItem> e : items.entrySet())
            {
                CacheItem item = e.getValue();
                out.writeBoolean(true);
                out.writeUTF(e.getKey());
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.position);
            }
            out.writeBoolean(false);
        }
        finally
        {
            out.close();
        }
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            while (in.readBoolean())
            {
                CacheItem item = map.entry(in.readUTF());
                String path = in.readUTF();
                item.path = path.length() > 0 ? path : null;
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.position = in.readInt();
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }
}
