/*
 * Keeps the download index in an access-ordered LinkedHashMap guarded by the map's own monitor.
 * Each mutator works the same way: under the lock it changes or creates an entry and collects the
 * entries that put pushes out past capacity. After the lock is released, deleteEvicted removes
 * their files, and setProgressAndStatus then reports a state change. write and read define the
 * index file used by the loader, saver and updater services.
 */
package com.mivorio.dev891087.app1017944;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache index: one CacheItem per episode URI, least recently used first. Past its
 * capacity the oldest entry is dropped and its downloaded file deleted (reported to
 * deleteCallback). Every method locks the map, so workers and the screens may share it; getItem
 * returns a copy. Status changes are reported to changeListener outside the lock.
 */
public class AudioCacheMap {

    /**
     * success is true when the file was already gone or was deleted.
     */
    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean success);
    }

    /** A placeholder that no service uses as its cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first in the index file; read rejects any other value, so a format change needs a
     * new value here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile so it can be swapped from any thread; users copy it into a local before the null
     * check and the call.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener changeListener;

    private final int capacity;
    /**
     * Access order (the true argument): get and put move an entry to the end, so the head is
     * always the least recently used entry and is what put evicts. Even the getters reorder
     * entries; containsKey and values() do not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /** capacity 0 or less: no limit. */
    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Takes every entry of other; other's entries win over this map's. */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this))
            return;
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        // Copies are taken under other's lock, which is released before this lock is taken, so two
        // maps merging into each other never hold both locks at once.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            // Copies are put in other's order, least recent first, so other's most recent entries
            // also end up most recent here; keys already present get other's item.
            for (Map.Entry<String, CacheItem> entry : entries)
                put(entry.getKey(), entry.getValue(), evicted);
        }
        deleteEvicted(evicted);
    }

    public synchronized boolean contains(String key) {
        return (key != null) && items.containsKey(key);
    }

    /** A copy of the entry, CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        // A copy, so callers can change it without touching the index or holding the lock.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        // A null progress tells the shared overload to leave the saved position alone.
        setProgressAndStatus(key, null, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgressAndStatus(key, Integer.valueOf(progress), state);
    }

    private void setProgressAndStatus(String key, Integer progress, CacheItem.CacheState state) {
        if ((key == null) || (state == null))
            return;
        boolean changed;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            CacheItem item = obtain(key, evicted);
            // Decided under the lock, so the listener fires only for a real change; a newly
            // created entry counts as changed unless its initial state already equals state.
            changed = item.state != state;
            item.state = state;
            if (progress != null)
                item.progress = progress;
        }
        // File deletion and the listener run outside the lock, so slow I/O and listener code do
        // not hold up other threads waiting on the map.
        deleteEvicted(evicted);
        StatusListener listener = changeListener;
        if (changed && (listener != null))
            listener.onStatusChanged(key, state);
    }

    /** The saved position in ms, -1 when none. */
    public synchronized int getProgress(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        if (key == null)
            return;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            // Creates the entry when it is missing, which can evict the least recently used one.
            obtain(key, evicted).progress = progress;
        }
        deleteEvicted(evicted);
    }

    /** Whether a downloaded file is kept for the entry. */
    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.persistent;
    }

    public void setCached(String key, boolean cached) {
        if (key == null)
            return;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            obtain(key, evicted).persistent = cached;
        }
        deleteEvicted(evicted);
    }

    /**
     * For an episode URI, its entry's file; for an entry's filePath, that path. "" when the entry
     * has no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Without an entry for key, key is taken as a file path and the values are scanned for it;
        // e.g. with an entry whose filePath is /x/a.mp3, getFilePath("/x/a.mp3") returns
        // "/x/a.mp3". The scan is linear in the entry count.
        if ((item == null) && (key != null) && (key.length() > 0))
            for (CacheItem entry : items.values())
                if (key.equals(entry.filePath))
                    return key;
        return ((item != null) && (item.filePath != null)) ? item.filePath : "";
    }

    public void setFilePath(String key, String filePath) {
        if (key == null)
            return;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            // A null path is stored as "", which getFilePath and deleteEvicted treat as no file.
            obtain(key, evicted).filePath = (filePath != null) ? filePath : "";
        }
        deleteEvicted(evicted);
    }

    /** The folder downloads go to: the shared Podcasts folder of external storage. */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** The file a download of key is saved to. */
    public String createFilePath(String key) {
        return new File(getCacheDirectory(), getFileKey(key)).getAbsolutePath();
    }

    /**
     * The file name for key: a hash of the whole URI (two podcasts may use the same names) and
     * the URI's last path segment, e.g. "1a2b3c4d_ep1.mp3".
     */
    public String getFileKey(String key) {
        if (key == null)
            return "";
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the int as eight hex digits, negatives in two's complement, so the prefix is
        // always eight characters long.
        String hash = String.format("%08x", key.hashCode());
        return (name.length() > 0) ? hash + "_" + name : hash;
    }

    /** Writes every entry (the index file format read by read). */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: version, entry count, then for each entry its key, state name, persistent flag,
        // file path and progress. Entries go least recent first, so read, putting them in that
        // order, restores the recency order. A string over writeUTF's 65535-byte limit makes the
        // write fail with an IOException.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.persistent);
            out.writeUTF((item.filePath != null) ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries written by write. */
    public void read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        int count = in.readInt();
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // States are stored by enum name, so renaming a CacheState constant makes older
                // files unreadable.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state");
            }
            item.persistent = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // The lock is taken per entry, so other threads can see the map partly read; entries
            // read before a failure stay in it.
            synchronized (this) {
                // A file with more entries than capacity keeps only the last ones; e.g. capacity 2
                // and entries a, b, c leave b and c, with a evicted.
                put(key, item, evicted);
            }
        }
        deleteEvicted(evicted);
    }

    /**
     * Callers must hold the lock; the lookup also moves an existing entry to the end.
     */
    private CacheItem obtain(String key, List<Map.Entry<String, CacheItem>> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item, evicted);
        }
        return item;
    }

    private void put(String key, CacheItem item, List<Map.Entry<String, CacheItem>> evicted) {
        items.put(key, item);
        // Evicts from the head until the size fits, and capacity 0 or less never evicts; with
        // capacity 2 holding a and b, putting c removes a.
        while ((capacity > 0) && (items.size() > capacity)) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            evicted.add(eldest);
        }
    }

    /** Deletes the files of dropped entries and reports each to deleteCallback. */
    private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String path = entry.getValue().filePath;
            // Only persistent entries with a path have a file; other evicted entries are dropped
            // with no deletion and no report.
            if (entry.getValue().persistent && (path != null) && (path.length() > 0)) {
                File file = new File(path);
                boolean success = !file.exists() || file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDelete(entry.getKey(), path, success);
            }
        }
    }
}
