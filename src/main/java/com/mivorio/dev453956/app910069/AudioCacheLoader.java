/*
 * Handles one intent at a time on the IntentService worker thread. The map is handed to
 * AudioCacheService before the result is broadcast, so a receiver of LOADED hears only after the
 * map was published; MERGE_AND_DELETE is not acted on here and is only passed through.
 */
package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file extra.FILENAME of the app's private files and publishes its map with
 * AudioCacheService.putCache. Reports AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
        String action;
        // A null or empty name is treated as a missing file.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            action = "com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // AudioCacheMap.read wraps a wrong format version or an unknown status name in
                // IOException, so both end as ERROR.
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                action = "com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed as received, even null, so receivers can match the reply to their
        // request.
        result.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
