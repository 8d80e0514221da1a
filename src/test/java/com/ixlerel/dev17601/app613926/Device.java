/*
 * Each Device owns fresh service instances, created lazily and registered so the app's bindService
 * calls reach the same objects the test fetches. The HTTP server, its page table and the request
 * counter are static and shared by every Device in the JVM. Time moves only when the caller
 * settles: each step idles the main looper, delivers queued startService intents one at a time and
 * sleeps 10 ms.
 */
package com.ixlerel.dev17601.app613926;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for runs and tests under Robolectric: it creates the app's services when
 * they are bound or started (Robolectric only records those calls), decodes every media source as a
 * 3-minute track, and serves the playlists' remote files, podcast feed and stream status page from
 * a loopback HTTP server on localhost:8089, the base URL the string resources name.
 */
final class Device {
    static final String BASE = "http://localhost:8089/";
    static final int DURATION = 180000;

    private static HttpServer server;
    /** Path -> {content type, body}; tests may add or replace entries. */
    static final Map<String, Object[]> pages = new HashMap<>();
    /**
     * Incremented on server threads and read by tests, hence atomic.
     */
    static final AtomicInteger requests = new AtomicInteger();
    /** Milliseconds slept between 1 kB chunks of audio files (a slow network for cancel tests). */
    static volatile int chunkDelay;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class and held per Device, so a new Device brings new service instances.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Device() {
        serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The binder comes from the instance service() keeps, so a screen that binds AudioService
        // talks to the same object the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Registered for this action-less intent only, so just a bind with that exact intent
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The map is keyed by the class it holds, so the unchecked cast matches; create() runs
        // once per class per Device.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs the main looper and hands started services their intents for about the given time. */
    void settle(long millis) {
        // do-while runs at least one step even for 0 ms; each step sleeps 10 ms, so settle(100) is
        // about ten steps.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Like settle, until the condition holds (or 20 s pass). */
    boolean settleUntil(BooleanSupplier condition) {
        // The condition is checked after each step, never before the first; after 20 s it returns
        // false, so the caller's assertion fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every started intent is
        // delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric lists bindService intents with the started ones; the app binds
                // AudioCacheService with no action and starts it only with one.
                if (intent.getAction() == null && !IntentService.class.isAssignableFrom(type)) continue;
                // startId grows with each delivery and is shared by all service types.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            // The pause gives download and server threads time to progress between steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts an activity the way the launcher does and waits for its playlist to show. */
    <T extends Activity> T launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        // setup() brings the activity to resumed and visible, so its views are laid out before
        // rows are read.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        T activity = controller.get();
        // The wait ends once some row shows and none is titled "Weekly Podcast", the channel title
        // of the served feed; a false result after 20 s is ignored and the activity is returned
        // anyway.
        settleUntil(() -> titles(activity).size() > 0 && !titles(activity).contains("Weekly Podcast"));
        settle(200);
        return activity;
    }

    /** The entry of the row's long-press menu with that label (null if absent), built as Android builds it. */
    static MenuItem rowMenuItem(Activity screen, String title, String label) {
        RecyclerView list = list(screen);
        // An exact 1000 by 3000 px layout makes the RecyclerView bind rows even when the window
        // has not laid it out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A missing title gives position -1, for which no view holder exists.
        list.findViewHolderForAdapterPosition(titles(screen).indexOf(title)).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles the screen's list shows. */
    static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(activity);
        // A screen without the list or its adapter yields an empty list rather than failing.
        PlaylistAdapter adapter = list == null ? null : (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    static synchronized void serve() {
        // Synchronized with this check, only the first Device starts the server and fills pages;
        // later ones reuse both as they stand.
        if (server != null) return;
        byte[] audio = new byte[64 * 1024];
        // 64 KB of a repeating byte pattern, so content checks compare real bytes; one array backs
        // all five audio paths.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
        for (String name : new String[]{"morning", "interview", "evening", "episode1", "episode2"}) {
            pages.put("/audio/" + name + ".mp3", new Object[]{"audio/mpeg", audio});
        }
        pages.put("/feed.xml", new Object[]{"application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly Podcast</title>"
                + "<item><title>Episode 1</title><description>The first episode</description><enclosure url=\"" + BASE + "audio/episode1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Episode 2</title><description>The second episode</description><enclosure url=\"" + BASE + "audio/episode2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8)});
        // Through StreamMetadataTask.bodyText and StreamInfo.parse this gives 3 listeners, status
        // 1, peak 10, max 100, 2 unique, bitrate 128 and the title "Live Song".
        pages.put("/7.html", new Object[]{"text/html", "<html><body>3,1,10,100,2,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8)});
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        } catch (IOException e) {
            // The fixed port allows one server per machine; another process on 8089 makes every
            // Device constructor throw.
            throw new IllegalStateException("port 8089 is taken", e);
        }
        server.createContext("/", exchange -> {
            // Counted before the lookup, so requests answered with 404 count too.
            requests.incrementAndGet();
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream ignored = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) ignored.write(buffer, 0, n);
            }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) page[1];
            exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            // The exact length is declared, so the client sees a fixed-size body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 1024) {
                    out.write(body, offset, Math.min(1024, body.length - offset));
                    // The sleep follows every chunk, the last included: 64 chunks at 20 ms take
                    // about 1.3 s.
                    if (chunkDelay > 0) Thread.sleep(chunkDelay);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (a cancelled download)
            }
            exchange.close();
        });
        // A cached pool serves overlapping requests at once; daemon threads let the JVM exit even
        // though the server is never stopped.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "loopback-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }
}
