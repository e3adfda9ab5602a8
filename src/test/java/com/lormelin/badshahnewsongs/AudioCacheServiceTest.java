/*
 * Tests AudioCacheService directly by asking it, through its methods or start intents, to download
 * from an HttpServer on loopback, then waiting for statuses, files, broadcasts and foreground
 * state. pump stands in for the system: it starts each service the code asked for on one
 * controller per class, then idles the main looper. await repeats pump with short sleeps until a
 * condition holds or it gives up. Error and saved broadcasts are collected from
 * LocalBroadcastManager, and tearDown undoes the static state that outlives a test.
 */
package com.lormelin.badshahnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService with its helper services, downloading from a server on loopback. Services the
 * code starts are run by the test, as the system would (pump).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the action and extra names the service uses. Tests build those names from it.
     */
    private static final String P = "com.example.badshahnewsongs.";
    /**
     * 100000 zero bytes serve as the audio body; the downloaded file's length is checked against
     * it.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance, as they
     * would under the system.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds /slow.mp3 after its first 1000 bytes until released, so a download can be caught part
     * way through.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each startCommand, giving every start a new id as the system would.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", AUDIO));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body of unknown length, so the client cannot tell when
            // the download will end.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            try
            {
                slowGate.await();
            }
            catch (InterruptedException e) {}
            out.write(AUDIO);
            ex.close();
        });
        // A pool thread per request keeps a handler blocked on the gate from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        // The gate is released before the server stops, so no handler thread is left waiting on
        // it.
        slowGate.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers go
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<? extends Service> c : started.values())
            c.destroy();
        // so does the registry, where the last save put the map
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().add("Content-Type", type);
        // A fixed length lets the client tell when the body is complete.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Runs the services the code started, on one instance per class, and the main looper.
    private void pump() throws Exception
    {
        Intent intent;
        // Keeps taking queued start requests until none remain, so a service started by another
        // service's startCommand is run in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (!started.containsKey(name))
                started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            started.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the callbacks and broadcasts the services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws Exception
    {
        // At most 500 rounds of pump plus a 10 ms sleep, roughly five seconds. The assert then
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            pump();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private CacheItem.Status status(String uri)
    {
        return service.getCacheItem(uri).status;
    }

    private long count(String action)
    {
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void downloadWritesFileAndDeleteCacheFileRemovesIt() throws Exception
    {
        String uri = url("/song.mp3");
        // The call returns true for a new address. The null pending intent means nothing is sent
        // when the download ends.
        assertTrue(service.download(uri, false, false, null));
        await(() -> status(uri) == CacheItem.Status.DOWNLOADED);
        CacheItem item = service.getCacheItem(uri);
        File file = new File(service.getCachedPath(uri));
        assertTrue(item.downloaded);
        assertEquals(AUDIO.length, file.length());
        // The screens ask with the entry's path: the same local file
        assertEquals(file.getPath(), service.getCachedPath(item.path));
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The first cache file chosen keeps what the cache held before
        service.switchToFile("audio_cache.dat");
        assertTrue(service.isInCache(uri));

        // The call returns at once; the file and the downloaded flag go later, so the test waits.
        assertTrue(service.deleteCacheFile(uri));
        await(() -> !file.exists() && !service.getCacheItem(uri).downloaded);
    }

    @Test
    public void autoPlayIntentIsSentAfterDownloadAndForCachedTrack() throws Exception
    {
        String uri = url("/song.mp3");
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // Every send of this pending intent adds one entry to played.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        service.download(uri, false, true, play);
        await(() -> played.size() == 1);
        // The track is already cached now, so the same call sends the play intent without a new
        // download.
        service.download(uri, false, true, play);
        await(() -> played.size() == 2);
        // A cached track starts no download, so no "Downloading" notification stays up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheFileIsLoadedByNextInstance() throws Exception
    {
        String uri = url("/song.mp3");
        service.switchToFile("audio_cache.dat");
        service.download(uri, false, false, null);
        // The first save comes after the download finishes.
        await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 1);
        // Progress and status are changed after that save. Destroying the service then causes a
        // second save that holds both.
        service.setItemProgress(uri, 1234);
        service.setItemStatus(uri, CacheItem.Status.PAUSED);
        controller.destroy();
        await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 2);

        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process has no registry
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchToFile("audio_cache.dat");
        // The saved map loads in the background, so the test waits until the entry shows the
        // paused status.
        await(() -> status(uri) == CacheItem.Status.PAUSED);
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(1234, item.position);
        assertTrue(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void cancelDownloadEndsCancelledWithNoFile() throws Exception
    {
        String uri = url("/slow.mp3");
        service.download(uri, false, false, null);
        File file = new File(service.getCachedPath(uri));
        // Waiting until the partial file exists makes sure the cancel lands on a download that is
        // in progress.
        await(() -> status(uri) == CacheItem.Status.DOWNLOADING && file.exists());
        service.cancelDownload(uri);
        // The cancel is delivered to the helper services before the gate opens. The rest of the
        // body then arrives for a download that is already cancelled.
        pump();
        slowGate.countDown();
        await(() -> status(uri) == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception
    {
        // A 404 answer and an HTML answer must each end in ERROR with no file left behind.
        for (String uri : new String[] {url("/missing.mp3"), url("/page")})
        {
            service.download(uri, false, false, null);
            await(() -> status(uri) == CacheItem.Status.ERROR);
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
        // The last broadcast is the one from the /page attempt. Its message names the content type
        // that was refused.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(url("/page"), error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadAndDeleteIntentsDoWhatTheBoundCallsDo() throws Exception
    {
        String uri = url("/song.mp3");
        // The download action with the address in the FROM_URI extra should do what download does,
        // and the delete action below should do what deleteCacheFile does.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 1);
        await(() -> service.getCacheItem(uri).downloaded);
        File file = new File(service.getCachedPath(uri));
        assertTrue(file.exists());
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        await(() -> !file.exists() && !service.getCacheItem(uri).downloaded);
    }
}
