/*
 * Handles one request at a time on the IntentService worker thread. It checks the target, opens
 * the connection, rejects non-2xx replies and listed MIME types, streams the body into the .part
 * file and renames that over the target. Every broadcast is built by result, so each one carries
 * the request's extras. onDestroy sets a flag that the copy loop checks before writing each chunk.
 */
package com.mivorio.dev854418.app980447;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP, off the main thread, into the temp path of TO_PATH and renames it
 * to TO_PATH when complete. Broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR (nothing
 * left at TO_PATH), or CANCELLED when the service is destroyed before the download ends. Each
 * broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by onDestroy and read by the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    /**
     * putExtras copies the whole request, so TO_PATH, FROM_URI and any other extras come back with
     * every event.
     */
    private Intent result(Intent request, String event) {
        return new Intent("com.mivorio.dev854418.app980447.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File target = new File(intent.getStringExtra("com.mivorio.dev854418.app980447.extra.TO_PATH"));
        // Uses the same .part naming as AudioCacheMap.getTempPath.
        File temp = new File(AudioCacheMap.tempPath(target.getPath()));
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing target is an error. The catch then deletes only the
            // temp file, so the existing target stays.
            if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                throw new IOException("File already exists: " + target);
            }
            // The cast expects an http or https URL. Any other scheme throws ClassCastException,
            // which is caught as a RuntimeException and sent as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev854418.app980447.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Only 2xx codes go on. For example, 404 becomes ERROR with a message such as HTTP 404
            // Not Found.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev854418.app980447.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after the semicolon are dropped and whitespace is trimmed before the
            // case-sensitive match, so text/html; charset=utf-8 matches text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // Sent only after every check has passed.
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

            // Is -1 when the server sends no length, and is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each chunk is written. On cancel the partial temp file is
                    // deleted, no ERROR is sent, and finally still disconnects.
                    if (this.destroyed) {
                        temp.delete();
                        broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One PROGRESS broadcast per read, each carrying the running byte count.
                    broadcastManager.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra("com.mivorio.dev854418.app980447.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.mivorio.dev854418.app980447.extra.TOTAL_BYTES", total));
                }
            }
            // The target only appears here, in one step. If the rename fails, the catch deletes
            // the temp file.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            broadcastManager.sendBroadcast(result(intent, "ERROR")
                    .putExtra("com.mivorio.dev854418.app980447.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
