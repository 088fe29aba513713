package com.mivorio.dev854418.app980447;

/**
 * One cached audio item: its file path, pinned flag, download progress and status.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * One instance, returned for every miss in every map.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * "" rather than null means no file yet. AudioCacheMap checks length() on it.
     */
    String filePath = "";
    boolean pinned;
    int progress;
    CacheState status = CacheState.READY;

    /**
     * The item returned when there is none.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public int getProgress() {
        return this.progress;
    }

    public CacheState getStatus() {
        return this.status;
    }
}
