package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action
 * SET_DOWNLOADED: extra.AUDIO_CACHE_FILENAME, KEY = URL, PATH = downloaded file). The map
 * published for that file is updated if there is one, else the file itself; then the file is
 * written. Started with startForegroundService, so it enters the foreground at once. Reports
 * AudioCacheUpdater.broadcast.SAVED or ERROR with all the extras it was given (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Every startForegroundService asks for a startForeground, so it is called on every start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification as the saver, but under its own id.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no broadcast.
        if (!"com.mivorio.dev453956.app910069.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.PATH");
        String action;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With no published map, the saved file is updated, or a new map is started when
                // the file does not exist yet.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Only the name is kept, and getFilePath joins it with the shared directory, so the
            // download must already lie there.
            map.setFileName(key, new File(path).getName());
            // Marked kept before DOWNLOADED, so a listener told of the status already sees the
            // file as available.
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // Written even when the map is published, so the file holds the change without waiting
            // for a save.
            map.write(file);
            action = "com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra given is echoed, so the receiver can carry on with AUTOPLAY and its intent.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
