package com.mivorio.dev854418.app980447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named by FILENAME off the main thread, publishes the map under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // load throws before putCache runs, so a missing or unreadable file leaves nothing
            // published under the name.
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            action = "com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            action = "com.mivorio.dev854418.app980447.AudioCacheLoader.broadcast.ERROR";
        }
        // The request's extras are copied, so receivers get FILENAME and MERGE_AND_DELETE back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
