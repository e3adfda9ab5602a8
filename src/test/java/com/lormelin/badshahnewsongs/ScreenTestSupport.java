package com.lormelin.badshahnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plumbing for the screen tests: a screen started from its launcher entry, the app's services run
 * in the test (bound ones connected, started ones handed their intents, IntentServices' workers
 * run to the end), AsyncTasks run at once, every media source plays (the device's part), and a
 * server on loopback.
 */
public final class ScreenTestSupport {

    public static final int DURATION = 90000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;
    private int startId;

    public ScreenTestSupport() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A process ends with each test on a device; here statics outlive it: the local broadcast
        // manager (with the last test's receivers) and the cache registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        bindable(AudioService.class, "com.example.badshahnewsongs.audio.action.START", true);
        bindable(AudioService.class, "com.example.badshahnewsongs.audio.action.PLAY", false);
        bindable(AudioCacheService.class, null, true);
    }

    /**
     * Binding the service by an intent with this action connects to the test's instance. Robolectric
     * also lists a bind as a start: onlyBound says the intent is never meant to start the service.
     */
    public void bindable(Class<? extends Service> type, String action, boolean onlyBound) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
        if (onlyBound) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // The worker waits for pump, as a request that comes in meanwhile would
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
            }
            services.put(type, service);
        }
        return (T) service;
    }

    /** The screen's launcher entry, as the launcher finds it in the manifest. */
    public <T extends Activity> ActivityController<T> start(Class<T> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(screen,
                        main.setComponent(new ComponentName(app, screen))).setup();
                screens.add(controller);
                pump();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " is not a launcher entry");
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    public void pump() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                    started.add(intent);
                }
            }
            if (started.isEmpty()) {
                return;
            }
            // All are handed over before the workers run, as a cancel that came in meanwhile would be.
            for (Intent intent : started) {
                service(classOf(intent)).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows the list shows, laid out. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The rows the screen's list shows, laid out. */
    public static List<View> rows(Activity screen) {
        return rows((RecyclerView) screen.findViewById(R.id.recycler));
    }

    /** The text of the view with this id in each row. */
    public static List<String> rowTexts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    public void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** Taps the row and returns the player. */
    public AudioService playing(Activity screen, int position) {
        rows(screen).get(position).performClick();
        pump();
        return service(AudioService.class);
    }

    /** The groups of the entries of the row's context menu. */
    public static List<Integer> groups(Activity screen, int position) {
        ListView items = contextMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            groups.add(((MenuItem) items.getItemAtPosition(i)).getGroupId());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    public static void choose(Activity screen, int position, int group) {
        ListView items = contextMenu(screen, position);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(items, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private static ListView contextMenu(Activity screen, int position) {
        if (!rows(screen).get(position).performLongClick()) {
            throw new AssertionError("no context menu");
        }
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Writes the playlist file a screen's manager loads, with these tracks in place of the
     * section's: the first a bundled asset, one ending in /live a live stream, the others remote files.
     */
    public void writePlaylist(Class<? extends Activity> screen, String folder, String file, String[] files, String[] titles) throws IOException {
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            descriptions[i] = "track " + i;
            types[i] = (i == 0 ? "ASSET" : files[i].endsWith("/live") ? "LIVE_STREAM" : "FILE");
        }
        Playlist playlist = new Playlist.PlaylistExpander(screen.getName(), folder).expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, file);
    }

    /** A bundled track, a remote file and a live stream, the last two served on loopback. */
    public String[] loopbackFiles() throws IOException {
        byte[] audio = new byte[4096];
        return new String[]{"intro.wav", serve("/track2.mp3", "audio/mpeg", audio), serve("/live", "audio/mpeg", audio)};
    }

    /** The user's answer on the system screen that lets the app write system settings. */
    public void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Serves body at path on loopback; returns its address. */
    public String serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void close() {
        // A screen left running would carry its pending frames into the next test's clock.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop(0);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
