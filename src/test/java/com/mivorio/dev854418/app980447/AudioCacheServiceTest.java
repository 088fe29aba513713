/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. setUp registers a
 * receiver for the service's AudioCache broadcasts and collects them in received. Robolectric only
 * records started services, so host builds and runs each queued worker by hand. waitFor idles the
 * main looper so broadcasts and AsyncTask results get delivered. The server answers any path with
 * that path followed by " audio bytes", typed text/html for .html paths and audio/mpeg otherwise,
 * which lets tests trigger the MIME-type rejection. Tests drive the service through onStartCommand
 * action intents and through its public and package-level members.
 */
package com.mivorio.dev854418.app980447;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PACKAGE = "com.mivorio.dev854418.app980447.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the main thread, in delivery order.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only these AudioCache events are recorded, so tests see the service's own broadcasts and
        // never the workers' broadcasts directly.
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // create() runs onCreate only. Tests then send commands by calling onStartCommand
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path + " audio bytes").getBytes(StandardCharsets.UTF_8);
            // A .html path gets a text type, so that download hits FileDownloader's
            // unacceptable-type check.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A known length, so TOTAL_BYTES equals the body size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void start(String action, Intent extras) {
        // Bypasses startService and always passes startId 1.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action." + action).putExtras(extras), 0, 1);
    }

    /** Idles the main looper, letting the workers' threads run, until done (ten seconds at most). */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !done.getAsBoolean(); tries++) {
            // Each round runs pending main-thread work, such as local broadcasts and AsyncTask
            // callbacks, then sleeps so worker threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last try.
        assertTrue(done.getAsBoolean());
    }

    /** Plays the host: runs the next service that is started, which must be of that class. */
    private void host(Class<? extends Service> serviceClass) throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Takes the recorded start off the queue, so the next peek sees only later starts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // For an IntentService, startCommand hands the intent to its worker thread, which is why
        // the result must be awaited.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private List<Intent> received(String event) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + event)) matching.add(intent);
        }
        return matching;
    }

    /** Waits for count broadcasts of the event and returns the last. */
    private Intent await(String event, int count) throws InterruptedException {
        waitFor(() -> received(event).size() >= count);
        // count is 1-based: await(event, 2) returns the second matching broadcast.
        return received(event).get(count - 1);
    }

    private Intent await(String event) throws InterruptedException {
        return await(event, 1);
    }

    private Intent download(String uri, PendingIntent autoplay) {
        // AUTOPLAY is true exactly when a PendingIntent is given.
        return new Intent().putExtra(PACKAGE + "extra.FROM_URI", uri)
                .putExtra(PACKAGE + "extra.AUTOPLAY", autoplay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
    }

    private Notification downloadNotification() {
        // Null once the service has cancelled the download notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * Checks that START creates the audio_cache channel, and that the API handed out by the binder
     * reports status changes as STATUS_CHANGE and keeps progress and the pin for each key.
     */
    @Test
    public void startCreatesTheChannelAndABindHandsOverTheApi() throws Exception {
        start("START", new Intent());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", notificationManager.getNotificationChannel("audio_cache").getName().toString());

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) controller.bind().get().onBind(new Intent())).getService();
        api.setProgressAndStatus("song", 40, CacheItem.CacheState.QUEUED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("song", change.getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals(40, api.getItem("song").getProgress());
        api.setPinned("song", true);
        assertTrue(api.hasItem("song") && api.getItem("song").isPinned());
        // Pinned but without a path, so the item is neither cached nor given a temp path.
        assertFalse(api.isCached("song"));
        assertEquals("", api.getTempPath("song"));
    }

    /**
     * Runs two downloads. Both must end pinned and cached with the server's body, the first must
     * fire its autoplay PendingIntent, and the notification must go once nothing is pending.
     */
    @Test
    public void downloadWritesTheFilesPinsThemAndLeavesTheForeground() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", download(url("a.mp3"), autoplay));
        start("DOWNLOAD", download(url("b.mp3"), null));
        // Posted as soon as a download is queued, before any worker has run.
        assertTrue(downloadNotification() != null);
        host(FileDownloader.class);
        host(FileDownloader.class);
        await("DOWNLOADED", 2);

        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            CacheItem item = service.getItem(url(name));
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.getStatus());
            assertTrue(item.isPinned() && service.isCached(url(name)));
            assertEquals("/" + name + " audio bytes", new String(Files.readAllBytes(new File(service.getFilePath(url(name))).toPath()), StandardCharsets.UTF_8));
        }
        // Only a.mp3 was given an autoplay intent, so the first broadcast sent must be that one.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());

        // A repeat request for a cached URI answers ALREADY_IN_CACHE with the existing path and
        // starts no worker.
        start("DOWNLOAD", download(url("a.mp3"), null));
        assertEquals(service.getFilePath(url("a.mp3")), await("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void anHtmlReplyIsAnErrorAndLeavesNoFile() throws Exception {
        // The .html reply carries a text type, which the download must reject.
        start("DOWNLOAD", download(url("page.html"), null));
        host(FileDownloader.class);
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("page.html")).getStatus());
        // The error path deletes the temp file and never renames it, so nothing exists at the
        // item's path.
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());
        assertNull(downloadNotification());
    }

    /**
     * The current cache switches from first.dat to second.dat while old.mp3 is downloading. The
     * result must land in first.dat through AudioCacheUpdater and stay out of the now-current map.
     */
    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        // Both maps are published ahead of time, so each switch finds its map in memory and needs
        // no loader.
        AudioCacheService.putCache("first.dat", new AudioCacheMap(10, null));
        AudioCacheService.putCache("second.dat", new AudioCacheMap(10, null));
        service.setCurrentFile("first.dat", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", download(url("old.mp3"), autoplay));
        service.setCurrentFile("second.dat", false);
        host(FileDownloader.class);
        host(AudioCacheUpdater.class);
        Intent downloaded = await("DOWNLOADED");

        String path = downloaded.getStringExtra(PACKAGE + "extra.TO_PATH");
        // Reads back the file the updater wrote.
        CacheItem item = AudioCacheMap.load(app, "first.dat").getItem(url("old.mp3"));
        assertEquals(path, item.getFilePath());
        assertTrue(item.isPinned());
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.getStatus());
        assertFalse(service.hasItem(url("old.mp3")));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(downloadNotification());

        // a download for it that fails is counted out too
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // failed.html is queued for first.dat and fails after the switch to second.dat.
        service.setCurrentFile("first.dat", false);
        start("DOWNLOAD", download(url("failed.html"), null));
        service.setCurrentFile("second.dat", false);
        host(FileDownloader.class);
        // The cancelled notification shows the failed download no longer counts as pending.
        waitFor(() -> downloadNotification() == null);
        start("DOWNLOAD", download(url("failed.html"), null));
        // A new request for the same URI starts FileDownloader again rather than being treated as
        // already queued.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Covers a successful delete, a delete that fails, and a delete still finishing after the
     * service is destroyed.
     */
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File file = new File(service.getCacheDirectory(), "delete-me.mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // service.cache is the current map. Setting the path directly skips newFilePath.
        service.cache.setFilePath("kept", file.getPath());
        service.setPinned("kept", true);
        service.setStatus("kept", CacheItem.CacheState.DOWNLOADED);
        start("DELETE", new Intent().putExtra(PACKAGE + "extra.FROM_URI", "kept"));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(file.exists() || service.isCached("kept"));
        // After the delete, the item's status is back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem("kept").getStatus());

        // a directory that is not empty cannot be deleted
        File directory = new File(service.getCacheDirectory(), "not-deletable");
        // File.delete fails on a directory that is not empty, which gives a failure that always
        // happens.
        new File(directory, "inside").mkdirs();
        service.cache.setFilePath("stuck", directory.getPath());
        service.setPinned("stuck", true);
        // deleteCache returns true once the delete has started, even though it fails later.
        assertTrue(service.deleteCache("stuck"));
        assertEquals("Unable to delete file " + directory.getPath(), await("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item pinned and cached.
        assertTrue(service.isCached("stuck"));

        // the service may stop before the file is gone
        File last = new File(service.getCacheDirectory(), "last.mp3");
        new FileOutputStream(last).close();
        service.cache.setFilePath("last", last.getPath());
        service.setPinned("last", true);
        assertTrue(service.deleteCache("last"));
        controller.destroy();
        // The second DELETED belongs to last, because the first belonged to kept.
        assertEquals(last.getPath(), await("DELETED", 2).getStringExtra(PACKAGE + "extra.TO_PATH"));
    }

    @Test
    public void pastItsSizeTheMapDropsAnUnpinnedItemAndDeletesItsFile() throws Exception {
        File pinnedFile = new File(service.getCacheDirectory(), "pinned.mp3");
        File oldFile = new File(service.getCacheDirectory(), "old.mp3");
        pinnedFile.getParentFile().mkdirs();
        new FileOutputStream(pinnedFile).close();
        new FileOutputStream(oldFile).close();
        service.cache.setFilePath("pinned", pinnedFile.getPath());
        service.setPinned("pinned", true);
        service.cache.setFilePath("old", oldFile.getPath());
        // The keys pinned and old, plus item2 up to one below the default size, fill the map
        // exactly to that size.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) service.setProgress2("item" + i, 0);
        assertTrue(service.hasItem("old"));

        // One more key goes over the size. Pinned is older but skipped, so old is evicted and its
        // file deleted.
        service.setProgress2("one too many", 0);
        assertEquals(oldFile.getPath(), await("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertFalse(service.hasItem("old") || oldFile.exists());
        // The pinned item keeps both its entry and its file.
        assertTrue(service.isCached("pinned") && pinnedFile.exists());
    }

    /**
     * Saves a map, reloads it after a switch, and checks that saved fields come back and that
     * items pinned in memory survive the merge.
     */
    @Test
    public void aSavedCacheLoadsBackWithThePinnedItemsInMemoryMergedIn() throws Exception {
        service.cache.setFilePath("saved", "/music/saved.mp3");
        service.setPinned("saved", true);
        service.setStatus("saved", CacheItem.CacheState.DOWNLOADED);
        service.setProgressAndStatus("queued", 7, CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "roundtrip.dat"));
        host(AudioCacheSaver.class);
        assertEquals("roundtrip.dat", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        service.setPinned("pinned before the switch", true);
        // With nothing published under the name, the switch must read the file, so
        // AudioCacheLoader is hosted below.
        AudioCacheService.putCache("roundtrip.dat", null); // as in a new process
        service.setCurrentFile("roundtrip.dat", true);
        // Right after the switch, the unpinned queued item is gone until the load finishes.
        assertFalse(service.hasItem("queued"));
        // Pinned while the load is still pending, so it must survive the merge as well.
        service.setPinned("in memory", true);
        host(AudioCacheLoader.class);
        await("LOADED");

        assertEquals("/music/saved.mp3", service.getFilePath("saved"));
        assertTrue(service.getItem("saved").isPinned());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("saved").getStatus());
        // Progress and status of an unpinned item come back from the file.
        assertEquals(7, service.getItem("queued").getProgress());
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("queued").getStatus());
        assertTrue(service.getItem("in memory").isPinned() && service.getItem("pinned before the switch").isPinned());
    }

    /**
     * Checks that ONLY_IF_CHANGED starts a save only after some change since the last save.
     */
    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws Exception {
        Intent onlyIfChanged = new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "changes.dat")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        start("SAVE_CACHE", onlyIfChanged);
        // Nothing has changed since creation, so no saver is started.
        assertNull(shadowOf(app).peekNextStartedService());

        service.setStatus("changed", CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", onlyIfChanged);
        host(AudioCacheSaver.class);
        await("SAVED");
        // After a successful save the map counts as unchanged again.
        start("SAVE_CACHE", onlyIfChanged);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aMissingOrCorruptCacheFileIsAnError() throws Exception {
        start("LOAD_CACHE", new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
        host(AudioCacheLoader.class);
        // A missing file is relayed to the test as ERROR.
        await("ERROR");

        try (OutputStream out = app.openFileOutput("corrupt.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        start("LOAD_CACHE", new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "corrupt.dat"));
        host(AudioCacheLoader.class);
        // The second ERROR comes from the corrupt file, which fails in load.
        await("ERROR", 2);
        // A failed load publishes no map.
        assertNull(AudioCacheService.getCache("corrupt.dat"));
    }

    /**
     * Runs AudioCacheLoader directly with MERGE_AND_DELETE, once on an existing file and once on a
     * missing one.
     */
    @Test
    public void mergeAndDeleteTakesInAnOldCacheFileAndMarksItNotFound() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath("from old file", "/music/old.mp3");
        old.save(app, "merged.dat");
        service.setPinned("pinned now", true);

        // Started directly, without a service start command.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        Robolectric.buildService(AudioCacheLoader.class, new Intent(merge).putExtra(AudioCacheService.EXTRA_FILENAME, "merged.dat")).create().startCommand(0, 1);
        await("LOADED");
        // The unpinned item from the file is present in the service's map after the load.
        assertEquals("/music/old.mp3", service.getFilePath("from old file"));
        assertTrue(service.getItem("pinned now").isPinned());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "merged.dat"));
        // The file is deleted in the background, so the test waits for it.
        waitFor(() -> !app.getFileStreamPath("merged.dat").exists());

        // A missing file under MERGE_AND_DELETE is marked as not found.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(merge).putExtra(AudioCacheService.EXTRA_FILENAME, "never.dat")).create().startCommand(0, 1);
        waitFor(() -> AudioCacheService.isMarkedNotFound(app, "never.dat"));
        // The missing file added no LOADED and no ERROR broadcast.
        assertEquals(1, received("LOADED").size());
        assertTrue(received("ERROR").isEmpty());
    }

    /**
     * Checks that destroy starts a save of the changed current file and that the service then
     * stops relaying worker broadcasts.
     */
    @Test
    public void destroySavesChangesToTheCurrentFileAndStopsListening() throws Exception {
        AudioCacheService.putCache("current.dat", new AudioCacheMap(10, null));
        service.setCurrentFile("current.dat", false);
        service.setStatus("changed", CacheItem.CacheState.QUEUED);
        controller.destroy();
        // The destroy is what queued this saver start.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("current.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));

        received.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PACKAGE + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, "current.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing arrived, so the destroyed service no longer relays the saver's SAVED broadcast.
        assertTrue(received.isEmpty());
    }
}
