/*
 * Plays soundboard clips as a started and bound service built on AudioService. onStartCommand maps
 * each incoming action string to an inherited playback operation. A play request that arrives
 * while a track is playing first seeks back to zero, so the clip restarts. Audio focus is
 * requested as transient with ducking allowed, through a cached AudioFocusRequest on API 26 and
 * later and through a plain focus-type call below that, and focusState records the outcome. The
 * progress, source-change, pause, stop, skip and rewind hooks are left empty.
 */
package com.mivorio.dev453956.app910069;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by createFocusRequest and then reused, so releaseFocus abandons focus with the
     * same request object that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void handleIntent(Intent intent) {
        // restart the current track from the beginning if it is already playing
        if (playerState == PlayerState.Playing && playback != null) {
            // Seeking is attempted only when the controller reports support for it; otherwise the
            // intent is passed on without a restart.
            if (playback.supports(PlaybackController.Action.SEEK_TO)) {
                playback.seekTo(0);
            }
        }
        super.handleIntent(intent);
    }

    @Override
    protected final void onTrackProgress(String trackId, long progress) {}

    @Override
    final int getPlayType() { return Service.START_STICKY; }

    @Override
    final int getPauseType() {
        return Service.START_NOT_STICKY;
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        // These action strings must match the literals compared in onStartCommand; changing one
        // without the other leaves that action unhandled.
        return "com.mivorio.dev453956.app910069.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev453956.app910069.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev453956.app910069.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev453956.app910069.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev453956.app910069.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest createFocusRequest() {
        // AudioFocusRequest exists only from API 26, and the callers here reach this method only
        // inside their SDK_INT >= O branches. The request asks for transient gain with ducking
        // allowed, accepts delayed gain, reports changes to focusManager, and is marked to pause
        // rather than let the system duck it.
        if (focusRequest == null)
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        return focusRequest;
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // State moves to Unfocused only when abandoning reports success; when not focused, or
            // when focusManager is null, nothing is called and the state is kept.
            if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus(createFocusRequest()))
                focusState = FocusState.Unfocused;
        } else if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus()) {
            focusState = FocusState.Unfocused;
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // return the binder object so activities can perform service calls
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Indicate media is ready to begin playing
        setPlayerState(PlayerState.Playing);
        // The title is suffixed with the localized playing label in parentheses, and
        // updateNotification then refreshes the ongoing notification to match.
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // update state with ongoing notification
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can deliver when it restarts a sticky service, falls
        // through without effect, and so does any unknown action.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app910069.soundboard.action.PLAY".equals(action)) {
                handleIntent(intent);

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.SKIP".equals(action)) {
                skip();

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.REWIND".equals(action)) {
                rewind();

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter like the other actions,
                // so their literals exist only here.
                handleUrl(intent);

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();

            } else if ("com.mivorio.dev453956.app910069.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The command result is START_NOT_STICKY for every action, regardless of what getPlayType
        // reports.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only while not already Focused; a failed request leaves
            // focusState unchanged, so a later call retries.
            if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(createFocusRequest()))
                focusState = FocusState.Focused;
        } else if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Pause, stop, skip and rewind add no behavior of their own in this subclass.
     */
    @Override
    protected final void onPlaybackPaused() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    protected final void onPlaybackSkipped() {}

    @Override
    protected final void onPlaybackRewound() {}
}
