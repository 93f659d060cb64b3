/*
 * Holds the fields of one status line as read-only values. The counts are exposed as package
 * fields and the title through a getter that never returns null. One shared all-zero instance
 * stands for a failed fetch.
 */
package com.mivorio.dev891087.app1017944;

/**
 * The SHOUTcast status of a stream's server (its /7.html page): listeners, bitrate, stream status
 * (0 = offline) and the title of the song being played. empty() stands for no result.
 */
class FetchResult {
    /**
     * Every count is 0, so streamStatus reads as offline and the title is "".
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    FetchResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so callers need no null check.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static FetchResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
