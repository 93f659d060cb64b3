/*
 * Wraps AudioManager focus calls for the music stream. The int overloads use the pre-O API with
 * this object as the focus listener, and the AudioFocusRequest overloads use the O API with
 * requests the caller builds. onAudioFocusChange turns the system's focus codes into FocusListener
 * calls.
 */
package com.mivorio.dev891087.app1017944;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for the music stream and passes focus changes on to a
 * FocusListener.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final FocusListener listener;

    AudioFocusHelper(Context context, FocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int focusGain) {
        // This object is registered as the listener here, so the no-argument abandonFocus must be
        // called on the same helper to release it.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a listener, focus changes are dropped.
        if (listener == null) {
            return;
        }

        // Only a duckable loss passes true; permanent and transient losses pass false, and any
        // other code, such as a transient gain, is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
        }
    }
}
