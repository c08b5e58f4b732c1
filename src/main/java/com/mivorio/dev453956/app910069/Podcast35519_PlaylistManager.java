/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is published twice: as a PlaylistStatus persisted in private shared preferences,
 * which the static is* helpers read from any component, and as a local broadcast named from
 * getActionPrefix. A loaded or expanded playlist becomes the process-wide current playlist, and
 * later EXPAND and SAVE requests work on it, so a LOAD must succeed before they can do anything
 * useful. Cancellation arrives through onStartCommand on the main thread and reaches the worker
 * through the volatile cancelled flag, store and expander.
 */
package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35519_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance, which broadcastError copies into error broadcasts. It is
     * volatile because the worker writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the load or save in progress, replaced on every load and save. The main thread
     * marks it CANCELLED from onStartCommand and onDestroy.
     */
    private volatile Playlist.Store store;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers. It stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist;

    public Podcast35519_PlaylistManager() {
        super("Podcast35519_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file name. onHandleIntent rejects a null or empty name
     * with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.LOAD", null, context, Podcast35519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Records the status in memory and persists its enum name under STATUS. commit writes
     * synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet.
     * The stored string is expected to be a PlaylistStatus constant name, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                rc = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rc;
    }

    /**
     * The current playlist is static, so it is shared by every instance of this service and by
     * callers in the same process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy covers only LOADING and EXPANDING, so a save in progress does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every broadcast action is this prefix plus a suffix such as broadcast.ERROR, so receivers
     * can register for the same names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.";
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, which tells receivers which step
     * failed or was cancelled. The filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the named file into a fresh store and wraps it in a Playlist only if the load was
     * neither cancelled nor FAILED and the data is young enough. Otherwise it returns null, having
     * set STALE, NOT_FOUND or ERROR_LOADING. After a cancelled or FAILED load the status is left
     * as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist rc = null;
        store = new Playlist.Store();
        if (store != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, playlistFilename);
                if (!store.isCancelled() && store.state != Playlist.Store.State.FAILED) {
                    // Age is measured against the timestamp kept in the store. With the default
                    // one-day limit of 86,400,000 ms, a store written two hours earlier has age
                    // 7,200,000 and is FRESH. A timestamp later than now gives a negative age,
                    // which is STALE unless maxAge is zero or negative.
                    long age = now - store.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        rc = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(rc);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                // FileNotFoundException has to be caught before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    /**
     * Writes the playlist through a new store into a private app file, then sets SAVED and
     * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.Store(playlist); // create a new store for writing on,
            if (store == null) {
                return;
            }
            try {

                // The store state tracks the write, which onDestroy reads: SAVING while writing,
                // DONE on success, FAILED on IOException.
                store.state = Playlist.Store.State.SAVING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    store.write(dos);
                    store.state = Playlist.Store.State.DONE;
                } catch (IOException e) {
                    store.state = Playlist.Store.State.FAILED;
                    // Rethrown so the outer catch skips the success broadcast and falls through to
                    // the error path.
                    throw e;
                } finally {
                    // The nested finally closes the stream even when flushing the buffered data
                    // throws.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process, and every reply from this service goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destruction, a load or save still running in the store is marked CANCELLED. This is
        // skipped while status is SAVING, so a save under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
            (store.state == Playlist.Store.State.LOADING ||
            store.state == Playlist.Store.State.SAVING))
        {
            store.state = Playlist.Store.State.CANCELLED;
        }
        // A pending or running expansion is cancelled as well.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING ||
                expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap. CANCEL does nothing here because onStartCommand acts on it at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String actionString = intent.getAction();
            if ("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.LOAD".equals(actionString)) {
                // LOADING is persisted first, so isBusy reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String rd_filename = intent.getStringExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (rd_filename != null && !"".equals(rd_filename)) {
                    Playlist newPlaylist = loadPlaylist(rd_filename, maxAge);
                    // Any cancellation signal seen after the load, whether from the flag, the
                    // store or the expander, turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(rd_filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent sent_intent = new Intent();
                                sent_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the current one before the
                                // broadcast goes out, so receivers that call getCurrentPlaylist
                                // see it.
                                setCurrentPlaylist(newPlaylist);
                                sent_intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", rd_filename);
                                sent_intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(sent_intent);
                            }
                        } else {
                            // With no playlist, the broadcast carries the status loadPlaylist
                            // left, such as STALE or NOT_FOUND, so receivers can tell why.
                            Intent sent_intent = new Intent();
                            sent_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            sent_intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.STATUS", status.name());
                            sent_intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", rd_filename);
                            broadcastManager.sendBroadcast(sent_intent);
                        }
                    }
                } else {
                    // A missing or empty filename is treated as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(rd_filename, null);
                }
            } else if ("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.EXPAND".equals(actionString)) {
                // Expansion works on the current playlist, so it needs a prior successful LOAD or
                // EXPAND in this process.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = getCurrentPlaylist();
                if (toExpand != null) {
                    String playlistId = toExpand.id;
                    // The four extras are ids of string-array resources, read below and handed to
                    // the expander in this order.
                    int filesResId = intent.getIntExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String rd_filename = intent.getStringExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs SAVE_AFTER_EXPANDING set and a filename other
                    // than the empty string.
                    boolean doSaveAfterExpanding = !"".equals(rd_filename) &&
                            intent.getBooleanExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist resultPlaylist = null;
                    // A CANCEL received before expansion starts ends the request here without
                    // touching the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                // The expander carries over the current playlist's group ids, base
                                // group id and last indices before it expands.
                                expander.groupIds = toExpand.groupIds;
                                expander.baseGroupId = toExpand.baseGroupId;
                                expander.lastGroupIndex = toExpand.lastGroupIndex;
                                expander.lastIndex = toExpand.lastIndex;
                                resultPlaylist = expander.expand(files, titles, descriptions, tracktypes).toPlaylist();
                            }
                        }
                    }
                    // Cancellation during expand is checked before the result is used. A cancelled
                    // result is discarded and CANCELLED_EXPANDING is reported.
                    if (expander == null || !expander.isCancelled()) {
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the playlist as it was before expansion; the
                            // result becomes current only on the lines below.
                            AudioService.onPlaylistExpanded(toExpand);
                            if (resultPlaylist != null) {
                                Intent sent_intent = new Intent();
                                sent_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                sent_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(resultPlaylist);
                                sent_intent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                                broadcastManager.sendBroadcast(sent_intent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers see SAVING
                            // followed by SAVED or ERROR_SAVING after it.
                            if (doSaveAfterExpanding) {
                                savePlaylist(resultPlaylist, rd_filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.SAVE".equals(actionString)) {
                setStatus(PlaylistStatus.SAVING);
                String wr_filename = intent.getStringExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), wr_filename);
            } else if ("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.CANCEL".equals(actionString)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before IntentService queues it, so a
     * CANCEL takes effect at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag, the store state and the expander are all updated because the worker checks
            // each at different points.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.Store.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf destroys the service, which runs onDestroy and its cancellation of the
            // store and expander.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
