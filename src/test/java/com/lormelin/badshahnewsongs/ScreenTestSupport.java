package com.lormelin.badshahnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        if (server != null) {
            server.stop(0);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
