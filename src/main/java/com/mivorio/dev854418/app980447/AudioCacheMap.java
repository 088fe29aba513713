/*
 * Keeps per-key download state in insertion order. Every setter and merge go through getOrCreate,
 * which adds a missing key and, once the count passes size, drops the earliest unpinned entry and
 * deletes its file in the background. Readers get a shared empty item for missing keys, so reads
 * never add entries. Status changes go to statusListener, and finished evictions go to
 * deleteListener. save and load share one binary layout: size, count, then for each item its key,
 * path, pinned flag, progress and status name.
 */
package com.mivorio.dev854418.app980447;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by key (the URI they were downloaded from), at most size of them. Past that,
 * the oldest unpinned item is dropped and its file deleted. The map is shared between the service
 * and its worker services, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUrl, String path, boolean result);
    }

    /**
     * With size 0, getOrCreate evicts each new entry at once, because it is the only unpinned one,
     * so writes through the setters leave this map empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Maximum entry count: getOrCreate evicts once the count goes above it. It is also the first
     * value written by save.
     */
    private final int size;
    /**
     * Kept in insertion order, so evictOne reaches the oldest key first. Writing to an existing
     * key does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Sits under the JVM temp directory. newFilePath builds paths here, and nothing in this class
     * creates the directory.
     */
    private final File directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

    /**
     * Copied into a local before each use, so clearing it concurrently between the null check and
     * the call cannot throw.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. A new key is appended and then at most one entry is evicted. If every
     * older entry is pinned, the new unpinned item is the one removed, and the item returned is no
     * longer in the map. Example: size 2 with a and b pinned; adding c makes three entries,
     * evictOne skips a and b and removes c.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
            if (this.items.size() > this.size) evictOne();
        }
        return item;
    }

    /**
     * Removes only the first unpinned entry in insertion order, or nothing if all are pinned,
     * which leaves the map above size. The file is deleted on an AsyncTask, and the listener runs
     * from its onPostExecute with the key and path captured here.
     */
    private void evictOne() {
        for (Iterator<Map.Entry<String, CacheItem>> it = this.items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned) continue;
            it.remove();
            final String key = entry.getKey();
            final String path = entry.getValue().filePath;
            // An item without a path has no file to delete, so no listener call is made for it.
            if (path.length() > 0) {
                new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                    @Override
                    public void onFinished(boolean deleted) {
                        // Read when the delete completes, not at eviction time, so the listener
                        // current at that moment is the one called.
                        DeleteListener listener = deleteListener;
                        if (listener != null) listener.onDeleted(key, path, deleted);
                    }
                }).execute(path);
            }
            return;
        }
    }

    /**
     * Takes in the other map's pinned items.
     */
    public void merge(AudioCacheMap other) {
        // Pinned entries are gathered under other's lock and written under this one, so the two
        // monitors are never held at once.
        List<Map.Entry<String, CacheItem>> pinned = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (entry.getValue().pinned) pinned.add(entry);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : pinned) {
                CacheItem from = entry.getValue();
                // A key that is already present keeps its position and takes over other's path,
                // progress and status. A new key is appended and may push out an unpinned entry.
                CacheItem item = getOrCreate(entry.getKey());
                item.filePath = from.filePath;
                item.pinned = true;
                item.progress = from.progress;
                item.status = from.status;
            }
        }
    }

    /**
     * An item is cached once its download finished and pinned it, until it is unpinned.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        // Needs both the pin and a non-empty path: an item pinned by setPinned alone, before any
        // path is recorded, is not cached.
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // Missing keys get the one shared empty item, so lookups never create entries or trigger
        // eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        // An unknown key yields the empty item's empty path.
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String path) {
        // May add the entry and so evict another one.
        getOrCreate(key).filePath = path;
    }

    /**
     * A path in the cache directory, named after the URI's last segment, that no file and no
     * item uses yet.
     */
    public synchronized String newFilePath(String uri) {
        // Keeps the text after the last slash and turns every character other than a letter,
        // digit, dot, underscore or hyphen into an underscore. Example: .../my song?.mp3 becomes
        // my_song_.mp3.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URI that ends in a slash leaves nothing here, so a fixed base name is used instead.
        if (name.length() == 0) name = "audio";
        File file = new File(this.directory, name);
        // Tries name, then 1_name, 2_name and so on, until no file on disk and no item's path
        // already uses it.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(this.directory, i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Linear scan over all items. Callers hold the lock.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : this.items.values()) {
            if (item.filePath.equals(path)) return true;
        }
        return false;
    }

    /**
     * Where the item's download is written until it completes.
     */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // No recorded path means no temp path. Otherwise it is the .part sibling of the path.
        return path.length() > 0 ? tempPath(path) : "";
    }

    /**
     * FileDownloader derives its temp file with the same method, writes the download there and
     * renames it to filePath on completion.
     */
    static String tempPath(String filePath) {
        return filePath + ".part";
    }

    /**
     * Not synchronized, because directory is final.
     */
    public String getDirectory() {
        return this.directory.getAbsolutePath();
    }

    public synchronized void setPinned(String key, boolean pinned) {
        getOrCreate(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = getOrCreate(key);
        // An unchanged status returns early, so the listener only hears real transitions.
        if (item.status == status) return;
        item.status = status;
        AudioCacheApi.StatusListener listener = this.statusListener;
        // The listener runs on the caller's thread while this map's lock is held.
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // Both run inside one hold of the reentrant lock, so no other synchronized reader sees the
        // new progress with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    //region File format, shared by the saver, the loader and the updater
    /**
     * Writes the map to the app's file of that name.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the app-internal file of that name, and try-with-resources closes
        // the stream on success and on failure.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Fields are written in the exact order load reads them back: size, item count, then
            // the per-item fields in map order.
            out.writeInt(this.size);
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                // Status is stored by enum name, so renaming a CacheState constant makes older
                // files fail in valueOf.
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Reads a map from the app's file of that name; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which AudioCacheLoader
        // reports as FILE_NOT_FOUND instead of ERROR.
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            // A loaded map starts with no delete listener and no status listener.
            AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                // Entries are put directly rather than through getOrCreate, so a file holding more
                // items than its size loads without any eviction.
                map.items.put(in.readUTF(), item);
                item.filePath = in.readUTF();
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // An unknown name throws IllegalArgumentException, and a truncated file throws
                // EOFException. AudioCacheLoader reports either one as ERROR.
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
            }
            return map;
        }
    }
    //endregion
}
