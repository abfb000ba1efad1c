/*
 * Drives AudioCacheService under Robolectric, with a local HTTP server as the audio source. Each
 * test starts the service, reaches it through its ServiceBinder, and acts on it by bound calls or
 * start intents. It then runs the IntentServices that were started, one after another, and checks
 * the map, the files on disk and the local answers collected by Broadcasts. The tmpdir property
 * changed in setUp is restored in tearDown.
 */
package com.caldarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Name prefixes the service uses for actions, answers and extras; each test appends the
     * suffix.
     */
    private static final String ACTION = "com.caldarel.AudioCache.action.";
    private static final String BROADCAST = "com.caldarel.AudioCache.broadcast.";
    private static final String EXTRA = "com.caldarel.extra.";
    /**
     * Filled with seeded random bytes in setUp and served for every .mp3 path.
     */
    private static final byte[] AUDIO = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Android names the app's cache folder as java.io.tmpdir.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // File deletions run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Seed 1 makes the bytes the same on every run.
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing by suffix: .mp3 gets the audio as audio/mpeg, anything else a small HTML
            // body as text/html, and .missing a 404. One server thus covers success, a refused
            // type and an HTTP error.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.endsWith(".missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Records these service answers in arrival order for the assertions.
        broadcasts = new Broadcasts(app, BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        // Start id 1 goes to the START intent; later start commands use 2.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.close();
        server.stop(0);
        // Restoring the property keeps later tests on the real temp folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service that has been started, in order, as Android would, with its answers. */
    private void runStartedServices() throws ClassNotFoundException {
        // Idling first delivers pending broadcasts, which may start further services.
        idle();
        // Services are taken in start order until none is left, so a chain such as downloader then
        // updater finishes within one call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each IntentService is created, given its intent and destroyed, as one real run would
            // be.
            Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
            idle();
        }
    }

    private void start(Intent intent) {
        // Delivers the intent to the running service as a new start command, without going through
        // startService.
        service.onStartCommand(intent, 0, 2);
    }

    private String downloadSong() throws Exception {
        String uri = url("/music/song.mp3");
        assertTrue(service.downloadItem(uri));
        // downloadItem only starts services; runStartedServices carries out the fetch and its
        // follow-ups.
        runStartedServices();
        return uri;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSendsAutoplay() throws Exception {
        // Collects the notification's progress at each PROGRESS broadcast, to check what the user
        // would have seen.
        final List<Integer> progressShown = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        BroadcastReceiver progressReader = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        // Registered only for the length of this download, with the default category that every
        // answer carries.
        IntentFilter progressFilter = new IntentFilter("com.caldarel.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReader, progressFilter);
        String uri = url("/music/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The service must be in the foreground while the download is queued.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        runStartedServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReader);

        String path = service.getItemPath(uri);
        // The cached file is named after the URI's last segment inside the cache folder, here
        // tmpdir plus "/audio/song.mp3".
        assertEquals(new File(service.getCachePath(), "song.mp3").getPath(), path);
        assertEquals(service.getCachePath(), service.getItemDirectory(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        List<String> actions = broadcasts.actions();
        // DOWNLOADING must be answered before DOWNLOADED.
        assertTrue(actions.indexOf(BROADCAST + "DOWNLOADING") < actions.indexOf(BROADCAST + "DOWNLOADED"));
        assertTrue(actions.contains(BROADCAST + "DOWNLOADING"));
        assertEquals(path, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The last progress shown equals the body size, 5000, from the final PROGRESS broadcast.
        assertEquals(Integer.valueOf(AUDIO.length), progressShown.get(progressShown.size() - 1));
        // The AUTOPLAY pending intent is fired once the file is in place.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI answers ALREADY_IN_CACHE without starting any service,
        // and the service leaves the foreground.
        assertTrue(service.downloadItem(uri));
        idle();
        assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorAreReported() throws Exception {
        // page.html is served as text/html, which is refused by type; gone.missing answers 404.
        for (String uri : Arrays.asList(url("/page.html"), url("/gone.missing"))) {
            service.downloadItem(uri);
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
        }
        List<String> messages = new ArrayList<>();
        for (Intent error : broadcasts.received)
            if ((BROADCAST + "ERROR").equals(error.getAction()))
                messages.add(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(2, messages.size());
        // Messages arrive in loop order: the refused type first, then the HTTP error.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloadSong();
        String path = service.getItemPath(uri);

        // The deletion result arrives on the main looper, hence the idle before checking.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(uri, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        // A second delete of the same URI, and a delete of a URI never fetched, both return false.
        assertFalse(service.deleteItem(uri));
        assertFalse(service.deleteItem(url("/never/fetched.mp3")));
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedWaitsForAChange() throws Exception {
        service.setItemStatus("http://example.org/a.mp3", CacheItem.Status.QUEUED);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"));
        runStartedServices();

        assertEquals("saved-cache", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back shows the queued item was written.
        assertTrue(AudioCacheMap.load(app, "saved-cache").contains("http://example.org/a.mp3"));

        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With no change since the save, ONLY_IF_CHANGED starts no saver.
        start(onlyIfChanged);
        assertNull(shadowOf(app).getNextStartedService());

        Thread.sleep(5);
        // A new item counts as a change, so the next request saves again.
        service.setItemStatus("http://example.org/b.mp3", CacheItem.Status.QUEUED);
        start(onlyIfChanged);
        runStartedServices();
        assertTrue(AudioCacheMap.load(app, "saved-cache").contains("http://example.org/b.mp3"));
    }

    @Test
    public void loadCacheMakesTheStoredItemsCurrentAndReloads() throws Exception {
        // A separate map with capacity 10 is written straight to a file and then loaded through
        // the service.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("http://example.org/a.mp3", "/somewhere/a.mp3");
        stored.setAvailable("http://example.org/a.mp3", true);
        stored.save(app, "stored-cache");

        service.loadCache("stored-cache", false);
        runStartedServices();
        assertTrue(service.isCached("http://example.org/a.mp3"));
        assertEquals("/somewhere/a.mp3", service.getItemPath("http://example.org/a.mp3"));

        // A LOAD_CACHE without a file name starts a loader again, so the two loads give two LOADED
        // answers.
        start(new Intent(ACTION + "LOAD_CACHE"));
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStartedServices();
        assertEquals(2, Collections.frequency(broadcasts.actions(), BROADCAST + "LOADED"));
    }

    @Test
    public void loadingAMissingOrBrokenFileReportsAnError() throws Exception {
        // Text that is not a JSON array, so loading it must fail.
        try (OutputStream out = app.openFileOutput("broken-cache", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes("UTF-8"));
        }
        for (String fileName : Arrays.asList("missing-cache", "broken-cache")) {
            int errors = broadcasts.received.size();
            service.loadCache(fileName, false);
            runStartedServices();
            // Exactly one ERROR arrives per file, whether the file is missing or unreadable.
            assertEquals(Arrays.asList(BROADCAST + "ERROR"), broadcasts.actions().subList(errors, broadcasts.received.size()));
        }
    }

    @Test
    public void mergeAndDeleteLoadMergesTheOtherFileAndDeletesIt() throws Exception {
        service.loadCache("current-cache", false);
        service.setItemAvailable("http://example.org/mine.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setAvailable("http://example.org/theirs.mp3", true);
        other.save(app, "other-cache");

        // The loader is started directly with MERGE_AND_DELETE. Its items must join the current
        // map, its file must go, and no map may stay registered under its name.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        assertTrue(service.isCached("http://example.org/mine.mp3"));
        assertTrue(service.isCached("http://example.org/theirs.mp3"));
        assertFalse(app.getFileStreamPath("other-cache").exists());
        assertNull(AudioCacheService.getCacheMap("other-cache"));
        assertEquals("other-cache", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.loadCache("first-cache", false);
        String uri = url("/music/song.mp3");
        // The download is queued while first-cache is current. Switching to second-cache before
        // the services run makes the result belong to a file that is no longer current.
        service.downloadItem(uri);
        service.loadCache("second-cache", false);
        runStartedServices();

        assertFalse(service.containsItem(uri));
        // The result ends up in first-cache's file, not in the current map.
        assertTrue(AudioCacheMap.load(app, "first-cache").isCached(uri));
        assertEquals(uri, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundServiceSetsItemsAndBroadcastsEachStatusChange() {
        String uri = "http://example.org/queued.mp3";
        assertFalse(service.containsItem(uri));
        // Position 3 and QUEUED are set by one call, whose STATUS_CHANGE broadcast is delivered on
        // idle.
        service.setItemStatusAt(uri, 3, CacheItem.Status.QUEUED);
        idle();

        assertTrue(service.containsItem(uri));
        assertFalse(service.isCached(uri));
        assertEquals(3, service.getItem(uri).position);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        Intent change = broadcasts.last(BROADCAST + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        // STATUS carries the constant's name.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheEldestFile() throws Exception {
        String uri = downloadSong();
        String path = service.getItemPath(uri);
        // Adding defaultCacheSize new items gives one more than the capacity, so the downloaded
        // song, as the eldest entry, is evicted on the last put.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setItemStatus("http://example.org/" + i + ".mp3", CacheItem.Status.READY);
        // Idling delivers the deletion result, which the service answers with DELETED.
        idle();

        assertFalse(service.containsItem(uri));
        assertFalse(new File(path).exists());
        // The DELETED answer names the removed file in TO_PATH.
        assertEquals(path, broadcasts.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
