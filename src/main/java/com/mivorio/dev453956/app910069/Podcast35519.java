/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track-info dialogs for its rows. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService; both are bound in onStart and released in onStop,
 * and downloads and deletes fall back to starting the cache service with an intent when it is not
 * bound. The playlist is either built at once from four string-array resources or, when
 * expandable, loaded or expanded by the Podcast35519_PlaylistManager service, which hands the
 * result back through its static current playlist and a local broadcast. Four local receivers
 * registered in onStart turn player, cache, ringtone and playlist-manager broadcasts into list
 * refreshes, toasts and spinner changes. CacheSyncTask runs in the background after each binding
 * or cache load to bring cache entries in line with the files on storage and the player's current
 * track.
 */
package com.mivorio.dev453956.app910069;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * updateListView hands this instance to the PlaylistAdapter constructor, so row taps and long
 * presses land in onItemClick and onItemContextMenu; onClick switches on the view ids of the play,
 * pause, stop, previous, next, shuffle and repeat controls.
 */
public class Podcast35519 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so the value is shared by every instance of this activity; while it is true,
     * onItemContextMenu may offer the download and download-and-play entries for remote tracks
     * that are not yet cached.
     */
    private static boolean downloadsAllowed = true;
    private AudioServiceReceiver audioReceiver;

    /**
     * Stays -1 until onCreate asks NameHelper for it; share actions pass it to
     * NameHelper.getActivityName to build fallback text when no track label is available.
     */
    int activityIndex = -1;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds only the most recently started sync task; startCacheSync replaces it on every call and
     * onStop cancels whatever task it holds at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ids for the managed-dialog API (showDialog, removeDialog, onCreateDialog, onPrepareDialog):
     * 2 is the finished track-info dialog and 3 the indeterminate progress dialog shown while the
     * info is fetched.
     */
    private static  final int DIALOG_TRACK_INFO=2, DIALOG_TRACK_INFO_GETTING=3;
    /**
     * Bundle keys for the track-info dialog state; onSaveInstanceState writes each of them and
     * onCreate reads them back when the activity is recreated.
     */
    private static final String KEY_SHOWING_INFO = "ShowingTrackInfo", KEY_TRACK_INFO_TITLE="TrackInfoTitle",
            KEY_TRACK_INFO_ALBUM="TrackInfoAlbum", KEY_TRACK_INFO_ARTIST="TrackInfoArtist",
            KEY_TRACK_INFO_YEAR="TrackInfoYear", KEY_TRACK_INFO_SHOUTCAST="TrackInfoShoutcast",
            KEY_TRACK_INFO_DESCRIPTION="TrackInfoDescription", KEY_TRACK_INFO_SCROLL_Y="TrackInfoScrollY",
            KEY_TRACK_INFO_PENDING="GettingTrackInfo", KEY_LAST_UNTITLED_URI ="LastBad7Html";
    /**
     * Bundle keys for the refresh spinner request, the refresh menu flag, the expandable-playlist
     * flag and the status line text, saved and restored alongside the dialog keys.
     */
    private static final String KEY_START_PROGRESS="StartProgressWhenActionReady", KEY_NEED_REFRESH="NeedRefreshAction",
    KEY_EXPANDABLE="PlaylistIsExpandable", KEY_STATUS_TEXT="StatusText";

    /**
     * Set in onCreateOptionsMenu only when refreshEnabled is true and left null otherwise;
     * showRefreshProgress and hideRefreshProgress use null to mean there is no menu item to put
     * the spinner on yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressRunning records a spinner that was asked for before the menu existed, so
     * onCreateOptionsMenu can show it; retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean progressRunning, refreshEnabled, retainingConfig;
    boolean  showingTrackInfo;


    private int windowFlags = 0xdfffffff, windowFlagMask = 0xdfffffff;

    /**
     * The list on screen; it can be swapped for the service's own instance in onServiceConnected
     * and for the manager's loaded or expanded playlist in PlaylistManagerReceiver, so code should
     * not keep a copy of the reference.
     */
    private Playlist playlist;
    private AudioCacheApi adapterData;
    /**
     * Overwritten in onStart with the play mode from PodcastPreferences each time the activity
     * becomes visible.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private int toolbarColorValue;
    /**
     * serviceBound is set once the player connection reports in; serviceBindPending covers the gap
     * between bindService and that callback, so onStart and playTrack do not bind twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * playlistExpandable means the playlist comes from the playlist manager service and is saved
     * on stop and reloaded on restart; autoPlayPending asks for track 0 to start once both the
     * playlist and the player service are present.
     */
    private boolean playlistExpandable, autoPlayPending;
    private AudioService audioService;

    /**
     * Same bound and pending pair as for the player, guarding the cache service binding made in
     * onStart and released in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;

    /**
     * Gates for the context actions with group ids 1, 2, 3 and 4 and for the share item in the
     * options menu; onItemContextMenu adds no entries with group ids 1 to 3, and shareEnabled
     * controls whether the row Share entry is added.
     */
    private boolean ringtoneEnabled = false,
            notificationEnabled = false,
            alarmEnabled = false,
            shareEnabled = true,
                        shareMenuEnabled = true;

    /**
     * Carry a ringtone-type request (1 ringtone, 2 notification, 3 alarm) and its row position
     * across the asynchronous permission dialogs and system screens; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    private TextView trackTitleView;
    private String statusText;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private boolean textVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it from background job
     * callbacks runs on the main thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * displayRotation is recorded once in onCreate from the default display; autoPlayTrack holds
     * the "AutoPlayTrack" intent extra, -1 meaning no track was asked for.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested in onStart and playTrack; on connect it decides
     * which playlist instance the activity and the service share and starts any autoplay that was
     * waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder and the service is read through its service
            // reference; audioService is checked for null below before anything relies on it.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.service.get();
            serviceBound = true;
            // A service already holding a non-empty playlist keeps it: the activity adopts the
            // service's instance only when isSameAs says it is this playlist, and otherwise
            // neither side changes, so another playlist that is playing is left alone.
            if(playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if(activePlaylist != null && activePlaylist.size() != 0) {
                    if(playlist.isSameAs(activePlaylist)) {
                        // Same playlist as the one the service is playing: use the service's instance
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // Playlist is empty or no playlist set yet.  Use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistActive(true);
                }
                // Started after audioService is set so the sync task can mark the current track's
                // cache status from the player's state.
                startCacheSync();

                // An explicit track from the launching intent wins over autoPlayPending; both
                // flags are cleared here so updateListView does not start playback a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;

        }
    };
    /**
     * Receives the AudioCacheService binding requested in onStart; on connect it points the
     * service at this screen's cache files, gives the adapter the cache and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService)(b.service.get());
            cacheBound = true;
            // The shared audio_cache.dat is switched to first and this screen's own cache file is
            // loaded on top when it exists; onStart repeats the same pair when the binding is
            // already live, and a LOADED broadcast for either name triggers another sync in
            // AudioCacheServiceReceiver.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Podcast35519_cache.dat");

            // Marks the service's playlist active again when it is this screen's playlist, as the
            // player connection does.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setPlaylistActive(true);
            }

            // The adapter may have been created before the cache was bound, so it is given the
            // cache here to show per-row download state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adapterData = null;
            // Detaches the cache from the adapter so rows stop reading from a service that has
            // gone away.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Builds the PendingIntent that the cache service fires to start playback once a download
     * finishes (case 11 of onContextItemSelected). It targets AudioService's PLAY action with the
     * track index, player type 2, the playlist id when there is one, the manager's action prefix
     * and a non-empty title. A nested PendingIntent to the manager's load action for
     * Podcast35519_playlist.json lets the service reload the playlist; it uses a fresh request
     * code from RequestCodes.next(). With flags 0, getService returns an existing PendingIntent
     * when one with the same request code and an equal intent already exists, keeping its old
     * extras.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev453956.app910069.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYLIST_MANAGER_PREFIX", Podcast35519_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app910069.extra.TITLE", title);
        }
        Intent loadIntent = Podcast35519_PlaylistManager.createLoadIntent(context, "Podcast35519_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share text for a row: the title, then artist, album and date in parentheses when
     * any exist, then the uri, all wrapped in the listening_to string. For title "Ep 1", artist
     * "Artist", album "Album", no date and uri "ep1.mp3" the inner text is "Ep 1 (Artist, Album)
     * ep1.mp3". With no title only the uri is used, and a null item gives listening_to with an
     * empty argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if(item != null) {
            String track = item.title;
            if(track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateText = item.date;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasDate = dateText != null && dateText.length() > 0;
                // Only the first present field goes in without a leading comma: artist, then
                // album, then date, each later one preceded by ", ". A date string is parsed with
                // DateParser and shown as an abbreviated date in the device's locale.
                if (hasArtist || hasAlbum || hasDate) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            track += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    } else if (hasAlbum) {
                        track += album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            track += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        Date date = DateParser.parse(dateText);
                        track += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                }
                // The title is non-empty on this branch, so a single space always separates the
                // label from the uri.
                text = (track.length() > 0 ? track + " " : track) + item.uri;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The listening_to resource takes the assembled text as its format argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held. Menu
     * types 1, 2 and 3 map to the RingtoneManager sound types that getSoundTypeName accepts.
     * pendingRequestCode and pendingTrackIndex carry the request across the asynchronous
     * permission answer, and are reset to -1 as soon as it is handled or declined.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        // Recorded before the check so the rationale dialog and onRequestPermissionsResult can
        // read them after the asynchronous answer.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reached right after the type switch, so a granted request is handled synchronously
            // and leaves nothing pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale should be shown, the explanation comes first and
            // the real request is made only from the OK button; any other button or a cancel drops
            // the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode (1, 2 or 3) doubles as the permission request
                                // code, which is what onRequestPermissionsResult switches on to
                                // pick the sound type.
                                ActivityCompat.requestPermissions(Podcast35519.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight to the system with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAgeMillisecs bounds
     * how old the saved copy may be: one day, or 0 while the track-info dialog is up. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Uses the same Podcast35519_playlist.json name as expandPlaylist, savePlaylist and
        // createPlayIntent, so all of them read and write the same saved copy.
        Intent loadIntent = new Intent("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.LOAD", null, this, Podcast35519_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", "Podcast35519_playlist.json");
        loadIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Can be reached from a background job's completion callback, so the fields are cleared at
     * once and every dialog call is posted to the main-thread handler. Clearing infoTask and
     * pendingInfoItem first means onSaveInstanceState no longer saves a finished request.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes away, the fields are filled, the
                    // scroll is reset to the top and showingTrackInfo is set before showDialog,
                    // because onPrepareDialog fills the views only when that flag is true.
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    setTrackInfo(item, info);
                    Podcast35519.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * A negative position (such as RecyclerView's -1 for no position) is ignored. The episode
     * screen gets only the index; the playlist itself is passed through the manager's static
     * current playlist, and FLAG_ACTIVITY_CLEAR_TOP returns to an existing episode screen instead
     * of stacking another.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35519_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast35519_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityHelper.launch(this, new ActivityLauncher(Podcast35519.this, intent));
    }

    /**
     * Builds the per-row context menu. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the row position. Without a bound
     * cache service, only Share and Track info can appear.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no entries at all, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null) {
                boolean caching = false,
                        playing = false;
                // This branch covers a remote, non-local track that the cache does not yet hold;
                // the else branch covers local files and tracks already in the cache.
                if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isAvailable(item.uri)) {
                    // Track is not available locally and needs to be downloaded
                    boolean canDownload = false, canStream = false;
                    if(downloadsAllowed) {
                        CacheItem.CacheItemStatus downloadStatus;
                        // Status rules for the download entries: none while QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, and download-and-play is also left out while
                        // STREAMING. For status NONE both entries appear; for STREAMING only
                        // download-only appears.
                        canDownload = cacheService != null
                                && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheItemStatus.QUEUED
                                && downloadStatus != CacheItem.CacheItemStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheItemStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheItemStatus.PLAYING;
                        if(canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                // One option:  download then play
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            // Second option:  download only
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download; a queued item gets no cancel
                    // entry.
                    caching = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if(caching) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheItemStatus streamStatus;
                    // Stream is offered only when the item is neither streaming, downloading,
                    // downloaded nor playing, so for NONE the menu holds download-and-play,
                    // download and stream.
                    canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheItemStatus.STREAMING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheItemStatus.PLAYING;
                    if(canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // playing means this row is the current track of the service's playlist; pause
                    // needs the player to be playing and stop accepts playing or paused.
                    playing = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if(playing && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if(playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a row that is not the player's current track, rewind appears when
                        // the cache has saved progress above 0 for its uri.
                        if(cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For local or cached tracks the state is read from the playlist's playerState
                    // rather than from the service. Play is offered unless this row is the current
                    // track and that state is Playing.
                    playing = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    AudioService.PlayerState trackState = playlist.playerState;
                    if(!playing || trackState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        // Pause is offered while Preparing as well as Playing, and stop in any
                        // state except Stopped.
                        if (trackState == AudioService.PlayerState.Playing || trackState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (trackState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if(cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache reports the file as available.
                    if(item != null && cacheService.isAvailable(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (when enabled) and Track info are appended last for every valid row, with or
            // without a bound cache service.
            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }


    /**
     * Text shown in the track-info dialog; filled by setTrackInfo, saved in onSaveInstanceState
     * and restored in onCreate so the dialog survives recreation. trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while info for this row is being fetched; it is saved with the instance state so
     * that a restored progress dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info job, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    BackgroundJob infoTask;
    /**
     * The live-stream uri whose last fetch returned no title; volatile because the job callback
     * writes it and the main thread reads it in isNewUri.
     */
    volatile String lastUntitledUri;
    /**
     * With real info the title gets the stream's own title after a blank line, and a five-line
     * status block is built: online or offline, current and unique listeners, peak listeners,
     * maximum listeners and bitrate. Without info only the row title is used and the status block
     * is empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        // The empty info is compared by reference with TrackInfo.empty().
        if(info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getTitle()
                    : item.title;

            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so onPrepareDialog hides those three sections;
        // the description always comes from the row item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The answer is taken from canWriteSettings rather than
     * resultCode; if writing is now allowed the pending request moves on to the storage-permission
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) { // Returned from Settings
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    /**
     * A null view is ignored. Play hands this screen's playlist to the service and sends its play
     * action with the current index (0 without a playlist); pause and stop send the service's own
     * actions and need the service to be bound.
     */
    @Override
    public void onClick(View src) {
        if(src == null) {
            return;
        }
        int id = src.getId();
        if (id == R.id.play) {
            // Replaces whatever playlist the service held, so pressing play switches the player to
            // this screen's list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);
                startService(intent);
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next move the player only when it is playing this playlist; otherwise
            // only this playlist's cursor moves and the rows are redrawn, and without a playlist a
            // toast is shown.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder order = getShuffleMode();
            if (order == Playlist.PlayOrder.SEQUENTIAL) {
                order = Playlist.PlayOrder.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
                String msg =  getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, and setRepeatMode shows the matching toast; with no playlist the cycle starts
            // from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }
    /**
     * Reverses the encoding made in onItemContextMenu: the item id is the row position and the
     * group id is the action code. Handled cases return true; a -1 id or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();
            Intent intent = null;
            switch (type) {
                // Codes 1 to 3 run a two-step permission chain: system write-settings permission
                // first (through the settings screen when missing), then storage permission in
                // handleStoragePermission, then setAsRingtone with the matching sound type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // Builds a plain-text ACTION_SEND from the row's label, with the activity name as
                // fallback when the label is empty; a missing playlist or item shows a toast and
                // sends nothing.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = buildTrackLabel(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, NameHelper.getActivityName(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Download then play, only for remote items that are not live streams. A fresh
                // request code keeps this play PendingIntent apart from earlier ones for other
                // rows. A bound cache service starts the download directly; otherwise the cache
                // service is started with the DOWNLOAD action and the autoplay extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", selectedItem.uri);
                                    service.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(service);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev453956.app910069.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                // Stream and Play both go through playTrack, which hands the playlist to the
                // service and passes any saved progress as the seek position.
                case 14: // Stream
                case 15:
                    { // Start playing
                        playTrack(position);
                        break;
                    }
                // For the player's current track the service seeks to 0 and the saved progress is
                // cleared; for any other row only the saved progress is cleared, which needs the
                // cache service. The rows are redrawn only when something was reset.
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean resetInAdapter = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlaylistActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getKey(position), 0);
                            }
                            resetInAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getKey(position), 0);
                            resetInAdapter = true;
                        }
                        if (resetInAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    return true;
                // Pause and stop act only when this row is the player's current track in this
                // playlist, and are silently ignored otherwise.
                case 16: { // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                }
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistActive(true);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    return true;
                // Removes the cached file for the row, directly when the cache is bound or through
                // a DELETE intent to the cache service otherwise.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Only records the row and shows the progress dialog; onPrepareDialog for that
                // dialog picks and starts the fetch job.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean httpAudio = selectedItem.type.isLiveStream();
                            pendingInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            String eventName = getEventName();
            String label = getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The RecyclerView and its layout manager are set up before any playlist exists so
     * updateListView can attach an adapter. Saved state restores the dialog fields and flags, the
     * launching intent may ask for a track to autoplay, and the playlist is then loaded, built or
     * left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo=false;

        setToolbarTitle(R.string.Podcast35519_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // Resolved only once, since activityIndex starts at -1.
        if(activityIndex == -1) {
            activityIndex = NameHelper.getActivityIndex(this);
        }
        if(savedState != null) {
            showingInfo = savedState.getBoolean(KEY_SHOWING_INFO);
            showingTrackInfo = showingInfo;
            lastUntitledUri = savedState.getString(KEY_LAST_UNTITLED_URI);
            pendingInfoItem = savedState.getParcelable(KEY_TRACK_INFO_PENDING);
            // A pending fetch counts as showing info, which later asks loadPlaylist for a fresh
            // copy.
            if (pendingInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the last status line, such as a player error message, into the title
                // view.
                setTrackTitle(statusText);
            }
            progressRunning = savedState.getBoolean(KEY_START_PROGRESS);
            refreshEnabled = savedState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already saving, loading or expanding, nothing new is started here;
        // the result arrives later through PlaylistManagerReceiver.
        if (!Podcast35519_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                refreshEnabled = true;
                // Max age 0 when the info dialog was showing, one day otherwise. A result comes
                // back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expanding
                // from resources.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else { // not expandable
                // Non-expandable playlists are built here on the main thread from the four
                // resource arrays, with the same path and settings that expandPlaylist sends to
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast35519/podcast_playlist_910069_453956_35519";
                builder.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;

                String[] trackFiles = null, trackTitles = null, trackDescriptions = null, trackTypes = null;
                Resources resources = getResources();
                trackFiles = resources.getStringArray(R.array.Podcast35519_track_files);
                trackTitles = resources.getStringArray(R.array.Podcast35519_track_titles);
                trackDescriptions = resources.getStringArray(R.array.Podcast35519_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Podcast35519_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;

                expand: {
                    // The four arrays must all exist and have equal lengths. If not, items stays
                    // null and the playlist is still built with a timestamp and state DONE; for
                    // example 3 files, 3 titles, 3 descriptions and 2 types give a playlist with
                    // no items.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null
                            && trackTypes != null && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length) {
                        builder.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0, len = trackFiles.length; i < len; i++) {
                            if (builder.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                // A cancelled expansion leaves timestamp and state untouched
                                break expand;
                            }
                            String file = trackFiles[i];
                            // valueOf throws IllegalArgumentException when a type string does not
                            // name an AudioItem.Type constant, so every entry in the track types
                            // array must match one.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }
                // Repeat mode starts OFF and the play order comes from getShuffleMode, as for
                // playlists loaded or expanded by the manager.
                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailClassName = "com.mivorio.dev453956.app910069.Podcast35519_Episode";
                playlist = builder.build();
                // The services are not bound yet at this point, so the adapter is created without
                // a cache; cacheConnection supplies it later.
                updateListView();
            }
        } else {
            // After recreation the restored expandable and refresh flags are kept; only a first
            // start reads them fresh.
            if(savedState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshEnabled = playlistExpandable;
            }
            // Puts the spinner on the refresh item, or marks it pending until the menu is built.
            if(Podcast35519_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up text ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.Placement.CONTENT);


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads for the scroll position. OK and cancel both clear
     * showingTrackInfo so a recreated activity does not bring the dialog back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder = trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder = trackInfoBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }
                );
                trackInfoBuilder = trackInfoBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                return trackInfoBuilder.create();
            case DIALOG_TRACK_INFO_GETTING:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch only when a job exists; the job
                // is cancelled with interruption and the pending row dropped.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    }
                }
                );
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when disabled. The
     * refresh item exists only when refreshEnabled, and a spinner requested before the menu was
     * built is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // set up text ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.Placement.CONTENT);

    }
    /**
     * Cancels any info fetch still running and drops the pending row; the service reference is
     * released before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; shuffle items and unknown ids return false and go to the
     * superclass, whose answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The list position and player state are saved before expansion replaces the playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // The three repeat items set the mode without a toast; with no playlist they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    retval = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    retval = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    retval = false;
                }
                break;
            }
            // Opens the episode screen only when the service is playing this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                Intent intent = null;
                int currentIndex;
                boolean match = false;
                if(playlist != null && audioService != null) {
                    match = playlist.isSameAs(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (match && currentIndex != -1) {
                        intent = new Intent(this, Podcast35519_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast35519_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if(intent != null) {
                    Podcast35519.this.startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                retval = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                retval = false;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                Podcast35519.this.startActivity(intent);
                break;
            }
            // While the service is active the share text is the now-playing text (ignored when
            // empty or equal to the no_track string) followed by the current item's uri. For
            // now-playing "Song" and uri "ep1.mp3" the text is listening_to("Song") + " ep1.mp3".
            // Otherwise the current row's label is used, and the activity name is the last
            // fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {

                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, NameHelper.getActivityName(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            default: {
                retval = false;
                break;
            }
        }
        if(!retval && super.onOptionsItemSelected(item)) {
            retval = true;
        }
        return retval;
    }

    /**
     * Saves the list position and player state on every pause, so it is stored even if the
     * activity is later killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * The info dialog gets five sections: title, artist, album, year, stream status and
     * description. Each heading, rule line and text view is shown only when its text is non-empty
     * and set to GONE otherwise. The title falls back to the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                    );
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_TRACK_INFO_GETTING) {
            // The progress dialog starts the fetch that fits the row: a stream-info job for live
            // streams, an asset job for bundled files and a metadata job for anything else. Each
            // job's listener ends in showTrackInfo.
            final AudioItem item = pendingInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream uri that last returned no title (lastUntitledUri) is not fetched
                    // again. Empty info is shown at once instead.
                    if (isNewUri(item.uri)) {
                        pendingInfoItem = item;
                        BackgroundJob.JobCompleteListener listener = new BackgroundJob.JobCompleteListener() {
                            @Override
                            public void onJobComplete(BackgroundJob job, Object data) {
                                TrackInfo info = (TrackInfo)data;
                                // A live stream that reports no title is remembered in
                                // lastUntitledUri, so the next request for that uri shows empty
                                // info without another fetch.
                                if(info == null	|| info.getTitle().length() == 0) {
                                    lastUntitledUri = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onProgressUpdate(BackgroundJob job, Integer[] percent) {

                            }
                            @Override
                            public void onError(BackgroundJob job, String errorMessage, Exception e) {

                            }
                        };
                        AudioStreamInfoTask task = new AudioStreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    BackgroundJob.JobCompleteListener listener = new BackgroundJob.JobCompleteListener() {
                        @Override
                        public void onJobComplete(BackgroundJob job, Object data) {
                            // Any result that is not a TrackInfo, null included, is shown as empty
                            // info.
                            TrackInfo info = data instanceof TrackInfo ? (TrackInfo)data : TrackInfo.empty();
                            showTrackInfo(item, info);
                        }
                        @Override
                        public void onProgressUpdate(BackgroundJob job, Integer[] percent) {

                        }
                        @Override
                        public void onError(BackgroundJob job, String errorMessage, Exception e) {

                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            // Assets are opened relative to the playlist's folder when it has one:
                            // folder "f" and uri "ep1.mp3" open "f/ep1.mp3".
                            String path = item.uri;
                            String parentFolder = playlist.folder;
                            if(parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + '/' + path;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending row the progress dialog is removed by a posted runnable, after
                // the dialog has finished being shown.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    });
                }
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service is playing this playlist and
     * it has a current index; supportInvalidateOptionsMenu after connects and loads makes this run
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if(menuItem != null) {
            boolean canPlay = false;
            int currentIndex;
            boolean match = false;
            if(playlist != null && audioService != null) {
                match = playlist.isSameAs(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
                canPlay = match && currentIndex != -1;
            }
            menuItem.setVisible(canPlay);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from handleStoragePermission and map to ringtone, notification and
     * alarm. An empty result array (an interrupted request) or a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, the superclass's request codes
        // included.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * For expandable playlists the manager's saved status decides what happens on return: EXPANDED
     * starts a new expansion and SAVED reloads the file if it is at most a day old; other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            ActivityHelper.notifyRestart();
            PlaylistStatus status = Podcast35519_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending row is saved only while a fetch runs. The scroll position is read from the live
     * dialog only while it is shown; otherwise the key is not written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingInfoItem != null) {
            savedInstanceState.putParcelable(KEY_TRACK_INFO_PENDING, pendingInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_UNTITLED_URI, lastUntitledUri);
        savedInstanceState.putBoolean(KEY_SHOWING_INFO, showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, progressRunning);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, refreshEnabled);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);

    }

    /**
     * Runs on every return to the foreground: the play mode is re-read, each service is bound once
     * (guarded by the bound and pending flags) and each receiver is registered once (guarded by
     * its null check). onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent;

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The player service is bound with its START action and player type 2; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            intent = new Intent("com.mivorio.dev453956.app910069.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            intent = new Intent("com.mivorio.dev453956.app910069.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Podcast35519_cache.dat");

        }
        // Each receiver is registered with the LocalBroadcastManager, so only broadcasts sent
        // inside this app reach it.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app910069.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app910069.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app910069.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app910069.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app910069.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order: save the playlist, stop the sync, unbind the player, detach
     * the cache from the adapter, ask for the cache to be saved, unbind the cache, unregister the
     * receivers, then drop view references and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when no manager job is running, so a save does not overlap a
        // load or expansion in progress.
        if(playlistExpandable && !Podcast35519_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling with interruption stops the sync loop at its next isCancelled check and keeps
        // onPostExecute from refreshing the list.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is done when the bind is merely pending too, since bindService already
        // registered the connection.
        if(serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCache(null);
        }
        // Called before cacheService is nulled, with whatever reference is held, which may be null
        // if the binding never completed.
        AudioCacheService.requestSave(this, cacheService);
        if(cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again on the next setTrackTitle call; the spinner is cleared so it
        // does not outlive the stop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no colour was picked, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            toolbarColorValue = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Needed from Android 6.0 on for changing system sounds. OK opens the system write-settings
     * screen for this package with request code 50, answered in onActivityResult; cancel or the
     * negative button drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app910069"));
                        Podcast35519.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Listens to the player service's local broadcasts and updates only while the service is
     * playing this playlist, so another screen's playback never changes these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws every row so per-row play, pause and stop states refresh.
            if ("com.mivorio.dev453956.app910069.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app910069.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app910069.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev453956.app910069.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if("com.mivorio.dev453956.app910069.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev453956.app910069.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app910069.broadcast.ERROR".equals(action)) {
                // A player error replaces the status line and is remembered for saved state.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }
    /**
     * Maps the RingtoneManager sound types ringtone, notification and alarm to a display name.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundName);
    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. External
     * storage must be mounted. Live streams are refused. The work itself runs in
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        boolean canSetRingtone = false;
        // Only MEDIA_MOUNTED counts; read-only storage is refused with a toast naming the sound
        // type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canSetRingtone = true;
        }
        if (canSetRingtone) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast35519.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Without a telephony manager the device is treated as a phone
                    boolean isPhone = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    // A ringtone is refused on devices without a phone radio.
                    // Notification and alarm sounds still go ahead.
                    if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast35519.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder for locating assets and
                    // the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev453956.app910069.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev453956.app910069.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev453956.app910069.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(Podcast35519.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast35519.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast35519.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev453956.app910069.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev453956.app910069.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
    /**
     * Reconciles the cache service's entries with the files on storage and with the player's
     * current track, off the main thread. onPostExecute redraws the list only when an entry was
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // The services are read once: onStop and onDestroy null the fields on the main thread
            // while this loop runs.
            final AudioCacheService cacheService = Podcast35519.this.cacheService;
            final AudioService audioService = Podcast35519.this.audioService;
            boolean changedState = false;
            // Without a cache service there is nothing to reconcile and the result is false.
            if(playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Mounted or read-only storage both allow checking that a cached file exists.
                boolean sdCardAvailable =
                        (Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean online = NetworkChecker.isOnline();
                if(audioService != null) {
                    boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item stands in for
                    // the current track.
                    AudioItem currentTrack = matchingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackKey = item.uri;
                            boolean currentTrackMatch = item.sameAs(currentTrack);
                            // Available entries whose file is gone, or whose storage is
                            // unavailable, lose persistence. Downloaded entries marked unavailable
                            // become persistent again when their file is found, or drop to NONE
                            // when it is not.
                            if (cacheService.isInCache(trackKey)) {
                                CacheItem cacheItem = cacheService.getItem(trackKey);
                                if (cacheItem.available) {
                                    if (!(sdCardAvailable && isCachedFile(cacheItem.fileName))) {
                                        cacheService.setPersistent(trackKey, false);
                                        changedState = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean cached =
                                            (sdCardAvailable && isCachedFile(cacheItem.fileName));

                                    if (cached) {
                                        cacheService.setPersistent(trackKey, true);
                                    } else {
                                        cacheService.setStatus(trackKey, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changedState = true;
                                }
                                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                // A queued download is restarted only while online and only for
                                // remote, non-live items.
                                if (online && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheItemStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheItemStatus.STREAMING)) {
                                    // An entry left PLAYING or STREAMING that is not the player's
                                    // current track, or belongs to another playlist, is set to
                                    // STOPPED.
                                    if (!matchingPlaylist || !currentTrackMatch) {
                                        cacheService.setStatus(trackKey, CacheItem.CacheItemStatus.STOPPED);
                                        changedState = true;
                                    }
                                }
                            } // else not in the cache
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays and PAUSED while it is paused; any other player state
                            // leaves the entry as it was.
                            if (matchingPlaylist && currentTrackMatch) {
                                CacheItem.CacheItemStatus status = null;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming()
                                            ? CacheItem.CacheItemStatus.STREAMING
                                            : CacheItem.CacheItemStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                }
                                if(status != null) {
                                    cacheService.setStatus(trackKey, status);
                                    changedState = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the storage rules apply; continue skips entries that
                    // need no change, so only real changes set changedState. For example an
                    // available entry whose file exists is skipped, while one whose file is gone
                    // loses persistence and counts as a change.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i ++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackKey = item.uri;
                            if (cacheService.isInCache(trackKey)) {
                                CacheItem cacheItem = cacheService.getItem(trackKey);
                                if (cacheItem.available) {
                                    if (!(sdCardAvailable && isCachedFile(cacheItem.fileName))) {
                                        cacheService.setPersistent(trackKey, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean cached =
                                            (sdCardAvailable && isCachedFile(cacheItem.fileName));
                                    if (cached) {
                                        cacheService.setPersistent(trackKey, true);
                                    } else {
                                        cacheService.setStatus(trackKey, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changedState = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(changedState);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changedState = ((Boolean)result).booleanValue();
            if(!isCancelled() && changedState && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Listens to the cache service's local broadcasts: status changes and file loads redraw the
     * rows, deletions of this playlist's files show a toast and errors with text show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev453956.app910069.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev453956.app910069.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app910069.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if("com.mivorio.dev453956.app910069.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast35519.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the two cache files this screen uses trigger a new sync and a
                // redraw.
                String filename = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast35519_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev453956.app910069.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast35519.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    /**
     * An AsyncTask can run only once, so a new task is made on each call; calls come from both
     * service connections and from cache LOADED broadcasts.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }
    /**
     * Takes playlists produced by the manager service. Loaded and expanded playlists are read from
     * the manager's static current playlist, given repeat mode OFF and the play order from
     * getShuffleMode, synced with the player and shown; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service adopts the new list
                // only when it has no playlist or already holds this one.
                boolean playPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast35519_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // syncPlaylist runs after the field is reassigned, so inside it the field and
                    // its argument are the same loaded list.
                    syncPlaylist(playlist);
                    updateListView();
                    // A loaded playlist is written back to the saved file at once.
                    savePlaylist();
                    if(playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save here, since expansion is started
                // with SAVE_AFTER_EXPANDING, and the refresh spinner is cleared.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast35519_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncPlaylist(playlist);
                    updateListView();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error changes the screen, by
                    // clearing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Set when the info dialog is first created and used while filling it and saving its scroll
     * position.
     */
    private View trackInfoView;

    /**
     * False for null and for the live-stream uri that last returned no title, so that uri is not
     * fetched again.
     */
    private boolean isNewUri(String uri) {
        return uri != null
                && !uri.equals(lastUntitledUri);
    }

    /**
     * The text is kept in statusText for saved state; the view is looked up lazily and cached, and
     * onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Moves this playlist's cursor and, when the row exists in the adapter's playlist and the
     * service is bound, makes the service play it. Nothing is sent while the service is unbound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            if (adapter.playlist != null) {
                item = adapter.playlist.getItem(position);
            }
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app910069.extra.TRACK_INDEX", position);

            // The cache's saved progress for the uri becomes SEEK_TO when it is 0 or more, so
            // playback resumes where it stopped; a negative value sends no seek.
            if (cacheService != null) {
                int seek = cacheService.getProgress(item.uri);
                if (seek >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app910069.extra.SEEK_TO", seek);
                }
            }

            startService(intent);
            trackTitleView = null;
            // The play intent doubles as the bind intent when the binding was lost.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's cache path. Called from CacheSyncTask, so it touches only the file system and the
     * service.
     */
    private boolean isCachedFile(String cacheFileName) {
        // Read once, since CacheSyncTask calls this off the main thread.
        final AudioCacheService service = cacheService;
        return service != null
                && cacheFileName != null
                && cacheFileName.length() > 0
                && new File(service.getCachePath(cacheFileName)).exists();
    }

    /**
     * Creates the adapter on first use and later only swaps in the playlist and, when bound, the
     * cache. Then scrolls to the row saved by savePlaybackState and runs any autoplay request.
     */
    private void updateListView() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // Returns to the first fully visible row stored on the last pause, or row 0 when none was
        // stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Autoplay needs both a playlist and the service; without them the flags stay set for
        // onServiceConnected to handle.
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // Launched from notification
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or
                // paused on another playlist. Paused on this playlist, nothing starts, though
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if(autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the list position, the playlist's player state name and its current index in this
     * activity's private preferences.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            // When no row is fully visible the layout manager returns -1, which is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True when the service is bound and its playlist isSameAs this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }
    /**
     * With the refresh item present the spinner replaces its icon; without it, progressRunning
     * records the request and onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }
    /**
     * Clears the request even when there is no menu item, so a later onCreateOptionsMenu will not
     * show a stale spinner.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }
    /**
     * Sets an empty playlist carrying the path, sort order, play order, repeat mode and detail
     * class as the manager's current playlist, then sends EXPAND. The spinner stays until a
     * PLAYLIST_EXPANDED or expansion-error broadcast, or onStop.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast35519_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast35519/podcast_playlist_910069_453956_35519";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev453956.app910069.Podcast35519_Episode";
        Podcast35519_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets resource ids rather than the arrays themselves, and reads the same four
        // arrays onCreate uses for non-expandable playlists.
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast35519_track_files);
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast35519_track_titles);
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast35519_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast35519_track_types);
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", "Podcast35519_playlist.json");
        // The expanded playlist is saved to Podcast35519_playlist.json, which loadPlaylist reads
        // later.
        expandIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }
    /**
     * The playlist travels through the manager's static current playlist, and the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.action.SAVE", null, this, Podcast35519_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev453956.app910069.PlaylistManager.extra.FILENAME", "Podcast35519_playlist.json");
        Podcast35519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Aligns a loaded playlist with the service's: when the service holds a different but
     * same-identity list, its current track is found in the loaded list by equals, then by uri.
     * The loaded list then takes the player's state and is handed to the service.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if(audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.init();
                // Only re-sync the current track when our playlist differs from the service's
                if(!(playlist == currentPlaylist
                        || (playlist instanceof Playlist
                        && EqualityUtils.areEqual(currentPlaylist.title, playlist.title)
                        && EqualityUtils.areEqual(currentPlaylist.id, playlist.id)
                        && EqualityUtils.areEqual(currentPlaylist.detailClassName, playlist.detailClassName)
                        && EqualityUtils.areEqual(currentPlaylist.folder, playlist.folder)
                        && EqualityUtils.areEqual(currentPlaylist.playOrder, playlist.playOrder)
                        && EqualityUtils.areEqual(currentPlaylist.sortMode, playlist.sortMode)
                        && EqualityUtils.areEqual(currentPlaylist.repeatMode, playlist.repeatMode)
                        && EqualityUtils.areEqual(currentPlaylist.timestamp, playlist.timestamp)
                        && EqualityUtils.areEqual(currentPlaylist.items, playlist.items)
                        && EqualityUtils.areEqual(currentPlaylist.source, playlist.source)))) {
                    // A service playlist with a different identity is left untouched, and the
                    // loaded list is not given to the service.
                    if(!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The index is kept when it still points at the player's current item.
                    // Otherwise it is searched for: with the service playing "b.mp3" and the
                    // loaded list holding a, c, b, the equals search finds index 2.
                    int playlistIndex = currentPlaylist.getCurrentIndex();
                    if(playlistIndex == -1 || !AudioItem.areEqual(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        int newIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            if(loadedPlaylist.items != null && item != null) {
                                for(int i = 0, len = loadedPlaylist.items.size(); i < len; i ++) {
                                    if(item.equals(loadedPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if(newIndex == -1) {
                                newIndex = loadedPlaylist.indexOf(item.uri);
                            }
                        }
                        playlistIndex = newIndex;
                    }
                    if(loadedPlaylist.isValidIndex(playlistIndex)) {
                        loadedPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Copied whenever the service has a playlist, including when the two lists already
                // match.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service has no playlist, so the loaded list becomes the
            // service's playlist in that case.
            audioService.setPlaylist(loadedPlaylist);

            audioService.playerType = 2;
        }
    }
    /**
     * Updates the seek bar and time label from the service's position, and reposts itself every
     * second while playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The view is looked up lazily and kept for later calls.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Each run flips the time label between visible and invisible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });
    /**
     * Applies the mode to the service and to this playlist, and persists its name under
     * REPEAT_MODE in a shared preferences file. Null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev453956.app910069.SoundBoardActivity", MODE_PRIVATE);
        if(audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if(audioPrefsEditor != null) {
                audioPrefsEditor.putString("REPEAT_MODE", newMode.name());
                audioPrefsEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            // A single Toast is reused, so repeated taps replace its text instead of queueing a
            // toast per tap.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * The parent screen is reachable only when themeChecker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35519_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * The same click listener serves both buttons and tells them apart by the button id.
     * Dismissing with back reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create().show();

    }


}
