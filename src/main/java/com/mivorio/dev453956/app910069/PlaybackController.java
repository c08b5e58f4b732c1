package com.mivorio.dev453956.app910069;

import android.media.MediaPlayer;

/**
 * Controls of the prepared track. AudioService makes one when the player is prepared and drops it
 * when the source changes or playback stops; a live stream cannot seek.
 */
public class PlaybackController {
    public enum Action { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackController(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean supports(Action action) {
        // SEEK_TO is the only action. A controller made with seekable false supports none, as for
        // a live stream.
        return action == Action.SEEK_TO && seekable;
    }

    /** Position in ms. */
    void seekTo(int position) {
        player.seekTo(position);
    }
}
