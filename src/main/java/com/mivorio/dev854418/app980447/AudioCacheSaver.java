/*
 * Saves the map published under the requested name while holding a foreground notification, then
 * drops the notification and sends one local broadcast, SAVED or ERROR. The broadcast copies the
 * request's extras, so a receiver can match it to the file name it asked for.
 */
package com.mivorio.dev854418.app980447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map published under FILENAME to the app's file of that name, off the main thread,
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 2, so the two workers' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());

        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Null when nothing is published under that name. That case is reported as ERROR and
        // leaves the file untouched.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                action = "com.mivorio.dev854418.app980447.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | RuntimeException e) {
                // reported as ERROR
            }
        }
        // Passing true removes the notification before the result is broadcast.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
