package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus and gives it back, and hands focus changes to the player
 * service. From Android O focus goes through an AudioFocusRequest; older versions use the
 * stream-based calls with a duration hint (AudioManager.AUDIOFOCUS_GAIN...).
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the focus was granted. */
    boolean requestFocus(AudioFocusRequest request) {
        // A missing audio service counts as not granted. The listener is the one set in the
        // request.
        return audioManager != null
                && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint) {
        // Before O this object is the listener, and abandonFocus must pass the same one.
        return audioManager != null
                && audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** True when the focus was given back. */
    boolean abandonFocus(AudioFocusRequest request) {
        // Must get the same request object that asked for focus.
        return audioManager != null
                && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only forwards the change; the service decides whether to pause, duck or resume.
        service.onFocusChange(focusChange);
    }
}
