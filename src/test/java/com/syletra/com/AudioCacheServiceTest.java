/*
 * Robolectric tests that drive AudioCacheService through start-command intents, direct calls and
 * the binder from onBind, against a local HttpServer that answers every path with a fixed-size
 * body. Services the code starts are not run by themselves: runNext takes the next started intent
 * of the wanted type and runs it, so each test alternates a command with runNext for
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Broadcasts records the
 * service's local broadcasts by action, and tests clear what it received between phases so each
 * await sees only new ones. Cache maps registered through putCacheMap and getCacheMap are static
 * and outlive one service instance.
 */
package com.syletra.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built by appending a suffix to these prefixes, so one changed
     * prefix breaks every lookup that uses it.
     */
    private static final String ACTION = "com.syletra.com.AudioCache.action.";
    private static final String BROADCAST = "com.syletra.com.AudioCache.broadcast.";
    private static final String LOADER = "com.syletra.com.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.syletra.com.extra.";
    /**
     * Body length of every response, including the 404, and so also the expected cached file
     * length and progress maximum.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Mounted storage makes StorageUtil.isAvailable report true for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // page.mp3 is served as HTML and missing.mp3 as 404; every other name as audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", name.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends a full SIZE body, so that failure comes from the status code and
            // not from a short response.
            exchange.sendResponseHeaders(name.equals("/missing.mp3") ? 404 : 200, SIZE);
            exchange.getResponseBody().write(new byte[SIZE]);
            exchange.close();
        });
        server.start();
        // Listens for every action the tests await; the loader and saver broadcasts use their own
        // prefixes rather than BROADCAST.
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "LOADED", LOADER + "LOADED", LOADER + "FILE_NOT_FOUND", LOADER + "ERROR",
                "com.syletra.com.AudioCacheSaver.broadcast.SAVED");
        // The START command runs before each test, and startMakesChannelAndRegistersReceivers
        // shows it makes the notification channel and the receivers that later tests rely on.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Registrations made through Broadcasts are removed here, so listeners from one test never
        // receive broadcasts of the next.
        Broadcasts.unregisterAll();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void command(Intent intent) {
        // Later commands reuse the same service instance with start id 2, keeping the state built
        // by earlier calls.
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** Starts the next service of the type that the code started, as Android would. */
    private <T extends Service> T runNext(Class<T> type) throws Exception {
        // A one-slot array lets the lambda hand back the intent it matched; each poll takes an
        // intent off the queue, so started intents of other types ahead of the wanted one are
        // dropped.
        Intent[] next = new Intent[1];
        Broadcasts.awaitThat(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        // A new instance is built from the captured intent, so it runs with exactly the extras the
        // service put on it.
        return Robolectric.buildService(type, next[0]).create().startCommand(0, 1).get();
    }

    /** The service as a bound caller gets it, through the binder that onBind returns. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns an IBinder, so the cast to ServiceBinder is unchecked.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /** Downloads the URI into the cache and gives the cached file's path. */
    private String cache(String key) throws Exception {
        // true means the key was queued; the downloader only runs once runNext starts it.
        assertTrue(service.cache(key));
        runNext(FileDownloader.class);
        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // Cleared so the caller's later awaits cannot match this download's broadcasts.
        broadcasts.received.clear();
        return path;
    }

    private AudioCacheMap saveMap(String filename, String presentKey) throws Exception {
        // The first argument bounds the item count, as mapPastCapacityDropsOldestItemAndItsFile
        // shows with 1; the flag makes contains true for the key, and the file goes to the app's
        // private files directory.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFlag(presentKey, true);
        map.save(app.getFileStreamPath(filename));
        return map;
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());

        // A downloader-style DOWNLOADING broadcast sent by hand; its relay as STATUS_CHANGE proves
        // the receivers were registered by START alone.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syletra.com.FileDownloader.broadcast.DOWNLOADING")
                .putExtra(EXTRA + "FROM_URI", "song").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        assertEquals("DOWNLOADING", broadcasts.await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void downloadCachesServedFileShowsProgressAndAutoplays() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progress = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification that PROGRESS made.
        new Broadcasts("com.syletra.com.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification at the moment PROGRESS arrives, which works because the
                // service's receiver handled the same broadcast first.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                assertEquals(SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        String key = url("song.mp3");
        // The download sends this PendingIntent when it finishes, which the assertion on the first
        // broadcast intent below checks.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.syletra.com.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        runNext(FileDownloader.class);

        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The DOWNLOADING broadcast already carries the final path, equal to the one in
        // DOWNLOADED, inside the service's audio cache directory.
        assertEquals(path, broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(service.getAudioCacheDir(), new File(path).getParent());
        assertEquals(SIZE, new File(path).length());
        assertTrue(service.contains(key));
        List<String> statuses = new ArrayList<>();
        for (Intent changed : broadcasts.all(BROADCAST + "STATUS_CHANGE")) {
            statuses.add(changed.getStringExtra(EXTRA + "STATUS"));
        }
        // Exactly these three statuses, in this order, are broadcast for one successful download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The last progress value equals SIZE, meaning the whole 20000-byte body was counted.
        assertEquals(SIZE, (int) progress.get(progress.size() - 1));
        // Once the only download ends, the service leaves the foreground and its notification is
        // removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("com.syletra.com.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        AudioCacheApi api = bind();
        // Caching a key already on disk still returns true, but answers ALREADY_IN_CACHE with the
        // same path and shows no notification.
        assertTrue(api.cache(key));
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedTypeAndHttpErrorFailTheItemAndEmptyUriStartsNothing() throws Exception {
        // page.mp3 fails on its text/html content type and missing.mp3 on its 404; both leave the
        // item in ERROR with no file at its path.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String key = url(name);
            assertTrue(service.cache(key));
            runNext(FileDownloader.class);
            broadcasts.await(BROADCAST + "ERROR");
            broadcasts.received.clear();
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getPath(key)).exists());
        }
        // An empty URI is refused outright: cache returns false, no service is started and the
        // foreground stays stopped.
        assertFalse(service.cache(""));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String key = url("song.mp3");
        String path = cache(key);
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));

        assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.contains(key));
        // Deleting keeps the item with status READY while contains becomes false; deleting a key
        // never cached returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        assertFalse(service.delete(url("unknown.mp3")));
    }

    @Test
    public void saveCacheWritesMapOnlyWhenChangedAndOnDestroy() throws Exception {
        // A status change marks the map as changed, so the first SAVE_CACHE starts
        // AudioCacheSaver.
        service.setStatus("song", CacheItem.Status.QUEUED);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runNext(AudioCacheSaver.class);
        assertEquals("saved", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("saved")).isRegistered("song"));

        // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // After switching to the "saved" file, a newer ERROR status makes onDestroy save the map
        // again, and the reloaded file shows ERROR.
        service.setCurrentCache("saved", false);
        Thread.sleep(5); // a change in the same millisecond as the save would not count as newer
        service.setStatus("song", CacheItem.Status.ERROR);
        // Cleared so the await below matches the save triggered by destroy, not the earlier one.
        broadcasts.received.clear();
        controller.destroy();
        runNext(AudioCacheSaver.class);
        broadcasts.await("com.syletra.com.AudioCacheSaver.broadcast.SAVED");
        assertEquals(CacheItem.Status.ERROR, AudioCacheMap.load(app.getFileStreamPath("saved")).getItem("song").status);
    }

    @Test
    public void loadCacheRegistersLoadedMapAndReportsMissingOrBrokenFile() throws Exception {
        saveMap("stored", "song");
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "stored"));
        runNext(AudioCacheLoader.class);
        broadcasts.await(LOADER + "LOADED");
        // A loaded map is registered in the static registry under its file name.
        assertTrue(AudioCacheService.getCacheMap("stored").contains("song"));
        // The same file can be loaded again.
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "stored"));
        runNext(AudioCacheLoader.class);

        // A file whose content is not a cache map, to make parsing fail.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken"))) {
            out.write("not a cache\n".getBytes("UTF-8"));
        }
        for (String name : new String[] {"absent", "broken"}) {
            broadcasts.received.clear();
            command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", name));
            runNext(AudioCacheLoader.class);
            broadcasts.await(BROADCAST + "ERROR");
            // Each bad file yields the service's ERROR plus exactly one loader broadcast:
            // FILE_NOT_FOUND for the absent name, ERROR for the unparseable one.
            assertEquals(1, broadcasts.all(name.equals("absent") ? LOADER + "FILE_NOT_FOUND" : LOADER + "ERROR").size());
        }
    }

    @Test
    public void setCurrentCacheAdoptsRegisteredMapOrLoadsTheFile() throws Exception {
        AudioCacheService bound = bind();
        bound.setStatus("mine", CacheItem.Status.QUEUED);
        AudioCacheMap registered = new AudioCacheMap(8, null);
        registered.setFlag("theirs", true);
        AudioCacheService.putCacheMap("registered", registered);

        // A name already in the registry is adopted as that very map, and with true the item set
        // before the switch, "mine", is still registered afterwards.
        bound.setCurrentCache("registered", true);
        assertSame(registered, bound.cacheMap);
        assertTrue(bound.contains("theirs"));
        assertTrue(bound.isRegistered("mine"));

        saveMap("unloaded", "stored");
        // A name not in the registry starts AudioCacheLoader; currentFile becomes that name and
        // the stored item is present once LOADED is broadcast.
        bound.setCurrentCache("unloaded", true);
        runNext(AudioCacheLoader.class);
        assertEquals("unloaded", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(bound.contains("stored"));
        assertEquals("unloaded", bound.currentFile);
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnFile() throws Exception {
        service.setCurrentCache("first", false);
        String key = url("song.mp3");
        assertTrue(service.cache(key));
        // Switching before the downloader runs: the finished download is recorded in "first"
        // through AudioCacheUpdater, while the new current map never registers the key.
        service.setCurrentCache("second", false);
        runNext(FileDownloader.class);
        runNext(AudioCacheUpdater.class);

        broadcasts.await(BROADCAST + "DOWNLOADED");
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("first")).contains(key));
        assertFalse(service.isRegistered(key));

        // One that fails after a switch also ends, and the foreground with it.
        String missing = url("missing.mp3");
        assertTrue(service.cache(missing));
        service.setCurrentCache("third", false);
        runNext(FileDownloader.class);
        broadcasts.await(BROADCAST + "ERROR");
        // A download failing after a switch is no longer pending, is not added to the current map,
        // and the foreground still stops.
        assertFalse(service.isPending(missing));
        assertFalse(service.isRegistered(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loaderMergesAnotherFileIntoCurrentCacheAndDeletesIt() throws Exception {
        service.setCurrentCache("current", false);
        service.setStatus("mine", CacheItem.Status.QUEUED);
        saveMap("other", "theirs");
        // The loader is started directly with MERGE_AND_DELETE to merge "other" into the current
        // map.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);

        assertEquals("other", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.contains("theirs"));
        assertTrue(service.isRegistered("mine"));
        // The current map stays registered under "current", "other" is not registered, a
        // notfound_other preference is set, and the file is deleted later, hence awaitThat.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
        Broadcasts.awaitThat(() -> !app.getFileStreamPath("other").exists());
    }

    @Test
    public void boundApiActsOnCurrentMapAndBroadcastsStatusChange() throws Exception {
        AudioCacheApi api = bind();
        // Setting progress with a status broadcasts STATUS_CHANGE carrying the key as FILE and the
        // status name.
        api.setProgress("song", 40, CacheItem.Status.DOWNLOADING);
        Intent changed = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("song", changed.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", changed.getStringExtra(EXTRA + "STATUS"));

        api.setProgress("song", 60);
        api.setFlag("song", true);
        api.setStatus("song", CacheItem.Status.DOWNLOADED);
        // The binder's calls read and write the service's cacheMap; unknown keys give empty
        // strings for path and file name rather than null.
        assertEquals(60, api.getItem("song").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getItem("song").status);
        assertTrue(api.contains("song"));
        assertFalse(api.isRegistered("other"));
        assertEquals("", api.getPath("other"));
        assertEquals("", api.getFileName("other"));
        assertEquals(service.cacheMap.getCacheDir(), api.getAudioCacheDir());
    }

    @Test
    public void mapPastCapacityDropsOldestItemAndItsFile() throws Exception {
        // A map of capacity 1, registered and made current, so a second item overflows it.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.setCurrentCache("small", false);
        String key = url("song.mp3");
        String path = cache(key);

        service.setStatus("newer", CacheItem.Status.QUEUED);
        // Adding a second item evicts the cached one: DELETED names its URI, its file is removed
        // and the key is no longer registered.
        assertEquals(key, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isRegistered(key));
    }
}
