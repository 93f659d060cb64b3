/*
 * Describes one playable track as an immutable value built through Builder, whose nulls the
 * constructor fills (uri "", type URI). The predicates read the SourceType and the lower-cased uri
 * without its query. isSameAs compares normalized sources, while equals compares every field. The
 * Parcel code writes and reads the fields in one fixed order.
 */
package com.mivorio.dev891087.app1017944;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (uri and its SourceType) and the text shown for it.
 * Items are immutable; AudioService changes the title through a Builder. Parcelable, so screens
 * keep one in their saved state and AudioService hands one on in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a source is. The names are the values of the `<podcast>_track_types` arrays
     * (upper or lower case).
     */
    public enum SourceType {
        /** A file on a web server, streamed or downloaded: the podcast episodes. */
        URI,
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A live stream (SHOUTcast style) with no end. */
        STREAM,
        /** An m3u list that names a live stream. */
        M3U;

        public boolean isLiveStream() {
            return this == STREAM || this == M3U;
        }

        /** The type named by a track-types entry; URI when the name is empty or unknown. */
        static SourceType fromName(String name) {
            if (name != null) {
                String key = name.trim().toUpperCase(Locale.US);
                for (SourceType type : values()) {
                    if (type.name().equals(key)) {
                        return type;
                    }
                }
            }
            return URI;
        }
    }

    /**
     * Built from an empty Builder: uri "", type URI, other text null, duration 0.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** The publication date as written in the feed; DateParser reads it. */
    public final String date;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final SourceType type;

    private AudioItem(Builder builder) {
        // uri is never null, so fileName, normalizeSource and hashCode can use it directly.
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        date = builder.date;
        duration = builder.duration;
        type = builder.type != null ? builder.type : SourceType.URI;
    }

    /** The one item that stands for "no item"; compare it by identity. */
    public static AudioItem empty() {
        // Identity comparison works because EMPTY is created once and shared.
        return EMPTY;
    }

    public boolean isRemote() {
        // Only URI counts as remote; STREAM and M3U are neither remote nor local, so
        // requiresNetwork is true for them as well.
        return type == SourceType.URI;
    }

    public boolean isAsset() {
        return type == SourceType.ASSET;
    }

    public boolean isLocalFile() {
        return type == SourceType.LOCAL_FILE;
    }

    /** Bundled or on the device: plays without a network. */
    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean requiresNetwork() {
        return !isLocal();
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isM3u() {
        return type == SourceType.M3U || fileName().endsWith(".m3u");
    }

    /** A video container by its file name; such items are not played as audio. */
    public boolean isVideo() {
        String source = fileName();
        // Matched on the lower-cased name without its query, so "clip.MP4?t=1" is a video.
        return source.endsWith(".mp4") || source.endsWith(".m4v") || source.endsWith(".3gp")
                || source.endsWith(".webm") || source.endsWith(".mkv") || source.endsWith(".mov");
    }

    /** The uri in lower case without its query. */
    private String fileName() {
        String source = uri.toLowerCase(Locale.US);
        int query = source.indexOf('?');
        return query >= 0 ? source.substring(0, query) : source;
    }

    /** The same source, whatever the text around it; equals also compares that text. */
    public boolean isSameAs(AudioItem other) {
        return other != null && normalizeSource(uri).equals(normalizeSource(other.uri));
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * A source in the form used for comparing: trimmed, scheme and host in lower case, no trailing
     * slash. Never null ("" for null).
     */
    public static String normalizeSource(String source) {
        if (source == null) {
            return "";
        }
        String result = source.trim();
        int schemeEnd = result.indexOf("://");
        // schemeEnd > 0 needs a scheme before "://", so a string starting with "://" is only
        // trimmed and stripped of trailing slashes.
        if (schemeEnd > 0) {
            int hostEnd = result.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = result.length();
            }
            // Everything up to the first slash after "://" is lower-cased, including any user info
            // or port, while the path and query keep their case; without such a slash the whole
            // string is lower-cased.
            result = result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares raw uris, not normalized ones, so two items can be isSameAs yet not equal.
        return duration == other.duration && type == other.type && same(uri, other.uri)
                && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album) && same(date, other.date);
    }

    @Override
    public int hashCode() {
        // Uses only uri and title, which equals also compares, so equal items always hash alike.
        return uri.hashCode() * 31 + (title != null ? title.hashCode() : 0);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return title != null ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.date = in.readString();
            builder.duration = in.readInt();
            // valueOf throws on an unknown name; writeToParcel always writes a constant's name.
            builder.type = SourceType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Starts empty or from a copy of an item (null gives an empty one). */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String date;
        public int duration;
        /**
         * URI by default; the item constructor also maps a null type to URI.
         */
        public SourceType type = SourceType.URI;

        public Builder() {
        }

        /**
         * Copies every field, so a builder can change one of them, such as the title, and build a
         * new item.
         */
        public Builder(AudioItem item) {
            if (item != null) {
                uri = item.uri;
                title = item.title;
                description = item.description;
                artist = item.artist;
                album = item.album;
                date = item.date;
                duration = item.duration;
                type = item.type;
            }
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
