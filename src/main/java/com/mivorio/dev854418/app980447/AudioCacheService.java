/*
 * Runs an Android service that holds a map of audio cache items keyed by source URI, starts their
 * downloads, has the map saved to and loaded from named files by separate services, and reports
 * each change as a local broadcast. Requests arrive as start intents in onStartCommand or, through
 * the binder, as direct method calls. Results come back as local broadcasts to four inner
 * receivers registered in onCreate; these update the live map, count downloads in and out of the
 * foreground notification, and send this service's own broadcasts. Maps reach the saver and loader
 * through a static name-to-map table, and currentFileName names the map in use. Unsaved state is
 * found by comparing the time of the last status change with the start time of the last completed
 * save.
 */
package com.mivorio.dev854418.app980447;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service lifecycle callbacks and the receivers registered with LocalBroadcastManager all run
 * on the main thread, so the fields below are read and written from that thread by them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate and used for every receiver registration and every broadcast sent, so no
     * broadcast helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used to create the channel and to repost the download notification with progress.
     */
    private NotificationManager notificationManager;

    /**
     * Registers each receiver only while its field is null; onDestroy nulls the fields after
     * unregistering, so one service instance never registers the same receiver twice.
     */
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26); on older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance gives a silent notification; with the settings below it also stays
            // off the lock screen and shows no badge, light or vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must match the one passed to the builder in getNotificationBuilder, or the
            // download notification has no channel on API 26 and later.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so a new one is made here only when the
        // field is null or holds the AudioCacheMap.EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
        }
        // Attaching statusListener makes every status change on this map stamp lastChangeTime and
        // send a STATUS_CHANGE broadcast.
        this.cache.statusListener = this.statusListener;

        // Broadcast Receiver for file downloads
        if (this.downloaderReceiver == null) {

            // Register to receive messages
            IntentFilter audioFileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev854418.app980447.FileDownloader.broadcast.DOWNLOADED");
            // Besides the DOWNLOADED action given to the constructor, the filter takes the
            // downloader's start, progress, cancel and error broadcasts.
            audioFileDownloaderIntentFilter.addAction("com.mivorio.dev854418.app980447.FileDownloader.broadcast.DOWNLOADING");
            audioFileDownloaderIntentFilter.addAction("com.mivorio.dev854418.app980447.FileDownloader.broadcast.PROGRESS");
            audioFileDownloaderIntentFilter.addAction("com.mivorio.dev854418.app980447.FileDownloader.broadcast.CANCELLED");
            audioFileDownloaderIntentFilter.addAction("com.mivorio.dev854418.app980447.FileDownloader.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it; intents
            // with no category match either way.
            audioFileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // An inner class, so it reads and writes this service's fields, such as cache,
            // pendingDownloads and activeDownloads, directly.
            this.downloaderReceiver = new FileDownloaderReceiver();
            // main thread
            this.broadcastManager.registerReceiver(this.downloaderReceiver, audioFileDownloaderIntentFilter);
        }

        // Broadcast Receiver for cache saves
        if (this.saverReceiver == null) {
            // Save results; AudioCacheSaverReceiver acts only on the name held in savingFileName.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);

            // The empty string means no save is running; startSaver and the saver receiver compare
            // names against it.
            this.savingFileName = "";
        }

        // Broadcast Receiver for cache loads
        if (this.loaderReceiver == null) {
            // Load results, including FILE_NOT_FOUND, which the loader receiver handles apart from
            // ERROR.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);

            // The empty string means no load is running; startLoader and the loader receiver
            // compare names against it.
            this.loadingFileName = "";
        }

        // Broadcast Receiver for cache updates
        if (this.updaterReceiver == null) {
            // Register to receive messages
            IntentFilter cacheUpdaterReceiverFilter = new IntentFilter(BROADCAST_AUDIOCACHEUPDATER_SAVED);
            cacheUpdaterReceiverFilter.addAction(BROADCAST_AUDIOCACHEUPDATER_CANCELLED);
            cacheUpdaterReceiverFilter.addAction(BROADCAST_AUDIOCACHEUPDATER_ERROR);
            cacheUpdaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // AudioCacheUpdater reports on downloads that finished for a map that was not current;
            // see the end of the DOWNLOADED branch in FileDownloaderReceiver.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            // runs in main thread
            this.broadcastManager.registerReceiver(this.updaterReceiver, cacheUpdaterReceiverFilter);
        }
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service after killing it unless start intents are still waiting.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only creates the service through onCreate and keeps it started; there is nothing
        // more to do.
        if (action.equals("com.mivorio.dev854418.app980447.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName; when both are empty, save
            // gets the empty name and startSaver returns without doing anything.
            if ((fileName == null || fileName.length() == 0) &&
                    (this.currentFileName != null && this.currentFileName.length() > 0)) {

                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the start
            // of the last completed save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasUnsavedChanges()) {
                    save(fileName);
                }
            } else {
                save(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty name, and a name whose
            // load is already running.
            if ((fileName == null || fileName.length() == 0) &&
                    (this.currentFileName != null && this.currentFileName.length() > 0)) {

                fileName = this.currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev854418.app980447.AudioCache.action.DOWNLOAD")) {

            // The boolean result of startDownload is dropped here, so a refused download leaves no
            // trace beyond what startDownload itself broadcast.
            startDownload(
                    intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI"),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.mivorio.dev854418.app980447.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals("com.mivorio.dev854418.app980447.AudioCache.action.DELETE")) {

            // deleteCache does nothing for a null or empty URI extra.
            deleteCache(intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Number of downloads counted in by startForegroundNotification and not yet counted out by a
     * DOWNLOADED, CANCELLED or ERROR result. It is clamped at 0, and reaching 0 saves the map if
     * changed and removes the notification.
     */
    private int activeDownloads;

    /**
     * Each call counts one download; calling startForeground again with the same id only replaces
     * the shown notification.
     */
    private void startForegroundNotification(Notification notification) {

        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the live map under currentFileName, and only when hasUnsavedChanges is true; called
     * when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {

        if (this.hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    //region Saving
    final void save(String fileName) {
        // Always saves the live map, under whatever name is given, even one other than
        // currentFileName.
        startSaver(fileName, this.cache);
    }

    /**
     * Name of the file a save is running for, or the empty string.
     */
    private String savingFileName;

    /**
     * Sends only the name in the intent; the map itself reaches AudioCacheSaver through the static
     * table. Returns without starting when the name is empty, the map is null, or a save for the
     * same name is already running.
     */
    private void startSaver(String fileName, AudioCacheMap cache_) {

        if (fileName == null || fileName.length() <= 0) return;
        if (cache_ == null) return;

        if (fileName.equals(this.savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is published before the saver starts, so the saver can find it under this name.
        putCache(fileName, cache_);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // On SAVED, lastSaveTime becomes saveStartTime. Example: a change at 1000, save started at
        // 2000, another change at 2500, save done at 3000; lastSaveTime is 2000 and lastChangeTime
        // 2500, so the map still counts as unsaved.
        this.savingFileName = fileName;
        this.saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so it can be started even while the app is in the
        // background on API 26 and later.
        ContextCompat.startForegroundService(this, intent);
    }
    //endregion

    //region Load
    private String loadingFileName;

    /**
     * Starts AudioCacheLoader for a file name; the outcome arrives later as an AudioCacheLoader
     * broadcast. Returns without starting for an empty name, or when a load for the same name is
     * already running.
     */
    final void startLoader(String fileName) {

        if (fileName == null || fileName.length() <= 0) return;

        if (fileName.equals(this.loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Marked running before the start, so a second call for the same name while the first is
        // pending returns early.
        this.loadingFileName = fileName;
        startService(intent); // start in background

        // The load named in pendingLoadName is now under way, so it no longer waits.
        if (fileName.equals(this.pendingLoadName)) this.pendingLoadName = "";
    }
    //endregion

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static, so the table outlives any one service instance and can be read by other components
     * through getCache. An empty name is ignored, a null map removes the entry, and the table is
     * created on first use. ConcurrentHashMap rejects null keys and values, which the checks here
     * keep out.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {

        if (fileName == null || fileName.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;

        if (cacheMaps == null) return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Empty until setCurrentFile runs; used as the default name for save and load, and tagged on
     * each download so the receivers can tell whether it belongs to the live map.
     */
    String currentFileName = "";

    /**
     * Turns a deletion result reported by the map into a DELETED or ERROR broadcast. It is
     * attached to each map made current by setCurrentFile and by the loader receiver.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleted(String fromUrl, String path, boolean result) {

            if (result) {
                broadcastDeleted(fromUrl, path);
            } else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction, before onCreate; cacheListener only calls getString later, when a
     * deletion is reported.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Makes the map stored under fileName the live map, creating and loading one if none is
     * stored. The LOADED handler calls this again with the same name, so the second branch then
     * takes whatever map is stored under that name by then.
     */
    final void setCurrentFile(String fileName, boolean savePreviousFile) {

        // If no map is known for this name, a new one becomes current and is published at once,
        // holding the pinned items of the previous map when savePreviousFile is set. The file is
        // then loaded and merged into it when the LOADED broadcast arrives.
        AudioCacheMap cache_ = getCache(fileName);
        if (cache_ == null) {

            // start a new cache
            AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (savePreviousFile && previous != null) this.cache.merge(previous);
            // The listener is attached after the merge and before the map is published.
            this.cache.statusListener = this.statusListener;
            // Published at once, so a later getCache for this name returns this map instead of
            // leading to another new one.
            putCache(fileName, this.cache);

            // If a load for this name is already running, startLoader does nothing.
            startLoader(fileName);
        } else {

            // Listeners are reattached because onDestroy clears them on the map it held, and that
            // map can still be in the static table.
            cache_.deleteListener = cacheListener;
            cache_.statusListener = this.statusListener;

            if (savePreviousFile) { // Load an old cache, merge currently-pinned items
                if (this.cache != null) {
                    // A map is never merged into itself, as when LOADED names the map that is
                    // already live.
                    if (cache_ != this.cache) {
                        cache_.merge(this.cache);
                    }
                }
            }
            this.cache = cache_;
        }
        // Set in both branches, so the name always tracks the map just made current.
        this.currentFileName = fileName;
    }

    /**
     * Wall-clock milliseconds: lastChangeTime is stamped on each status change and after each load
     * or merge, saveStartTime when a save starts, and lastSaveTime takes saveStartTime when that
     * save succeeds.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. Any status change after the start of the last
        // completed save counts as unsaved. Both start at 0, so nothing is unsaved until the first
        // change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Attached to each map made current; sets the change time, rebroadcasts the change, and
     * forwards it.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(String path, CacheItem.CacheState status) {

            // Every status change, including those this service makes itself, marks the map as
            // unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(path, status);

            // Forwarded only when an external listener is set.
            if (externalListener != null) {
                externalListener.onStatusChanged(path, status);
            }
        }
    };

    private AudioCacheApi.StatusListener externalListener;

    /**
     * URIs of downloads this service started or saw reported as DOWNLOADING; set back to null once
     * empty, and created again on the next markPending.
     */
    private Set<String> pendingDownloads;

    /**
     * Adds the URI to the set; adding one that is already there changes nothing.
     */
    private void markPending(String fromUri) {

        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False when no downloads are tracked or the URI is null.
     */
    final boolean isPending(String fromUri) {

        if (this.pendingDownloads != null) {
            if (fromUri != null) {
                return this.pendingDownloads.contains(fromUri);
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean downloadFile(String uri) {

        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * One builder is kept and reused, so each progress update changes only the text and bar of the
     * same ongoing notification, and setOnlyAlertOnce keeps reposts silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (this.notificationBuilder == null) {

            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // can't be swiped away
                    .setShowWhen(false); // don't show time
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false for a missing map, an empty URI, or when
     * ConnectivityUtil.isOnline is false. Example: a cached URI whose file was removed from disk
     * falls through and is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the URI itself; isPending is false for null, so a null URI then fails the
        // check below.
        if (isPending(uri)) return true; // already started

        if (this.cache == null) return false;

        if (uri == null || uri.length() <= 0) return false;
        // With overwrite set, the cache lookup is skipped and the file is always fetched again.
        if (!overwrite && this.cache.isCached(uri)) {

            String path = this.cache.getFilePath(uri);
            if (new File(path).exists()) {

                // Setting READY also stamps lastChangeTime through the status listener.
                this.cache.setStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(uri, path);
                return true;
            }
        }
        // Checked before any change, so an offline request leaves the item as it was.
        if (!ConnectivityUtil.isOnline()) return false;
        // The QUEUED status is broadcast and marks the map as changed.
        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);

        // The result of mkdirs is ignored; a directory that already exists is fine.
        new File(this.cache.getDirectory()).mkdirs();
        // Create a filename
        String path = this.cache.newFilePath(uri);
        // Store that filename in the item although it's not downloaded yet
        this.cache.setFilePath(uri, path);

        // The downloader reads the source, the target path, the accept header and the flags below.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev854418.app980447.extra.FROM_URI", uri); // Uri
        intent.putExtra("com.mivorio.dev854418.app980447.extra.TO_PATH", this.cache.getFilePath(uri));
        // Sent as the accepted MIME type for the request.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra("com.mivorio.dev854418.app980447.extra.AUTOPLAY", autoplay);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName); // lets the receiver tell downloads for the current cache apart
        // Time the request was made, in wall-clock milliseconds.
        intent.putExtra("com.mivorio.dev854418.app980447.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false); // overwrite handled by cache

        // Responses of type text/html are given to the downloader as unacceptable.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev854418.app980447.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // Only a download that is really started is counted and shows the notification.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // The download starts only after the notification is up and counted.
        startService(intent);

        // Marked after the start, so a repeat call for the same URI returns true at the top and
        // starts no second download.
        markPending(uri);
        return true;
    }

    /**
     * Returns true once the key is found cached while online, even when the path is empty and
     * nothing is changed; false otherwise. An existing file is deleted by an AsyncDeleter; a file
     * already gone is unpinned and set READY at once, with no DELETED broadcast.
     */
    public final boolean deleteCache(final String key) {

        if (this.cache != null && key != null && key.length() > 0) {
            // Offline, nothing is deleted and the result is false.
            if (ConnectivityUtil.isOnline()) {
                if (this.cache.isCached(key)) {
                    final String path = this.cache.getFilePath(key);
                    // An empty path skips all work, yet the method still returns true.
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {

                            // The map is held here, as the service may be destroyed before the
                            // delete ends.
                            final AudioCacheMap cache_ = this.cache;
                            // On success the item is unpinned, set READY and DELETED is broadcast;
                            // on failure an ERROR broadcast carries the key and a message naming
                            // the path.
                            AsyncDeleter task = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {

                                @Override
                                public final void onFinished(boolean deleted) {

                                    if (deleted) {

                                        // Uses the held map, not this.cache, which may be a
                                        // different map or null by then.
                                        cache_.setPinned(key, false);
                                        cache_.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {

                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The delete runs off the calling thread; the callback reports the
                            // result.
                            task.execute(path);
                        } else {

                            // The file is already gone, so only the item's state is reset.
                            this.cache.setPinned(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true; // delete was initiated
                }
            }
        }
        return false;
    }

    /**
     * This and the accessors below fall back when no map is held, as after onDestroy: the empty
     * string for paths, CacheItem.empty() for items, false for tests, and setters do nothing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cache != null ? this.cache.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cache != null ? this.cache.isCached(key) : false;
    }

    public final void setPinned(String path, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(path, pinned);
        }
    }

    /**
     * Forwards to the map's setProgress.
     */
    public final void setProgress2(String path, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(path, progress);
        }
    }

    public final void setStatus(String path, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(path, status);
        }
    }

    public final void setProgressAndStatus(String path, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(path, progress, status);
        }
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.cache != null ? this.cache.getTempPath(key) : "";
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first, so no later download, save or load result can touch the
     * map. Then saves if changed, detaches the listeners and drops the map.
     */
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            // Each receiver field is nulled after unregistering, matching the null checks in
            // onCreate.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while this.cache is still set, since startSaver publishes that map and hands it
        // to the saver, which can outlive this service.
        saveIfChanged();

        if (this.cache != null) {
            // Detached because the map can stay in the static table after this service is gone.
            this.cache.statusListener = null; // Status updates no longer call events
            this.cache.deleteListener = null;
        }
        // From here on the accessors return their fallback values.
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as handled when its download was
     * tagged with currentFileName or the live map holds the URI; DOWNLOADED, CANCELLED and ERROR
     * also count pending downloads out.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The name must be present and equal. Example: a download started while
            // currentFileName was the empty string carries the empty string, so it counts as
            // current while no file is set.
            final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.mivorio.dev854418.app980447.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Downloads for another file still update the live map when it holds the same
                    // URI.
                    final boolean handled = isCurrent || cache.hasItem(fromUri);
                    if (handled) {
                        String path = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Marking pending here also covers downloads reported without passing
                        // through startDownload in this instance; the clamp at 0 below keeps the
                        // count from going negative when they end.
                        markPending(fromUri);

                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev854418.app980447.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    final boolean handled = isCurrent || cache.hasItem(fromUri);
                    if (handled) {
                        String path = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.TO_PATH");

                        // A finished download is pinned and set DOWNLOADED; both changes mark the
                        // map as unsaved.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is sent only when the flag is set and the intent
                        // came along; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev854418.app980447.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads, because isPending
                        // would be false afterwards.
                        final boolean inForeground = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {

                            // The set is dropped when empty, so isPending stays false until the
                            // next markPending.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Downloads neither current nor pending were never counted in here, so
                        // they are not counted out.
                        if (inForeground) {
                            activeDownloads--;

                            // When the last active download ends, the map is saved if changed and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the branch above handled the URI: a download for another
                    // file is handed to AudioCacheUpdater with that file's name, the item key and
                    // its path.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {

                                    Intent updaterIntent = new Intent("com.mivorio.dev854418.app980447.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // Copies every downloader extra, then sets the cache file
                                    // name, key and path under their own names.
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                                    updaterIntent.putExtra("com.mivorio.dev854418.app980447.extra.KEY", fromUri); // item key
                                    updaterIntent.putExtra("com.mivorio.dev854418.app980447.extra.PATH", path); // item path

                                    // Results arrive as AudioCacheUpdater broadcasts in
                                    // AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
                // Ends here, so a DOWNLOADED broadcast is never tested against the actions below.
                return;
            }
            // Progress only updates the notification; it does not change the item's status.
            if ("com.mivorio.dev854418.app980447.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    final boolean handled = isCurrent || cache.hasItem(fromUri);
                    if (handled) {
                        // Missing extras read as 0; with a total of 0 the notification shows no
                        // progress bar. Example: 250000 of 1000000 bytes shows the bar a quarter
                        // full.
                        long bytes = intent.getLongExtra("com.mivorio.dev854418.app980447.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev854418.app980447.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.TO_PATH");
                        // Shows only the last path segment, as worked out by getFileName.
                        String fileName = filePath != null ? getFileName(filePath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();

                        // Posting with the startForeground id replaces the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download goes back to CANCELLED and is counted out like a finished one,
            // without saving the item as pinned.
            if ("com.mivorio.dev854418.app980447.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    final boolean handled = isCurrent || cache.hasItem(fromUri);
                    if (handled) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // A download this service counted in is counted out even when its cache is no
                    // longer current and the live cache does not hold the URI.
                    if (isCurrent || isPending(fromUri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Same countdown as for DOWNLOADED: reaching 0 saves if changed and
                        // removes the notification.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed download is set to ERROR; the downloader's message is broadcast when it has
            // one, else a generic error.
            if ("com.mivorio.dev854418.app980447.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    final boolean handled = isCurrent || cache.hasItem(fromUri);
                    if (handled) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                    }

                    // A download this service counted in is counted out even when its cache is no
                    // longer current and the live cache does not hold the URI.
                    if (isCurrent || isPending(fromUri)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName; results for any other name are ignored.
     * Each of the three outcomes clears savingFileName and starts the load named in
     * pendingLoadName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Changes made while the save ran may not be in the file.
                    lastSaveTime = saveStartTime;

                    // Clients learn of the save only after the change times are updated.
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // The waiting load starts only now, after the save of this name has ended.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            // lastSaveTime is left as it was, so the map still counts as unsaved.
            if ("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            // As with CANCELLED, the save time is not moved, so the next saveIfChanged tries
            // again.
            if ("com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Start actions for this service, handled in onStartCommand.
     */
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev854418.app980447.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev854418.app980447.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM = "com.mivorio.dev854418.app980447.AudioCache.action.SET_ITEM";

    /**
     * Extras read from start intents and sent in save and load broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev854418.app980447.extra.FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev854418.app980447.extra.ONLY_IF_CHANGED";

    /**
     * Actions of the broadcasts this service sends to its clients.
     */
    static final String BROADCAST_CANCELLED = "com.mivorio.dev854418.app980447.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_SAVED = "com.mivorio.dev854418.app980447.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.mivorio.dev854418.app980447.AudioCache.broadcast.LOADED";

    static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev854418.app980447.AudioCache.broadcast.STATUS_CHANGE";
    static final String EXTRA_STATUS = "com.mivorio.dev854418.app980447.extra.STATUS";

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this app's
     * process see it, and adds CATEGORY_DEFAULT to match filters that list that category.
     */
    private void broadcastSaved(String fileName) {

        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Tells clients the downloader has started on the URI.
     */
    private void broadcastDownloading(String fromUri, String path) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev854418.app980447.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent for downloads ended in the live map and for those finished by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String path) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev854418.app980447.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String path) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev854418.app980447.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the loaded file name, or the name of the file merged in.
     */
    final void broadcastLoaded(String fileName) {

        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String fileName) {

        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a deletion, with the key and the deleted path.
     */
    final void broadcastDeleted(String fromUri, String path) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev854418.app980447.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FILE", "");

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the text under the FILE extra and sets no ERROR_MESSAGE.
     */
    private void broadcastErrorMessage(String message) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FILE", message);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries both the item key or file and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev854418.app980447.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev854418.app980447.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev854418.app980447.extra.FILE", file);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Actions of the AudioCacheUpdater broadcasts handled below.
     */
    static final String BROADCAST_AUDIOCACHEUPDATER_CANCELLED = "com.mivorio.dev854418.app980447.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_AUDIOCACHEUPDATER_SAVED = "com.mivorio.dev854418.app980447.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_AUDIOCACHEUPDATER_ERROR = "com.mivorio.dev854418.app980447.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Handles results for downloads that AudioCacheUpdater recorded in a map that was not current.
     * A URI still pending here is counted out in the same way FileDownloaderReceiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_AUDIOCACHEUPDATER_SAVED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.PATH");

                    // The autoplay flag and intent are read from the updater broadcast; a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev854418.app980447.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending download also changes the
                    // count.
                    if (isPending(uri)) {

                        // Stop tracking the download
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Reaching 0 saves the live map if changed and removes the notification.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            // Only pending downloads are counted out; nothing is broadcast.
            if (BROADCAST_AUDIOCACHEUPDATER_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        // Stop tracking the download
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Handled the same way as CANCELLED.
            if (BROADCAST_AUDIOCACHEUPDATER_ERROR.equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    if (isPending(uri)) {

                        // Stop tracking the download
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each is null while unregistered; onCreate and onDestroy use that as their guard.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Called with the item key as fileName; the status goes out as the enum constant's name, such
     * as "READY".
     */
    void broadcastStatusChange(String fileName, CacheItem.CacheState status) {

        Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra("com.mivorio.dev854418.app980447.extra.FILE", fileName);

        broadcastManager.sendBroadcast(i);
    }

    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev854418.app980447.extra.ACCEPT_HEADER"; // For filtering by MIME type

    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev854418.app980447.extra.AUTOPLAY_INTENT";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev854418.app980447.extra.AUDIO_CACHE_FILENAME"; // for determining whether a download belongs to the current cache

    /**
     * Handles AudioCacheLoader broadcasts. With MERGE_AND_DELETE the result belongs to another
     * file merged into the current map; otherwise it is a plain load of a file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        boolean merged = false;
                        // A merge of the current file into itself does nothing and sends no
                        // broadcast.
                        if (!fileName.equals(currentFileName)) {

                            AudioCacheMap cache_ = getCache(fileName);
                            if (cache_ != null) {

                                // The loaded map gets this service's listeners before it replaces
                                // the live map.
                                cache_.deleteListener = cacheListener;
                                cache_.statusListener = statusListener;

                                if (cache_ != cache) {

                                    if (cache != null) {
                                        // Merged only when both maps exist and differ.
                                        cache_.merge(cache); // add all pinned items from cache to cache_
                                    }
                                }
                                // The loaded map becomes live, but currentFileName is unchanged,
                                // so later saves go under the current name.
                                cache = cache_;

                                // Save the merged store
                                putCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) { // delete the merged cache file asynchronously
                                    AsyncDeleter deleteTask = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {

                                        @Override
                                        public final void onFinished(boolean deleted) {
                                            // nothing to do
                                        }
                                    });
                                    // The result of the delete is not used.
                                    deleteTask.execute(path);
                                }

                                // Mark the filename so we won't attempt to load it again
                                markNotFound(AudioCacheService.this, fileName);
                                // Remove from cache
                                if (cacheMaps != null) {
                                    // Removing the entry leaves the merged map reachable only
                                    // under currentFileName.
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {

                            // Mark the now-merged cache as changed
                            lastChangeTime = System.currentTimeMillis();
                            // The broadcast names the file that was merged in, not
                            // currentFileName.
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // A load for a file that has since stopped being current is ignored, but
                        // it no longer counts as running.
                        if (fileName.equals(currentFileName)) {

                            // setCurrentFile finds the map stored under this name; if it is the
                            // map already live, no merge takes place.
                            setCurrentFile(fileName, true); // Merge the cache loaded from the file with the current unsaved values

                            if (fileName.equals(pendingLoadName)) pendingLoadName = "";

                            // Stamped so the merged result counts as unsaved and is written on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clear the indication that a load is in progress
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // Clears the running mark only; no broadcast is sent for a file that
                            // is no longer current.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Acts only on the load that is running; a cancelled merge does nothing.
            if ("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    // Clear the indication that a load is in progress
                    loadingFileName = "";
                }
                return;
            }
            // In merge mode a missing file is only marked; a plain load of a missing file reports
            // an error and is not marked.
            if ("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    markNotFound(AudioCacheService.this, fileName);
                } else {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        // Clear the indication that a load is in progress
                        loadingFileName = "";
                    }
                }
                return;
            }
            // A failed merge sends nothing; a failed plain load is reported only if it is the
            // running one.
            if ("com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        // Clear the indication that a load is in progress
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Load to start once the running save has ended
    private String pendingLoadName = "";

    /**
     * Read from DOWNLOAD start intents; the downloader itself is always sent false.
     */
    static final String EXTRA_OVERWRITE = "com.mivorio.dev854418.app980447.extra.OVERWRITE";

    //region Not Found
    private static void markNotFound(Context context, String fileName) {

        // An empty or null name is ignored. The flag is kept in private preferences under
        // "notfound_" plus the name; apply writes it to disk in the background.
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply(); // API 9 (Gingerbread 2.3)
                // Will attempt in the background to commit to disk
            }
        }
    }

    /**
     * The name must not be null; an empty name always reads as not marked.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
    //endregion

    private static String getFileName(String source) {

        // Returns the text after the last '/', or after the last '\' when there is no '/'.
        // Example: "dir/a.mp3" gives "a.mp3"; a name with neither separator comes back unchanged.
        if (source == null) return "";

        int lastSlash = source.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = source.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {

            return source.substring(lastSlash + 1);
        } else {

            // no path; it is already a file name
            return source;
        }
    }

    /**
     * Read from loader broadcasts; when true the result belongs to a merge of another file into
     * the current map.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev854418.app980447.extra.MERGE_AND_DELETE";

    /**
     * The size of a new cache map: 1024 items.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
