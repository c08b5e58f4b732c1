/*
 * Keeps an in-memory map of audio download entries, keyed by URL, for one named cache file at a
 * time, and coordinates the services that download files and save, load and update cache files.
 * Requests arrive as method calls from bound clients or as intents to onStartCommand. Downloads go
 * to FileDownloader, whose local broadcasts return to FileDownloaderReceiver; it updates entry
 * statuses and re-sends them as AudioCache broadcasts. Maps for other cache files are parked by
 * name in the static caches registry, which the saver is handed a map through and the loader's
 * result is read back from. Unsaved changes are tracked by comparing timestamps, and a download
 * counter keeps the service in the foreground while downloads run. onCreate must run before the
 * other methods, since it sets the broadcast manager, the static directory and the receivers they
 * rely on.
 */
package com.mivorio.dev453956.app910069;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry shared by all instances, from cache file name to its map. It stays null until the
     * first putCache, so getCache returns null before then. It holds the current map under the
     * current name as well as maps parked by switchFile and maps registered for a save.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that cache belongs to; empty means no file has been chosen yet. It is
     * sent with each download and cancel intent and echoed back, so the downloader receiver can
     * tell whether a reply is for this file (sameFile).
     */
    private String currentFilename = "";

    private int downloadCount;

    /**
     * Set to the current time on every status change and after each load. hasChanged compares it
     * with lastSaved.
     */
    private long lastChanged;
    /**
     * Takes the value of saveRequested when a save is confirmed, not the confirmation time, so
     * edits made during the save still compare as newer.
     */
    private long lastSaved;
    /**
     * Time at which startSaver last started AudioCacheSaver.
     */
    private long saveRequested;

    /**
     * Cache file to load once the save in flight ends; the saver receiver starts the loader for it
     * after SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Name of the file whose save is in flight, or empty. startSaver drops a request for the same
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file loaded through startLoader, or empty. Loader replies that do not merge are
     * matched against it or against currentFilename.
     */
    private String loadingFilename;

    /**
     * The receivers are non-null only while registered: onCreate registers each one whose field is
     * null, and onDestroy unregisters them and sets the fields back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built on first use and then reused, so the foreground notification and later progress
     * updates share the title, icon and channel, and each progress update replaces the same
     * notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Optional extra listener, told about each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener listener;

    /**
     * Set in onCreate. Every broadcast of this service goes through it, so only receivers
     * registered with the same LocalBroadcastManager in this process get them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URLs whose download this service is following. It is null when empty, because each receiver
     * that removes the last URL sets it back to null, and isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Passed to each map this service owns or adopts. It reports a removed file as a DELETED
     * broadcast, or as an error naming the file when it could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileRemoved(final String key, final String fileName, final boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Map for currentFilename. onCreate replaces it if it is null or the EMPTY sentinel, and
     * onDestroy sets it to null. Every public accessor checks for null and returns a default value
     * instead.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached as the status listener of the current map and of each adopted map, so any status
     * change anywhere marks the cache as unsaved and is broadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.CacheItemStatus itemStatus) {
            // This timestamp is what makes hasChanged true, so saveIfChanged and ONLY_IF_CHANGED
            // saves write the file after any status change.
            lastChanged = System.currentTimeMillis();
            broadcastStatus(filename, itemStatus);
            if(listener != null) {
                listener.onStatusChanged(filename, itemStatus);
            }
        }
    };

    /**
     * The set is created lazily. Being a set, adding a URL that is already present still leaves a
     * single entry.
     */
    private void addPending(final String filename) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Only a URL whose status is QUEUED or DOWNLOADING gets a cancel request; other states, an
     * empty URL or a destroyed service do nothing. The outcome comes back as FileDownloader's
     * CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String url) {
        if(cache != null && url != null && url.length() > 0) {
            CacheItem.CacheItemStatus s = cache.getStatus(url);
            if(s == CacheItem.CacheItemStatus.QUEUED || s == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev453956.app910069.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev453956.app910069.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes with the request, just as it does with a download, so
                // the CANCELLED reply can be matched by sameFile.
                downloadIntent.putExtra("com.mivorio.dev453956.app910069.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true once an entry exists for the key and the device is online, before the file is
     * actually deleted; the deletion result comes later as a DELETED or ERROR broadcast. It
     * returns false for an empty key, offline, no entry, or after destruction.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;

        if(cache != null) {
            if (key != null && key.length() > 0 && NetworkChecker.isOnline()) {

                if (cache.hasEntry(key)) {
                    result = true;
                    final String filename = cache.getFilePath(key);
                    if (filename != null && filename.length() > 0) {
                        File f = new File(filename);
                        if (f.exists()) {
                            // The delete runs asynchronously, and the callback reports the result
                            // once the task finishes.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(final boolean success) {
                                    if (success) {
                                        // The service's own setters, since it may be destroyed
                                        // (cache null) before the delete reports.
                                        setPersistent(key, false);
                                        // Marking the entry READY after removing the file leaves
                                        // an entry that startDownload will download again, because
                                        // its file no longer exists.
                                        setStatus(key, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(key, filename);
                                    } else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }).execute(filename);
                        } else {
                            // The file is already gone, so the entry is reset right away and no
                            // DELETED broadcast is sent.
                            cache.setPersistent(key, false);
                            cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Plain download request with no autoplay; it returns the same result as startDownload.
     */
    public final boolean download(final String url, final boolean overwrite) {
        return startDownload(url, overwrite, false, null);
    }

    /**
     * Returns true when the URL is already pending, is cached with an existing file, or has just
     * been queued. It returns false when the service is destroyed, the URL is empty, or the device
     * is offline. With overwrite true, the cached-file check is skipped and the file is fetched
     * again.
     */
    public final boolean startDownload(final String url, final boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {

        // Prevents double queuing. A second call for a URL that is still in flight returns true,
        // sends no new intent and does not raise downloadCount again.
        if(isPending(url)) {
            return true;
        }

        if(cache != null) {
            if (url != null && url.length() > 0) {
                // If an entry exists but its file is missing, this branch falls through and the
                // URL is downloaded again.
                if(!overwrite && cache.hasEntry(url)) {
                    String filename = cache.getFilePath(url);
                    File f = new File(filename);
                    if (f.exists()) {
                        // A cached hit is reported as ALREADY_IN_CACHE with the stored path, and
                        // the status is reset to READY.
                        cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (NetworkChecker.isOnline()) {
                    // Setting QUEUED first lets cancelDownload accept this URL straight away. The
                    // file name is stored before the intent is built, so the getFilePath call
                    // below returns the target path inside the directory created here.
                    cache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    String filename = cache.makeFileName(url);
                    cache.setFileName(url, filename);
                    Intent intent_to_service = new Intent(this, FileDownloader.class);
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", url);
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", cache.getFilePath(url));
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.ACCEPT_HEADER", "audio/*");
                    // The AUTOPLAY flag and the optional PendingIntent travel with the download,
                    // and the DOWNLOADED handlers read them back from the reply and send the
                    // PendingIntent.
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", autoplay);
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent_to_service.putExtra("com.mivorio.dev453956.app910069.extra.OVERWRITE", false);
                    // text/html is passed as the only entry of the UNACCEPTABLE_MIME_TYPES list
                    // handed to FileDownloader.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent_to_service.putStringArrayListExtra("com.mivorio.dev453956.app910069.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Only a download that is started is counted. Each counted start is balanced
                    // by one decrement on a DOWNLOADED, CANCELLED or ERROR event. When the count
                    // reaches zero, the cache is saved and the foreground notification is removed.
                    downloadCount++;

                    // The service enters the foreground before the download is queued, so it keeps
                    // running while FileDownloader works in the background.
                    startForeground(R.id.audio_download_notification, getNotificationBuilder()
                        .setContentText("")
                        .build());
                    startService(intent_to_service);
                    // From here on isPending is true for this URL, until a DOWNLOADED, CANCELLED
                    // or ERROR reply removes it.
                    addPending(url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors return fixed defaults once the service has been destroyed: an empty item,
     * NONE, false, an empty path, and -1 for progress.
     */
    public final CacheItem getItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheItemStatus getStatus(final String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheItemStatus.NONE;
    }

    public final boolean hasEntry(final String key) {
        return cache != null ? cache.hasEntry(key) : false;
    }

    public final String getFilePath(final String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final int getProgress(final String key) {
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final boolean isInCache(final String key) {
        return cache != null ? cache.isInCache(key) : false;
    }

    /**
     * True when the track's downloaded file is kept locally: the entry's available flag, kept by
     * setPersistent (the same test as hasEntry).
     */
    public final boolean isAvailable(final String key) {
        return cache != null ? cache.getItem(key).available : false;
    }

    /**
     * Absolute path of a file name kept in CacheItem.fileName.
     */
    public final String getCachePath(final String fileName) {
        // Resolves against the static directory that onCreate sets through
        // AudioCacheMap.setDirectory, regardless of which map is current.
        return new File(AudioCacheMap.directory, fileName).getAbsolutePath();
    }

    /**
     * Starts a merging load for a cache file unless the file was marked not found in preferences
     * or is the current file. The LOADED reply then merges the current map into the loaded one and
     * deletes the file. Unlike startLoader, it does not set loadingFilename. filename must not be
     * null.
     */
    public final void loadIfNotMissing(final String filename) {
        if(filename.length() > 0) {
            boolean missing = false;
            if(filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(sp != null) {
                    // The flag is written by markNotFound after a merge or a missing file, so each
                    // file is merged into the current cache at most once.
                    missing = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if(!missing && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sets up the static state and the receivers every other method relies on. It must finish
     * before any download, save or load is requested.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The map's download directory and NetworkChecker's context are static; they are set here
        // since every user of the cache runs with this service created.
        AudioCacheMap.setDirectory(this);
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O on, a notification needs a channel. This one matches the "audio_cache" id
        // used by getNotificationBuilder and stays silent: low importance, hidden on the lock
        // screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The field initializer already created a map, so this only replaces a missing map or the
        // EMPTY sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaching the listener here means status changes made by any method reach lastChanged
        // and are broadcast.
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            // FileDownloader's five download events; PROGRESS only updates the notification.
            IntentFilter f = new IntentFilter("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }

        if(saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // A save or load is taken to be in flight only when its name is stored here, so
                // starting from empty lets the first request for any name go through.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    /**
     * Each bind gets a new binder holding this instance, through which clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The steps run in a set order. Receivers are unregistered first, so no reply reaches the map
     * afterwards. Pending changes are saved while cache still exists. Listeners are detached from
     * the current map and every parked map so those maps no longer call into this instance. Last,
     * cache becomes null, so accessors return defaults.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is set to null, because saveFile hands cache to startSaver,
        // which ignores a null map.
        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Parked maps live on in the static registry after this instance is gone, so their
        // listeners are cleared too.
        if(caches != null) {
            for(AudioCacheMap parked : caches.values()) {
                parked.statusListener = null;
                parked.deleteListener = null;
            }
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the current file only when something changed since the last confirmed save. With no
     * current file, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Nothing to free here beyond the default handling; the maps stay in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Records in private preferences that a cache file was already merged or was not found. apply
     * writes in the background, and loadIfNotMissing reads the flag to skip the file.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Dispatches on the intent action; the intent and its action must not be null. START and
     * SET_ITEM do nothing further, so they serve only to create or reach the service.
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
     * killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        String action = intent.getAction();
        if(action.equals("com.mivorio.dev453956.app910069.AudioCache.action.START")) {
        } else
        if(action.equals("com.mivorio.dev453956.app910069.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
            // A missing or empty FILENAME means the current file. If there is no current file
            // either, startSaver and startLoader ignore the empty name.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, as sent by requestSave, the save is skipped unless
            // hasChanged; without that extra, the file is always handed to saveFile.
            if(!intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveFile(filename);
            }
        } else
        if(action.equals("com.mivorio.dev453956.app910069.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else
        if(action.equals("com.mivorio.dev453956.app910069.AudioCache.action.SET_ITEM")) {
        } else
        if(action.equals("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here; callers of this action learn the outcome only
            // from broadcasts.
            startDownload(
                intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT"));
        } else
        if (action.equals("com.mivorio.dev453956.app910069.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Goes to the current map when there is one; after destruction the call does nothing.
     */
    public final void setPersistent(final String filename, final boolean newValue) {
        if(cache != null) {
            cache.setPersistent(filename, newValue);
        }
    }

    /**
     * Makes another cache file current. The same name is a no-op. With a current file, its map is
     * parked under its name and saved, and then the new file becomes current without merging. With
     * no current file yet, the unnamed map's entries are merged into the new file. A null filename
     * is not accepted.
     */
    public final void switchFile(final String filename) {
        if(filename.length() > 0) {
            if(cache != null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename != null && currentFilename.length() > 0) {
                    // Parking the map keeps its entries reachable through getCache while the saver
                    // writes it out.
                    putCache(currentFilename, cache);
                    saveFile(currentFilename);
                } else {
                    // The map built before any file was chosen is passed with merging on, so its
                    // entries carry over to the first named file.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when cache is null, which creates a fresh map for the file.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Registers a map under a cache file name, or removes that name's map when null is passed.
     * Null or empty names are ignored. The registry is created on first use as a concurrent map,
     * because loader and saver code reach it through the static methods.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Uses the live instance directly when there is one; otherwise it sends a SAVE_CACHE intent
     * with ONLY_IF_CHANGED, which creates or reaches the service. A null context does nothing.
     */
    public static void requestSave(Context context, AudioCacheService service) {
        if(context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent(
                    "com.mivorio.dev453956.app910069.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app910069.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }
    
    /**
     * The map is registered under the file name before AudioCacheSaver starts, which is how it
     * reaches the map to write. A request for the name already being saved is dropped, so repeated
     * saves of one file overlap at most once. The saver is started with startForegroundService.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, cache);
                    intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Recorded before the saver starts, so lastSaved later marks the moment the
                    // saved state was captured.
                    saveRequested = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * FROM_URI carries the entry key and TO_PATH the removed file.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error is tied to no entry: FILE is empty and no message is attached. It is used for save
     * and load failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * FILE carries the entry key, usually a URL, and ERROR_MESSAGE the text, which may be null
     * when FileDownloader sent none.
     */
    final void broadcastErrorFor(final String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cache file names (saver and loader) and for download URLs, carried under the
     * same FILENAME extra in each case.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, which receivers can turn back with
     * CacheItemStatus.valueOf.
     */
    final void broadcastStatus(final String key, final CacheItem.CacheItemStatus itemStatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.STATUS", itemStatus.name());
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(final String key, final int progress) {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(final String key, final int progress, final CacheItem.CacheItemStatus status) {
        if(cache != null) {
            cache.setProgressWithStatus(key, progress, status);
        }
    }

    /**
     * Example: a save requested at 100 and a status change at 150 leave lastSaved at 100 after
     * SAVED, and 150 > 100, so the file still counts as changed and is saved again.
     */
    private boolean hasChanged() {
        return lastChanged > lastSaved;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        return  (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * Starts a load without merging, whose LOADED reply is accepted only for the current file. A
     * request for the name already loading is dropped. A pending load for the same name is
     * cleared, since this load covers it.
     */
    final void startLoader(final String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                if(filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * False while pendingDownloads is null, which is its empty state.
     */
    final boolean isPending(final String filename) {
        return pendingDownloads != null && filename != null ? pendingDownloads.contains(filename) : false;
    }

    /**
     * Ongoing and alerting only once, so repeated progress updates refresh the notification
     * without new sounds or ticker text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles AudioCacheSaver's replies. Replies whose name differs from savingFilename are
     * ignored. Every outcome clears savingFilename so a later save of that name can start, and
     * then starts any load that was waiting. Only SAVED advances lastSaved, so after CANCELLED or
     * ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaved is the time the save was requested, so changes made while it was
                    // in flight still count as unsaved.
                    lastSaved = saveRequested;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // The waiting load starts only after the save ends, so the loader does not
                    // read a file that is still being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.mivorio.dev453956.app910069.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev453956.app910069.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader's replies. The MERGE_AND_DELETE flag picks the branch: merge loads
     * fold another file into the current cache, and plain loads fill the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE", false)) {
                        if(filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The map is looked up by the loaded file's name in the static
                            // registry. If none is registered, the reply is ignored and nothing is
                            // broadcast.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if(cache != null) {
                                if(cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    // The loaded map takes in the current map's entries and
                                    // becomes the current map, registered under currentFilename.
                                    // currentFilename itself does not change.
                                    if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    AudioCacheService.putCache(currentFilename, AudioCacheService.this.cache);
                                }
                                // The loaded file is resolved in the app's private files directory
                                // and deleted asynchronously; the result is ignored.
                                final File f = getFileStreamPath(filename);
                                final String fullPath = f.getAbsolutePath();
                                if(f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    }).execute(fullPath);
                                }
                                // Marked so that loadIfNotMissing never loads this file again, and
                                // its registry entry is dropped, since its entries now live in the
                                // current map.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Merged entries have not been saved into the current file yet, so
                                // lastChanged is stamped to make hasChanged true.
                                lastChanged = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only if the file is still current.
                        // loadingFilename is cleared only after setCurrentFile, so if no map is
                        // registered, the startLoader call inside it sees the same name and does
                        // not start a second load.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled loads are reported only for the load this service is following.
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                // A missing file in a merge load is only marked, with no broadcast. For a plain
                // load it is reported as an error if the name matches.
                if (intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app910069.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                // Errors from merge loads are ignored; plain loads report them when the name
                // matches.
                if (!intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * When no map is registered for the file, a map becomes current at once and a loader fills
     * it: an empty one, or with merging the current one, whose entries the loaded map then takes
     * in. Otherwise the registered map is reused and, if requested, the previous map's entries
     * are merged into it.
     */
    private void setCurrentFile(final String filename, final boolean mergeAndDelete) {
        AudioCacheMap registered = getCache(filename);
        if(registered == null) {
            // With merging requested and a live map, the current map object itself becomes the new
            // file's map, so its entries carry over. Otherwise an empty map is created.
            if(!mergeAndDelete || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);

            // Registering the map first lets the loader's reply find it through getCache.
            startLoader(filename);

        } else {
            // An adopted map gets this service's listeners, so its deletions and status changes
            // are broadcast and stamp lastChanged.
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListener;
            if(mergeAndDelete) {
                if(cache != null && registered != cache) {
                    registered.mergeFrom(cache);
                }
            }
            cache = registered;
        }
        // A plain LOADED reply is accepted only when its name equals this value.
        currentFilename = filename;
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads recorded into another cache file. Only
     * URLs this service is following change the counter, so a reply for an untracked URL leaves
     * downloadCount and the foreground state alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.PATH");
                    // Autoplay is sent from here for downloads recorded through the updater. A
                    // PendingIntent that has already been cancelled is skipped.
                    if(intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; the pending branch also
                        // removes the URL and balances the counter.
                        broadcastDownloaded(fromUri, filename);
                        downloadCount--;
                        // When the last counted download ends, the count is clamped at zero, the
                        // cache is saved if changed, and the foreground notification is removed.
                        if(downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filename);
                    }
                }
            } else if("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if(downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev453956.app910069.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if(downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader's events. An event is applied to the current map when it was started
     * for the current file (sameFile) or when its URL already has an entry in the map. cache is
     * used without a null check because onDestroy unregisters this receiver before setting cache
     * to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.AUDIO_CACHE_FILENAME");

            // The file name echoes currentFilename as it was when the download or cancel was sent.
            // Example: started under "a", then switchFile("b"), so replies arrive with sameFile
            // false.
            boolean sameFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if(sameFile || cache.isInCache(fromUri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);

                        // A URL seen downloading is followed from now on, even if this instance
                        // did not queue it.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, filename);
                    }

                }
            } else if("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if(sameFile || cache.isInCache(fromUri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.TO_PATH");
                        // The entry is marked persistent before its status becomes DOWNLOADED, so
                        // listeners reacting to the status see a kept file.
                        cache.setPersistent(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingDownloads below.
                        // Computing it afterwards would always find the URL gone, and the counter
                        // would never be decremented for files other than the current one.
                        boolean wasDownloaded = sameFile || isPending(fromUri);

                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filename);

                        if(wasDownloaded) {
                            downloadCount--;
                            if(downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // Even when the URL also has an entry in the current map, a download started
                    // under another file is passed to AudioCacheUpdater for that file.
                    if(!sameFile) {
                        String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.TO_PATH");
                        // The download belongs to another cache file; let the updater record it there
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filename != null && !filename.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev453956.app910069.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including AUTOPLAY and its
                                // PendingIntent, are copied, so the updater's SAVED reply can
                                // carry them back to AudioCacheUpdaterReceiver.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev453956.app910069.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev453956.app910069.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev453956.app910069.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else if("com.mivorio.dev453956.app910069.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                // Progress changes only the notification, not the entry's status or stored
                // progress.
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cache.isInCache(fromUri))) {

                    long current = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.TOTAL_BYTES", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.TO_PATH");

                    // Only the last path segment is shown. Example: "/data/x/track.mp3" gives
                    // "track.mp3"; if there is no '/', a '\\' separator is tried, and a null path
                    // shows as empty.
                    if (filename != null) {
                        int slash = filename.lastIndexOf('/');

                        if(slash < 0) {
                            slash = filename.lastIndexOf('\\');
                        }
                        filename = slash >= 0 ? filename.substring(slash + 1) : filename;
                    } else {
                        filename = "";
                    }
                    Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)current, false)
                                .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.mivorio.dev453956.app910069.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // The cancellation is broadcast with the URL under the FILENAME extra, the
                    // same broadcast used for cancelled saves and loads.
                    if(sameFile || cache.isInCache(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        broadcastCancelled(fromUri);

                        // The counter is decremented only for downloads of the current file or
                        // followed URLs, matching the increments made when they started.
                        if(sameFile || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if(downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev453956.app910069.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(sameFile || cache.isInCache(fromUri)) {
                        // The entry is marked ERROR before the broadcast, so listeners that read
                        // the status see the failure.
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        // The error is reported for the URL, with FileDownloader's message if any.
                        broadcastErrorFor(fromUri, intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE"));
                        // The same balancing as for a cancelled download: the URL is removed, the
                        // counter is decremented, and at zero the cache is saved and the
                        // foreground ends.
                        if(sameFile || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            downloadCount--;
                            if(downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Re-sends the downloader's DOWNLOADING event under the AudioCache action, with the URL
         * and the target path.
         */
        private void broadcastDownloading(String fromUri, String filename) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
