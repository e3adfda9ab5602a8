/*
 * Requests are handled one at a time on the IntentService worker thread, but onStartCommand runs
 * on the main thread as each intent arrives, so a CANCEL is stored in cancelTimes before the
 * worker reaches the request it targets. onHandleIntent checks isCancelled before connecting and
 * again after each buffer read, so a cancel takes effect between reads. Each answer goes through
 * send, which merges the request's extras with the result's, so it carries the request's FROM_URI
 * and TIMESTAMP.
 */
package com.lormelin.badshahnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and answers with the local
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras. A CANCEL is noted as soon as it arrives: a request for its FROM_URI made before its
 * TIMESTAMP ends CANCELLED, also while it runs, and leaves no file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Holds the latest cancel time for each FROM_URI, and a later CANCEL for the same uri replaces
     * it; it is concurrent because the main thread writes it while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel is recorded here so it counts at once; the CANCEL intent still joins the
        // queue, and onHandleIntent ignores it because it has an action.
        if ("com.example.badshahnewsongs.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI"),
                    intent.getLongExtra("com.example.badshahnewsongs.extra.TIMESTAMP", 0L));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        // A request counts as cancelled when its TIMESTAMP is not later than the cancel time: a
        // cancel at 1000 stops requests stamped 1000 or earlier, while one stamped 1001 still
        // runs.
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(String action, Intent request, Intent extras)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request)
                .putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Download requests carry no action.
        if (intent.getAction() != null)
            return;
        String uri = intent.getStringExtra("com.example.badshahnewsongs.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.badshahnewsongs.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.example.badshahnewsongs.extra.TIMESTAMP", 0L);
        if (isCancelled(uri, timestamp))
        {
            send("com.example.badshahnewsongs.FileDownloader.broadcast.CANCELLED", intent, new Intent());
            return;
        }
        send("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADING", intent, new Intent());
        HttpURLConnection connection = null;
        OutputStream out = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.badshahnewsongs.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.example.badshahnewsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameter is compared, trimmed and lower-cased:
            // "Text/HTML; charset=UTF-8" becomes "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            // An unknown length (-1) is sent as 0.
            long total = Math.max(connection.getContentLength(), 0);
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[65536];
                long done = 0, reported = 0;
                int n;
                // The loop ends at the end of the stream or once a cancel is noted; the buffer
                // read in that last pass is not written.
                while ((n = in.read(buffer)) > 0 && !isCancelled(uri, timestamp))
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - reported >= 500)
                    {
                        // reported starts at 0, so the first buffer always sends a report.
                        reported = System.currentTimeMillis();
                        send("com.example.badshahnewsongs.FileDownloader.broadcast.PROGRESS", intent, new Intent()
                                .putExtra("com.example.badshahnewsongs.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.badshahnewsongs.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Checked again after the streams close, so a cancel that broke the loop deletes the
            // partial file before CANCELLED is sent.
            if (isCancelled(uri, timestamp))
            {
                file.delete();
                send("com.example.badshahnewsongs.FileDownloader.broadcast.CANCELLED", intent, new Intent());
            }
            else send("com.example.badshahnewsongs.FileDownloader.broadcast.DOWNLOADED", intent, new Intent());
        }
        catch (IOException e)
        {
            // A file begun by this download is not left behind
            if (out != null)
                file.delete();
            send("com.example.badshahnewsongs.FileDownloader.broadcast.ERROR", intent, new Intent()
                    .putExtra("com.example.badshahnewsongs.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
