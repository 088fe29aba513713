package com.mivorio.dev854418.app980447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the stored cache named by AUDIO_CACHE_FILENAME,
 * when that cache is no longer the service's current one: the map published under that name, else
 * the one in its file, else a new one. Off the main thread; broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());

        // The name comes from AUDIO_CACHE_FILENAME, not FILENAME.
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.mivorio.dev854418.app980447.extra.KEY");
        String action = AudioCacheService.BROADCAST_AUDIOCACHEUPDATER_ERROR;
        try {
            // The published map comes first as the latest state, then the file. Only a missing
            // file yields a new map; an unreadable one ends in ERROR and is not overwritten.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev854418.app980447.extra.PATH"));
            // With a path and the pin set, isCached holds for the key afterwards.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Published before saving, so later work on this name starts from this map even when
            // the save fails.
            AudioCacheService.putCache(fileName, cache);
            cache.save(this, fileName);
            action = AudioCacheService.BROADCAST_AUDIOCACHEUPDATER_SAVED;
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // The notification is removed before the broadcast, as in the saver.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
