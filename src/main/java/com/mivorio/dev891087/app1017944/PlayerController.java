/*
 * Keeps a MediaPlayer together with a mirror of its lifecycle state. Each command method records
 * its Action in lastAction, calls the player, and only then sets state, so a call that throws
 * leaves the previous state in place. The player's own callbacks pass through the forwarder
 * listeners, which update state before handing on to the optional listener fields. VALID_STATES
 * maps every Action to the states where it is allowed, and canPerform() checks the current state
 * against it. createPlayer() and forceReset() are the ways back to a fresh IDLE player.
 */
package com.mivorio.dev891087.app1017944;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Wraps a MediaPlayer and tracks its state, so callers can ask with canPerform whether a call is
 * valid now (after the valid-state table of MediaPlayer's documentation). The listener fields are
 * forwarded from the player once this wrapper has noted the state change.
 */
class PlayerController {
    enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END }

    enum Action {
        GET_CURRENT_POSITION, GET_DURATION, PAUSE, PREPARE_ASYNC, RELEASE, RESET, SEEK_TO, SET_AUDIO_ATTRIBUTES,
        SET_AUDIO_STREAM_TYPE, SET_DATA_SOURCE, SET_LOOPING, SET_VOLUME, SET_WAKE_MODE, START, STOP
    }

    /**
     * Every Action needs an entry here, since canPerform() calls contains on the looked-up set and
     * a missing key would throw a NullPointerException.
     */
    private static final Map<Action, EnumSet<State>> VALID_STATES = new EnumMap<>(Action.class);

    static {
        EnumSet<State> all = EnumSet.allOf(State.class);
        EnumSet<State> settable = EnumSet.of(State.IDLE, State.INITIALIZED, State.STOPPED, State.PREPARED,
                State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);
        EnumSet<State> seekable = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);

        // Position, looping, volume and audio settings share one set that includes IDLE, while
        // START and SEEK_TO need a prepared player.
        VALID_STATES.put(Action.GET_CURRENT_POSITION, settable);
        VALID_STATES.put(Action.GET_DURATION, EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.STOPPED, State.PLAYBACK_COMPLETED));
        VALID_STATES.put(Action.PAUSE, EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED));
        VALID_STATES.put(Action.PREPARE_ASYNC, EnumSet.of(State.INITIALIZED, State.STOPPED));
        VALID_STATES.put(Action.RELEASE, all);
        // RESET is allowed everywhere except while preparing or after release.
        VALID_STATES.put(Action.RESET, EnumSet.complementOf(EnumSet.of(State.PREPARING, State.END)));
        VALID_STATES.put(Action.SEEK_TO, seekable);
        VALID_STATES.put(Action.SET_AUDIO_ATTRIBUTES, settable);
        VALID_STATES.put(Action.SET_AUDIO_STREAM_TYPE, settable);
        VALID_STATES.put(Action.SET_DATA_SOURCE, EnumSet.of(State.IDLE));
        VALID_STATES.put(Action.SET_LOOPING, settable);
        VALID_STATES.put(Action.SET_VOLUME, settable);
        VALID_STATES.put(Action.SET_WAKE_MODE, all);
        VALID_STATES.put(Action.START, seekable);
        VALID_STATES.put(Action.STOP, EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETED));
    }

    MediaPlayer mediaPlayer;
    /**
     * Volatile, so state written in one thread is seen by callers in another.
     */
    volatile State state = State.IDLE;
    Action lastAction;

    MediaPlayer.OnCompletionListener onCompletionListener;
    MediaPlayer.OnErrorListener onErrorListener;
    MediaPlayer.OnPreparedListener onPreparedListener;
    MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    MediaPlayer.OnInfoListener onInfoListener;

    private String dataSource;
    private AudioCacheMap cache;

    private final MediaPlayer.OnPreparedListener preparedForwarder = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // State changes before the outer listener runs, so a listener that calls
            // canPerform(Action.START) already sees PREPARED.
            state = State.PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionForwarder = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            state = State.PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorForwarder = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            state = State.ERROR;
            // Without an outer listener this returns false; MediaPlayer then calls the completion
            // listener, so completionForwarder moves state on from ERROR to PLAYBACK_COMPLETED.
            return onErrorListener != null && onErrorListener.onError(mp, what, extra);
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekForwarder = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    private final MediaPlayer.OnInfoListener infoForwarder = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    PlayerController() {
        mediaPlayer = createPlayer();
    }

    private MediaPlayer createPlayer() {
        // All five forwarders go on every new player, including the one forceReset() makes, so
        // state tracking carries over to a replaced player.
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(preparedForwarder);
        mp.setOnCompletionListener(completionForwarder);
        mp.setOnErrorListener(errorForwarder);
        mp.setOnSeekCompleteListener(seekForwarder);
        mp.setOnInfoListener(infoForwarder);
        state = State.IDLE;
        dataSource = null;
        return mp;
    }

    /** Records the action about to be made on mediaPlayer; onError tells by it what failed. */
    void beginAction(Action action) {
        lastAction = action;
    }

    boolean canPerform(Action action) {
        return VALID_STATES.get(action).contains(state);
    }

    MediaPlayer getHandle() {
        return mediaPlayer;
    }

    boolean isPlaying() {
        return state == State.STARTED;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    /** Playing a network source directly rather than a file. */
    boolean isStreaming() {
        return dataSource != null && dataSource.contains("://") && !dataSource.startsWith("file:");
    }

    boolean isCacheAttached() {
        return cache != null;
    }

    void attachCache(AudioCacheMap cache) {
        this.cache = cache;
    }

    /** Playing a file from the attached cache's directory. */
    boolean isPlayingFromCache() {
        if (cache == null || dataSource == null || isStreaming()) {
            return false;
        }
        String directory = cache.getCacheDirectory();
        // An empty directory is rejected because every path would start with it.
        return directory != null && directory.length() > 0 && dataSource.startsWith(directory);
    }

    int getCurrentPosition() {
        // Answers 0 instead of calling the player in states such as PREPARING, ERROR or END.
        return canPerform(Action.GET_CURRENT_POSITION) ? mediaPlayer.getCurrentPosition() : 0;
    }

    void setDataSource(String path) throws IOException {
        beginAction(Action.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(path);
        dataSource = path;
        state = State.INITIALIZED;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        beginAction(Action.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(fd, offset, length);
        // A descriptor has no path, so isStreaming() and isPlayingFromCache() answer false for it.
        dataSource = null;
        state = State.INITIALIZED;
    }

    void setAudioAttributes(AudioAttributes attributes) {
        beginAction(Action.SET_AUDIO_ATTRIBUTES);
        mediaPlayer.setAudioAttributes(attributes);
    }

    @SuppressWarnings("deprecation")
    void setLegacyStreamType() {
        beginAction(Action.SET_AUDIO_STREAM_TYPE);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    void prepareAsync() {
        beginAction(Action.PREPARE_ASYNC);
        mediaPlayer.prepareAsync();
        // PREPARING lasts until preparedForwarder sets PREPARED or errorForwarder sets ERROR.
        state = State.PREPARING;
    }

    void start() {
        beginAction(Action.START);
        mediaPlayer.start();
        state = State.STARTED;
    }

    void pause() {
        beginAction(Action.PAUSE);
        mediaPlayer.pause();
        state = State.PAUSED;
    }

    void stop() {
        beginAction(Action.STOP);
        mediaPlayer.stop();
        state = State.STOPPED;
    }

    void seekTo(int ms) {
        beginAction(Action.SEEK_TO);
        // State stays unchanged; the end of the seek arrives through seekForwarder.
        mediaPlayer.seekTo(ms);
    }

    void setLooping(boolean looping) {
        beginAction(Action.SET_LOOPING);
        mediaPlayer.setLooping(looping);
    }

    void setVolume(float left, float right) {
        beginAction(Action.SET_VOLUME);
        mediaPlayer.setVolume(left, right);
    }

    void reset() {
        beginAction(Action.RESET);
        mediaPlayer.reset();
        state = State.IDLE;
        dataSource = null;
    }

    void release() {
        beginAction(Action.RELEASE);
        mediaPlayer.release();
        state = State.END;
    }

    /**
     * Brings the player back to IDLE from any state: a reset where the player takes one, else the
     * old player is released and a new one takes its place.
     */
    void forceReset() {
        beginAction(Action.RESET);
        // A released player cannot be reset, so END goes straight to making a new one.
        if (state != State.END) {
            try {
                mediaPlayer.reset();
                state = State.IDLE;
                dataSource = null;
                return;
            } catch (IllegalStateException e) {
                // Errors from releasing the failed player are ignored because it is replaced
                // either way.
                try {
                    mediaPlayer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
        // createPlayer() sets state to IDLE and clears dataSource, the same result as a successful
        // reset.
        mediaPlayer = createPlayer();
    }
}
