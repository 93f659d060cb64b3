/*
 * An immutable tag holder whose constructor turns each null tag into "", so readers never need a
 * null check. empty() always returns the one shared instance.
 */
package com.mivorio.dev891087.app1017944;

/**
 * Title, artist, album and year from a file's embedded tags; a missing tag is "". empty() stands
 * for a file that could not be read or holds none of them.
 */
class SourceResult {
    private static final SourceResult EMPTY = new SourceResult(null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Four nulls give a result whose contents match EMPTY, but it is a separate object.
     */
    SourceResult(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    static SourceResult empty() {
        return EMPTY;
    }
}
