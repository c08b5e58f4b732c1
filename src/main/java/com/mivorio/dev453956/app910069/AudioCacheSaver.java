package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService published under extra.FILENAME to that file of the app's
 * private files. Started with startForegroundService, so it enters the foreground at once.
 * Reports AudioCacheSaver.broadcast.SAVED, CANCELLED (no map to save) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's short foreground jobs, on the cache's own channel
     * (the one AudioCacheService also creates) on O and later.
     */
    static Notification buildNotification(Service service) {
        // Channels exist only from O. Creating the channel again on each start only updates its
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The channel id must match the one AudioCacheService creates, so both post to one
        // channel.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Every startForegroundService asks for a startForeground, so it is called on every start. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, so the system's deadline for startForeground is met
        // even when saves queue up.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
        // With no published map there is nothing to save, and the result is CANCELLED.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                // Written to the same private-files path AudioCacheLoader reads from.
                map.write(getFileStreamPath(filename));
                action = "com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed so receivers can tell which file the result is for.
        result.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
