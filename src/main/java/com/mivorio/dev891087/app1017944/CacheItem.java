/*
 * Holds the cache state of one episode, and each state carries its display string resource.
 * Entries are plain mutable holders. The copy constructor gives an independent snapshot, and
 * empty() returns one shared default instance.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;

/**
 * One entry of the download cache, keyed by the episode URI: its state, whether a downloaded file
 * is kept (persistent), where that file is and the saved play position in ms (-1: none).
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * A string resource id, resolved only when getLabel is called, so the text follows the
         * current locale.
         */
        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The status text the screens show for this state. */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * Shared by every caller of empty(); its fields are public and mutable, so a caller that needs
     * to change them must copy it first with new CacheItem(empty()).
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean persistent;
    /**
     * "" rather than null while no file is kept.
     */
    public String filePath = "";
    public int progress = -1;

    public CacheItem() {
    }

    /**
     * Copies field by field; every field is a primitive, an enum or an immutable String, so later
     * changes to either object never show in the other.
     */
    public CacheItem(CacheItem other) {
        state = other.state;
        persistent = other.persistent;
        filePath = other.filePath;
        progress = other.progress;
    }

    /** A shared entry with the defaults; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
