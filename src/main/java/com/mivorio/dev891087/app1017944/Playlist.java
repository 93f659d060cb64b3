/*
 * Models one screen's playlist as a list of AudioItems plus a play position, modes and playback
 * state that can change. PlaylistBuilder collects tracks from four parallel string arrays or from
 * a saved file, and the private constructor copies them, filling in a default for any null mode.
 * next() and previous() move currentIndex according to the shuffle and repeat modes.
 * PlaylistStorage saves a playlist as JSON through a temporary file and reads it back through a
 * builder. Both the builder and the storage keep a LoaderState that another thread can set to
 * CANCELLED, and none of their own transitions overwrite that value.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one podcast screen with the current position in them and the play settings.
 * Built by PlaylistBuilder (from the resource arrays), kept in a file by PlaylistStorage. The
 * screens and AudioService share one instance and change its current index, modes and state.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the end of a track moves on to the next one by itself. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Who moves the position: the user (skip) or the end of a track. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /** The tracks stay in the order of the resource arrays. */
    public enum SortOrder { MANUAL }

    private static final Random RANDOM = new Random();

    /** e.g. "Podcast_1589190355_5a056f03d6/podcast_playlist_0"; isSameAs compares it. */
    public final String id;
    public final String name;
    /** The class name of the screen that shows one track of this playlist. */
    public final String detailActivityClassName;
    /** The part of the id before its '/': the screens that may show this playlist contain it. */
    public final String ownerName;
    /** The assets folder of ASSET items, null for the assets' root. */
    public final String folder;
    public final SortOrder sortOrder;
    public final List<AudioItem> items;

    public final String author;
    public final String imageUrl;
    public final String description;
    public final String link;
    public final boolean cached;
    public final String date;
    public final int version;
    public final Map<String, String> attributes;
    /** The arrays the tracks were made from. */
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AdvanceMode advanceMode;
    /** -1: no track chosen yet; -2: AudioService plays a uri from outside the playlist. */
    public int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        detailActivityClassName = builder.detailActivityClassName;
        // Derived from the id rather than stored, so a playlist read back from a file gets it
        // without saving it.
        ownerName = ownerOf(builder.id);
        folder = builder.folder;
        sortOrder = builder.sortOrder != null ? builder.sortOrder : SortOrder.MANUAL;
        // Copied into a new list, so tracks the builder adds later do not show up here; the arrays
        // and the attributes map below are shared with the builder instead.
        items = new ArrayList<AudioItem>(builder.items);
        author = builder.author;
        imageUrl = builder.imageUrl;
        description = builder.description;
        link = builder.link;
        cached = builder.cached;
        date = builder.date;
        version = builder.version;
        attributes = builder.attributes;
        files = builder.files;
        titles = builder.titles;
        descriptions = builder.descriptions;
        trackTypes = builder.trackTypes;
        // The builder's fields are public and can be set to null, so each mode falls back to its
        // default here.
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        advanceMode = builder.advanceMode != null ? builder.advanceMode : AdvanceMode.AUTOMATIC;
        currentIndex = builder.currentIndex;
    }

    private static String ownerOf(String id) {
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        // Example: "show/list_0" gives "show"; an id without '/' is its own owner, and a null id
        // gives "".
        return slash >= 0 ? id.substring(0, slash) : id;
    }

    /**
     * Whether the track arrays hold tracks, so the playlist can be expanded from them. A missing
     * array counts as empty.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources resources = context.getResources();
            // Only the files and types arrays are checked; titles and descriptions may be empty.
            return resources.getStringArray(filesResId).length > 0
                    && resources.getStringArray(typesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Debug logging of the playlist code; it is off. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Also takes -1 (no track) and -2 (a uri from outside). */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** Null when no valid track is current. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first equal item wins, so with duplicates the later copies are never found.
            if (items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Both the argument and each item's uri pass through AudioItem.normalizeSource before
        // comparing; the first match wins.
        String source = AudioItem.normalizeSource(uri);
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.normalizeSource(items.get(i).uri).equals(source)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), perhaps another instance with other tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track. From no track it goes to the first. At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on it; past the last track ALL_TRACKS wraps to the first, OFF
     * ends with no track (-1) after a track's end and stays on the last one when skipped. SHUFFLE
     * picks another track at random and never ends.
     */
    public void next(Trigger trigger) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? RANDOM.nextInt(count) : 0;
        } else if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // the same track again
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Moves ahead by 1 to count-1 places, so the current track is never picked again.
            // Example: with count 5 and index 2, nextInt(4) gives 0..3, so the new index is 3, 4,
            // 0 or 1.
            currentIndex = count == 1 ? 0 : (currentIndex + 1 + RANDOM.nextInt(count - 1)) % count;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (trigger == Trigger.AUTOMATIC) {
            // Example: with 3 tracks at index 2 and repeat OFF, a track's end gives -1, while a
            // manual skip matches no branch and keeps 2.
            currentIndex = -1;
        }
    }

    /** Moves to the track before; before the first, ALL_TRACKS wraps to the last, else it stays. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            // Starts at the first track even in shuffle mode; previous() never picks at random.
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        }
    }

    @Override
    public String toString() {
        return id + " (" + items.size() + " tracks)";
    }

    /**
     * Makes a Playlist. The screens set the fields they know (id, detail screen, modes) and add
     * the tracks from the resource arrays; the playlist managers expand a playlist the same way on
     * their worker thread, where cancel() stops adding tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String detailActivityClassName;
        public String folder;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public int currentIndex = -1;

        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public boolean cached;
        public String date;
        public int version;
        public Map<String, String> attributes;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Moves from PENDING to RUNNING while addTracks runs and back to PENDING afterwards, so
         * several addTracks calls can add to one builder; a cancel() from another thread is seen
         * at the next track.
         */
        private volatile PlaylistStorage.LoaderState state = PlaylistStorage.LoaderState.PENDING;

        /** A builder for a screen; the id and the rest are set through the fields. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of files; a missing title, description or type is left empty
         * (type: URI). Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] typeNames) {
            if (state == PlaylistStorage.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistStorage.LoaderState.RUNNING;
            // A null files array adds nothing but still stores the arrays below.
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked per track, so a cancel keeps the tracks added so far and leaves the
                // array fields unchanged.
                if (state == PlaylistStorage.LoaderState.CANCELLED) {
                    return this;
                }
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                item.type = AudioItem.SourceType.fromName(at(typeNames, i));
                items.add(item.build());
            }
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = typeNames;
            state = PlaylistStorage.LoaderState.PENDING;
            return this;
        }

        private static String at(String[] values, int index) {
            // Shorter arrays yield null past their end; e.g. 3 files with 2 titles give the third
            // track a null title.
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            // A cancelled builder stays CANCELLED yet still returns a playlist with the tracks
            // added so far; callers tell the two apart with isCancelled().
            if (state != PlaylistStorage.LoaderState.CANCELLED) {
                state = PlaylistStorage.LoaderState.DONE;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistStorage.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStorage.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.LoaderState.RUNNING;
        }
    }

    /**
     * A playlist file (JSON) in the app's private files. Load: open() reads the file and its time,
     * read() makes the Playlist. Save: PlaylistStorage(playlist) then write(). Setting state to
     * CANCELLED from another thread stops it.
     */
    public static class PlaylistStorage {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public so another thread can set CANCELLED directly; start(), finish() and failed()
         * never overwrite CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened or written file was last changed (epoch ms). */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Raw file contents set by open() and turned into a Playlist by read(); null until open()
         * has read a whole file.
         */
        private String text;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            // A storage cancelled before open() returns without reading and without throwing.
            if (!start()) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before the read, so it describes the file as it was found.
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                // read() returns -1 at the end of the file, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        // A cancel during the read returns without updating text, so a read()
                        // after it fails; the finally block still closes the stream.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                failed();
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            // Also reached when open() was cancelled or never called.
            if (text == null) {
                failed();
                throw new IOException("no playlist file opened");
            }
            try {
                Playlist result = fromJson(new JSONObject(text));
                finish();
                return result;
            } catch (JSONException e) {
                failed();
                // JSON errors become IOException so that callers handle a single exception type.
                throw new IOException("bad playlist file: " + e.getMessage());
            }
        }

        /** Writes the playlist to filename: first to a temporary file, then renamed over it. */
        public void write(Context context, String filename) throws IOException {
            if (!start()) {
                throw new InterruptedIOException("cancelled");
            }
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                // Needs the PlaylistStorage(Playlist) constructor, because the no-argument one
                // leaves playlist null; toString(1) indents nested values by one space.
                byte[] bytes = toJson(playlist).toString(1).getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                    // Syncs the bytes to storage before the rename, so the real file is replaced
                    // only by fully written data and a failure leaves the old file as it was.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // A cancel after writing deletes the temporary file and keeps the previous
                // playlist file.
                if (isCancelled()) {
                    temp.delete();
                    throw new InterruptedIOException("cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot replace " + file.getPath());
                }
                lastModified = file.lastModified();
                finish();
            } catch (JSONException e) {
                failed();
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                // The cancel's InterruptedIOException and a failed rename also land here; failed()
                // keeps CANCELLED, so a cancelled write does not turn into FAILED.
                failed();
                throw e;
            }
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        private synchronized void failed() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // file and text() reads them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("detailActivityClassName", playlist.detailActivityClassName);
            json.put("folder", playlist.folder);
            json.put("sortOrder", playlist.sortOrder.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("cached", playlist.cached);
            json.put("date", playlist.date);
            json.put("version", playlist.version);
            if (playlist.attributes != null) {
                json.put("attributes", new JSONObject(playlist.attributes));
            }
            json.put("files", array(playlist.files));
            json.put("titles", array(playlist.titles));
            json.put("descriptions", array(playlist.descriptions));
            json.put("trackTypes", array(playlist.trackTypes));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                // Enums are saved by name and read back with valueOf or SourceType.fromName.
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            PlaylistBuilder builder = new PlaylistBuilder(text(json, "id"), text(json, "name"));
            builder.detailActivityClassName = text(json, "detailActivityClassName");
            builder.folder = text(json, "folder");
            // optString supplies the default name when a mode key is absent, so files without
            // modes load with MANUAL, SEQUENTIAL, OFF and AUTOMATIC.
            builder.sortOrder = SortOrder.valueOf(json.optString("sortOrder", SortOrder.MANUAL.name()));
            builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.AUTOMATIC.name()));
            // A missing currentIndex means no track chosen (-1); a missing version reads as 0.
            builder.currentIndex = json.optInt("currentIndex", -1);
            builder.author = text(json, "author");
            builder.imageUrl = text(json, "imageUrl");
            builder.description = text(json, "description");
            builder.link = text(json, "link");
            builder.cached = json.optBoolean("cached");
            builder.date = text(json, "date");
            builder.version = json.optInt("version");
            JSONObject attributes = json.optJSONObject("attributes");
            if (attributes != null) {
                builder.attributes = new HashMap<String, String>();
                for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    builder.attributes.put(key, attributes.getString(key));
                }
            }
            builder.files = strings(json.optJSONArray("files"));
            builder.titles = strings(json.optJSONArray("titles"));
            builder.descriptions = strings(json.optJSONArray("descriptions"));
            builder.trackTypes = strings(json.optJSONArray("trackTypes"));
            // items is the only required key; without it getJSONArray throws and read() reports a
            // bad playlist file.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Uses this storage's state, not the builder's; a cancel keeps the items read so
                // far, and the builder still builds.
                if (isCancelled()) {
                    break;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = text(entry, "uri");
                item.title = text(entry, "title");
                item.description = text(entry, "description");
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.date = text(entry, "date");
                item.duration = entry.optInt("duration");
                item.type = AudioItem.SourceType.fromName(text(entry, "type"));
                // Items go straight into builder.items instead of through addTracks, so saved
                // per-track fields such as artist and duration are kept and the arrays stay as
                // read.
                builder.items.add(item.build());
            }
            return builder.build();
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key as well as for a JSON null, so both come back as
            // null.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static JSONArray array(String[] values) {
            // A null array stays null, which put() turns into an absent key.
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                // getString converts each element to text, so entries that are not strings still
                // load.
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
