/*
 * Declares what a bound client can do with the audio cache: start or queue downloads, delete
 * cached files, look up items and their final and temp paths, and set the pin flag, progress and
 * status for each key.
 */
package com.mivorio.dev854418.app980447;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it, through {@link ServiceBinder}.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when the status actually changes, passing the key
     * and the new status.
     */
    interface StatusListener {
        void onStatusChanged(String path, CacheItem.CacheState status);
    }

    boolean downloadFile(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String key);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setPinned(String path, boolean pinned);

    void setProgress2(String path, int progress);

    void setStatus(String path, CacheItem.CacheState status);

    void setProgressAndStatus(String path, int progress, CacheItem.CacheState status);

    String getFilePath(String key);

    String getTempPath(String key);
}
