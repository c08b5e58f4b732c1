package com.mivorio.dev453956.app910069;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of the playlist a screen hands over (setPlaylist) with one MediaPlayer. It is
 * bound by the screens (action START) and started by the player intents (PLAY, PAUSE, STOP, SKIP,
 * PREVIOUS, REWIND). It keeps the playlist's current index and playerState in step, moves on at
 * the end of a track by the repeat mode, holds audio focus while playing, shows a notification
 * while a track is loaded, and reports to the screens through local broadcasts (category
 * DEFAULT): STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Preparing: prepareAsync is running, and the track plays on onPrepared unless a user pause
     * cleared playRequested.
     */
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    public enum FocusState { Focused, Unfocused }

    static final String ACTION_START = "com.mivorio.dev453956.app910069.audio.action.START";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev453956.app910069.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev453956.app910069.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "com.mivorio.dev453956.app910069.extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app910069.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev453956.app910069.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev453956.app910069.extra.TITLE";
    private static final String BROADCAST = "com.mivorio.dev453956.app910069.broadcast.";
    private static final String EXTRA = "com.mivorio.dev453956.app910069.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Shared by startForeground and notify, so an update replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    // The cache file both screens switch the cache service to; downloaded tracks are found there.
    private static final String CACHE_FILE = "audio_cache.dat";

    // Running services (main thread only), for the playlist manager's static calls.
    private static final List<AudioService> services = new ArrayList<>();

    /** Set by the screens and by PLAYER_TYPE extras; sent with STATE_CHANGED (2 = podcast). */
    public int playerType;
    /** Index in the playlist of the track the player holds, -1 for none. */
    public int playingIndex = -1;
    protected PlayerState playerState = PlayerState.Stopped;
    /** Controls of the prepared track, null while nothing is prepared. */
    protected PlaybackController playback;
    protected AudioFocusManager focusManager;
    protected FocusState focusState = FocusState.Unfocused;

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * prepared: the MediaPlayer may be queried and started. seekable is false for live streams.
     */
    private boolean prepared, seekable, streaming, cachedFile;
    // playlistActive: at the end of a track the player moves on through the playlist.
    // playRequested: the user wants sound; cleared by a user pause or stop, so a focus gain
    // resumes only playback that focus loss paused.
    private boolean playlistActive, playRequested;
    /**
     * Position in ms to seek to once prepared; reset to 0 after it is used.
     */
    private int startPosition;
    /**
     * source is the path or URL last opened, and the track id when no playlist item is held.
     */
    private String source, titleOverride, notificationText;
    // A PLAY for a playlist the service does not hold waits here until the playlist arrives.
    private String loadPlaylistId, loadTitle;
    private int loadIndex, loadSeek;
    private AudioFocusRequest defaultFocusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created in onCreate, so position reports run on the main thread.
     */
    private Handler handler;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second only while playing; pause, stop and a new source
            // also remove it.
            if (playerState == PlayerState.Playing && prepared) {
                onTrackProgress(getTrackId(), getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist, before
     * it makes it current: a service waiting to play that playlist takes it and plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Moves to the main thread, where services and the service fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService s : new ArrayList<>(services)) {
                    // Only a service still waiting for that id takes it. A later PLAY or a stop
                    // has cleared loadPlaylistId.
                    if (loaded.id != null && loaded.id.equals(s.loadPlaylistId)) {
                        s.setPlaylist(loaded);
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist as it was before an
     * expansion. An idle service forgets its copy of that playlist, so the screens hand it the
     * expanded one instead of taking the old copy from it. This may run after a screen has
     * already handed over the expanded playlist, the manager's current one: that one is kept.
     */
    static void onPlaylistExpanded(final Playlist before) {
        if (before == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService s : services) {
                    // Only a stopped service drops its copy, and only when that copy is not the
                    // manager's current playlist; a loaded track keeps its playlist.
                    if (s.playlist != null && s.playlist.isSameAs(before) && s.playerState == PlayerState.Stopped
                            && s.playlist != Podcast35519_PlaylistManager.getCurrentPlaylist()) {
                        // The index goes too, since it referred to the dropped playlist.
                        s.playlist = null;
                        s.playingIndex = -1;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler();
        focusManager = new AudioFocusManager(this);
        // The channel must exist from O before the first notification; low importance keeps it
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Registered last, so static callbacks only reach a fully created service.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so playlist callbacks posted later skip a destroyed service.
        services.remove(this);
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            // Cleared so any later playback creates a new player.
            player = null;
        }
        prepared = false;
        playback = null;
        releaseFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Each bind may change the player type; when the extra is missing the old type is
            // kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    /**
     * Returns getPlayType() while a track is playing or being prepared, getPauseType() otherwise.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handleIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_START.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
        } else if (!isActive()) {
            // Restarted by the system after it stopped the service: there is nothing to play.
            stopSelf();
        }
        // Sticky only while sound is playing or about to. A sticky restart comes with a null
        // intent, which is handled above.
        return isPlaying() || playerState == PlayerState.Preparing ? getPlayType() : getPauseType();
    }

    /** Start mode while playing: restart the service if the system stops it. */
    int getPlayType() {
        return Service.START_STICKY;
    }

    /** Start mode while paused or stopped. */
    int getPauseType() {
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev453956.app910069.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev453956.app910069.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev453956.app910069.audio.action.STOP";
    }

    /** Next track of the playlist. */
    public String getSkipAction() {
        return "com.mivorio.dev453956.app910069.audio.action.SKIP";
    }

    /** Previous track of the playlist. */
    public String getPreviousAction() {
        return "com.mivorio.dev453956.app910069.audio.action.PREVIOUS";
    }

    /** Back to the start of the current track. */
    public String getRewindAction() {
        return "com.mivorio.dev453956.app910069.audio.action.REWIND";
    }

    /**
     * PLAY: extras TRACK_INDEX (default: the track the player holds, else the playlist's current
     * one, else 0), SEEK_TO (ms), PLAYER_TYPE, TITLE (notification text), PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT. When the service does not hold the playlist PLAYLIST_ID names, the
     * load intent is sent and the track plays once the playlist arrives. The track the player
     * already holds is resumed rather than restarted, and SEEK_TO is then ignored.
     */
    void handleIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 means no index given, and playFromPlaylist picks the held or current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new PLAY replaces any earlier PLAY still waiting for its playlist.
        loadPlaylistId = null;
        playRequested = true;
        // Without PLAYLIST_ID, the track plays from whatever playlist the service holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                loadPlaylistId = playlistId;
                loadIndex = index;
                loadSeek = seek;
                loadTitle = title;
                try {
                    // Returns at once; setPlaylist, called by a screen or onPlaylistLoaded,
                    // finishes the PLAY.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A canceled intent cannot load the playlist, so the wait is dropped and ERROR
                    // is sent.
                    loadPlaylistId = null;
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playFromPlaylist(index, seek, title);
    }

    private void playFromPlaylist(int index, int seek, String title) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Lets a completed track move on through the playlist.
        playlistActive = true;
        if (index < 0) {
            // Example: nothing held and a current index of -1 gives track 0.
            index = playingIndex >= 0 ? playingIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        // Only a prepared track is resumed, so a new SEEK_TO has no effect on it.
        if (index == playingIndex && prepared && (playerState == PlayerState.Playing || playerState == PlayerState.Paused)) {
            if (title != null) {
                titleOverride = title;
            }
            resume();
        } else if (index != playingIndex || playerState != PlayerState.Preparing) {
            playTrack(index, seek, title);
        }
    }

    /**
     * Opens track index of the playlist: an asset from the APK under the playlist's folder, a
     * local file from its path, a remote track from its downloaded copy when there is one, else
     * streamed from its uri.
     */
    private void playTrack(int index, int seek, String title) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Compared before playingIndex changes, so TRACK_CHANGED goes out only for another index.
        boolean changed = index != playingIndex;
        playingIndex = index;
        playlist.setCurrentIndex(index);
        titleOverride = title;
        // Live streams cannot seek; the controller gets this flag once the track is prepared.
        seekable = !item.type.isLiveStream();
        cachedFile = false;
        streaming = false;
        String path = item.uri;
        if (item.isAsset()) {
            if (playlist.folder != null && playlist.folder.length() > 0) {
                // With folder ep and uri a.mp3, ep/a.mp3 is opened from the APK assets.
                path = playlist.folder + '/' + path;
            }
        } else if (!item.isLocalFile()) {
            // Remote and live items both look for a kept download first.
            String cached = getCachedPath(item.uri);
            cachedFile = cached != null;
            streaming = !cachedFile;
            if (cachedFile) {
                path = cached;
            }
        }
        if (changed) {
            Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            sendLocal(intent);
        }
        // The asset flag comes from the item, so a cached or local path always opens as a file.
        openSource(path, item.isAsset(), seek);
    }

    /** The kept download of a remote track in the shared cache, or null. */
    private static String getCachedPath(String uri) {
        // Always the shared cache file, whatever cache file a screen has loaded besides.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Only kept downloads count. A status or saved position alone still plays from the
        // network.
        if (cache == null || uri == null || !cache.hasEntry(uri)) {
            return null;
        }
        String path = cache.getFilePath(uri);
        // A recorded file that is gone from disk is streamed instead.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void openSource(String path, boolean asset, int seek) {
        // Stops the old source's position reports before the player is reset.
        handler.removeCallbacks(progressTask);
        if (player == null) {
            createPlayer();
        } else {
            // reset returns the player to idle, which setDataSource requires; a new player is
            // already idle.
            player.reset();
        }
        // Cleared before opening, so nothing queries or seeks the player until it is prepared.
        prepared = false;
        playback = null;
        startPosition = seek;
        source = path;
        try {
            if (asset) {
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player does not need this descriptor after setDataSource returns, so it
                    // is closed here.
                    afd.close();
                }
            } else {
                player.setDataSource(path);
            }
            onSourceChanged(path);
            // A refused focus request does not stop the track from preparing.
            requestFocus();
            setPlayerState(PlayerState.Preparing);
            // Asynchronous, so network sources do not block the main thread; the result arrives in
            // the prepared listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource can also throw IllegalStateException or SecurityException, and every
            // failure ends in fail.
            fail();
        }
    }

    private void createPlayer() {
        player = new MediaPlayer();
        // AudioAttributes exist from Lollipop; older versions take only a stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // onPrepared is called only when the user still wants the track to play; a pause during
        // preparing leaves it prepared and paused.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // One controller per prepared source, carrying whether seeking is allowed.
                playback = new PlaybackController(mp, seekable);
                if (playRequested) {
                    AudioService.this.onPrepared(mp);
                } else {
                    seekToStart();
                    setPlayerState(PlayerState.Paused);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // true marks the error as handled, so no completion callback follows.
                return true;
            }
        });
    }

    /** The player is prepared: start playing and show the notification. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    private void seekToStart() {
        // Only positions past 0 seek. The start position is cleared either way, so a later resume
        // does not jump back.
        if (startPosition > 0 && playback != null && playback.supports(PlaybackController.Action.SEEK_TO)) {
            playback.seekTo(startPosition);
        }
        startPosition = 0;
    }

    /**
     * Sets the state, mirrors it into the playlist and broadcasts STATE_CHANGED. Playing starts a
     * prepared player (at the start position asked for) and the position reports.
     */
    void setPlayerState(PlayerState state) {
        // Only a prepared player that is not already playing is started; setting Playing again
        // only rebroadcasts.
        if (state == PlayerState.Playing && prepared && player != null && !player.isPlaying()) {
            seekToStart();
            player.start();
            // Removed before posting, so two progress loops never run at once.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
        playerState = state;
        if (playlist != null) {
            // With no playlist track held, for example a URL played on its own, the playlist shows
            // Stopped.
            playlist.playerState = playingIndex >= 0 ? state : PlayerState.Stopped;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Null when no playlist track is held.
        intent.putExtra(EXTRA + "CURRENT_ITEM", playingItem());
        sendLocal(intent);
    }

    /** Resumes the prepared track, through onPrepared as when it was first prepared. */
    private void resume() {
        // Resuming is a user request, so a later focus-loss pause can be resumed again.
        playRequested = true;
        requestFocus();
        // onPrepared starts the player, seeking first to any pending start position, and shows the
        // notification again.
        onPrepared(player);
    }

    /** A user pause (true) also gives up audio focus; a pause for focus loss keeps it. */
    void pause(boolean byUser) {
        if (byUser) {
            // Cleared even when not playing, so a track paused while preparing stays paused once
            // prepared.
            playRequested = false;
        }
        if (playerState == PlayerState.Playing && prepared) {
            handler.removeCallbacks(progressTask);
            player.pause();
            setPlayerState(PlayerState.Paused);
            // Leaves the foreground but keeps the notification, so the user can get back to the
            // track.
            stopForeground(false);
            updateNotification();
            onPlaybackPaused();
        }
        if (byUser) {
            // A focus-loss pause keeps focus, so a focus gain can resume the track.
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        // A track that is still preparing is not paused here.
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a paused player is affected, and the intent is then handled as a PLAY.
        if (playerState == PlayerState.Paused) {
            handleIntent(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            // reset, not release, so the same player object is reused for the next track.
            player.reset();
        }
        prepared = false;
        playback = null;
        playRequested = false;
        // A stop also cancels a PLAY that is waiting for its playlist.
        loadPlaylistId = null;
        setPlayerState(PlayerState.Stopped);
        releaseFocus();
        // Removes the notification; with the text cleared, updateNotification then does nothing.
        stopForeground(true);
        notificationText = null;
        onPlaybackStopped();
    }

    /** Next track in play order; at the end with repeat off, stops. */
    void skip() {
        if (playlist == null) {
            return;
        }
        // A screen may have moved the playlist's current index, so it is set back to the held
        // track and next counts from there.
        if (playlist.isValidIndex(playingIndex)) {
            playlist.setCurrentIndex(playingIndex);
        }
        int next = playlist.next(Playlist.Trigger.MANUAL);
        onPlaybackSkipped();
        if (next >= 0) {
            playRequested = true;
            playlistActive = true;
            playTrack(next, 0, null);
        } else {
            // No next track: stop, as at the end of the playlist.
            stop();
        }
    }

    void previous() {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(playingIndex)) {
            playlist.setCurrentIndex(playingIndex);
        }
        int index = playlist.previous();
        // When previous gives -1, the current track keeps playing.
        if (index >= 0) {
            playRequested = true;
            playlistActive = true;
            playTrack(index, 0, null);
        }
    }

    void rewind() {
        // Does nothing for a live stream. While preparing it clears the pending start position.
        seekTo(0);
        onPlaybackRewound();
    }

    /** URL: plays the intent's data URI on its own (outside the playlist); extra TITLE names it. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        loadPlaylistId = null;
        playRequested = true;
        playlistActive = false;
        // -1 leaves playingItem null, so the track id falls back to the URL.
        playingIndex = -1;
        titleOverride = intent.getStringExtra(EXTRA_TITLE);
        seekable = true;
        cachedFile = false;
        streaming = !url.startsWith("/") && !url.startsWith("file:");
        openSource(url, false, intent.getIntExtra(EXTRA_SEEK_TO, 0));
    }

    /**
     * End of a track: its saved position goes back to 0, then the playlist moves on by its
     * repeat mode (OFF: stop after the last track, ONE_TRACK: play it again, ALL_TRACKS: wrap).
     */
    private void onTrackCompleted() {
        handler.removeCallbacks(progressTask);
        // Position reset to 0, so the track starts from the beginning next time.
        onTrackProgress(getTrackId(), 0);
        int next = -1;
        // A URL played on its own, or an index no longer in the playlist, ends in a stop.
        if (playlistActive && playlist != null && playlist.isValidIndex(playingIndex)) {
            playlist.setCurrentIndex(playingIndex);
            next = playlist.next(Playlist.Trigger.COMPLETED);
        }
        if (next >= 0) {
            playTrack(next, 0, null);
        } else {
            stop();
        }
    }

    /** MediaPlayer error or a source that cannot be opened: stop and broadcast ERROR. */
    private void fail() {
        String message = getString(R.string.audio_error_unable_to_play, getTitle());
        stop();
        broadcastError(message);
    }

    void onFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                // Restores full volume after ducking.
                player.setVolume(1f, 1f);
            }
            // Resumes only playback that a focus loss paused; a user pause cleared playRequested.
            if (playerState == PlayerState.Paused && playRequested) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                // Ducks to 20% volume instead of pausing.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A transient loss keeps playRequested, so the next gain resumes.
            pause(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss counts as a user pause: no automatic resume, and the focus is given
            // back.
            pause(true);
            // Set even if abandoning failed, so the next play asks for focus again.
            focusState = FocusState.Unfocused;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so abandoning the focus uses the request that asked for it. */
    AudioFocusRequest createFocusRequest() {
        if (defaultFocusRequest == null) {
            defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return defaultFocusRequest;
    }

    void requestFocus() {
        // No second request while focus is already held.
        if (focusState == FocusState.Focused || focusManager == null) {
            return;
        }
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.requestFocus(createFocusRequest())
                : focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // A refused request leaves Unfocused, so the next start asks again.
        if (granted) {
            focusState = FocusState.Focused;
        }
    }

    void releaseFocus() {
        if (focusState != FocusState.Focused || focusManager == null) {
            return;
        }
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusManager.abandonFocus(createFocusRequest())
                : focusManager.abandonFocus();
        if (abandoned) {
            focusState = FocusState.Unfocused;
        }
    }

    /** Puts the service in the foreground with a notification showing text. */
    void showNotification(String text) {
        notificationText = text;
        // Being in the foreground keeps the service running during playback when no screen is
        // bound.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** Shows the notification again for the current state (ongoing only while playing). */
    void updateNotification() {
        // Nothing to update after a stop, which cleared the text.
        if (notificationText != null && notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /** A tap reopens the list screen on the track being played. */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Podcast35519.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // -1 when no playlist track is held.
        intent.putExtra("AutoPlayTrack", playingIndex);
        intent.putExtra("fromNotification", true);
        // Request code 0 with UPDATE_CURRENT: one PendingIntent whose extras follow the latest
        // track.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        boolean playing = playerState == PlayerState.Playing;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(notificationText)
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Position report: POSITION_CHANGED with the track's uri (its cache key) and ms. */
    protected void onTrackProgress(String trackId, long progress) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // Cut to int: 2^31 ms is about 24.8 days.
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
        intent.putExtra(EXTRA + "FILE", trackId);
        sendLocal(intent);
    }

    /** The player opened another file, asset or URL: the now-playing text changed. */
    protected void onSourceChanged(String source) {
        sendLocal(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /** The pause position is reported, so the screens keep it. */
    protected void onPlaybackPaused() {
        onTrackProgress(getTrackId(), getCurrentPosition());
    }

    /** Playback ended: the service stops once no screen is bound to it. */
    protected void onPlaybackStopped() {
        stopSelf();
    }

    /** Hook after a skip to the next track; nothing more to do here. */
    protected void onPlaybackSkipped() {
    }

    /** Hook after a rewind (seekTo(0) has reported the position); nothing more to do here. */
    protected void onPlaybackRewound() {
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The uri of the item played (the URL when playing one on its own). */
    private String getTrackId() {
        AudioItem item = playingItem();
        // Falls back to the opened source when no playlist item is held.
        return item != null ? item.uri : source;
    }

    /** The TITLE extra when one was given, else the track's title, else its uri. */
    String getTitle() {
        if (titleOverride != null && titleOverride.length() > 0) {
            return titleOverride;
        }
        AudioItem item = playingItem();
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        String id = getTrackId();
        return id != null ? id : "";
    }

    public String getNowPlayingText() {
        return isActive() ? getTitle() : getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist a screen hands over. The track being played keeps playing when the new
     * playlist has it (found by uri, which becomes the playlist's current index); otherwise
     * playback stops. A PLAY waiting for this playlist then plays.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != playlist) {
            // Only a loaded track is carried over; a stopped service has nothing to keep.
            AudioItem current = isActive() ? playingItem() : null;
            Playlist oldPlaylist = playlist;
            playlist = newPlaylist;
            if (current != null) {
                // Found by uri, so differences in metadata do not matter.
                int index = newPlaylist != null ? newPlaylist.indexOf(current.uri) : -1;
                if (index >= 0) {
                    playingIndex = index;
                    newPlaylist.setCurrentIndex(index);
                    // The new playlist takes over the state, so screens showing it see the track
                    // as playing.
                    newPlaylist.playerState = playerState;
                } else {
                    // stop marks the new playlist Stopped; the old one is marked below.
                    stop();
                    playingIndex = -1;
                    // The playlist that was playing no longer is.
                    oldPlaylist.playerState = PlayerState.Stopped;
                }
            } else if (playingIndex >= 0) {
                // A stopped service drops an index that referred to the old playlist.
                playingIndex = -1;
            }
        }
        // Checked even when the same playlist is handed over again, so a waiting PLAY still
        // starts.
        if (newPlaylist != null && loadPlaylistId != null && loadPlaylistId.equals(newPlaylist.id)) {
            loadPlaylistId = null;
            playFromPlaylist(loadIndex, loadSeek, loadTitle);
        }
    }

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The item the player holds, AudioItem.empty() when none (it is the sameAs of no item). */
    public AudioItem getCurrentItem() {
        AudioItem item = playingItem();
        return item != null ? item : AudioItem.empty();
    }

    private AudioItem playingItem() {
        return playlist != null ? playlist.getItem(playingIndex) : null;
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        // Checked, so an unprepared player is never queried.
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when nothing is prepared or it is unknown. */
    public int getDuration() {
        return prepared && player != null ? player.getDuration() : -1;
    }

    /** Seeks the prepared track (ms); while preparing, the track starts there. */
    public void seekTo(int position) {
        if (playback != null && playback.supports(PlaybackController.Action.SEEK_TO)) {
            playback.seekTo(position);
            // Reported at once, so screens move before the next report.
            onTrackProgress(getTrackId(), position);
        } else if (playerState == PlayerState.Preparing) {
            // Used once the track is prepared; a later seek while preparing replaces it.
            startPosition = position;
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean isActive() {
        return playerState != PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The track comes from the network rather than from the APK, the device or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return cachedFile;
    }
}
