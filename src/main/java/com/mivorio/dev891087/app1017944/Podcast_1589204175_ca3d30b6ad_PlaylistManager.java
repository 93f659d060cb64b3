/*
 * Runs load, save and expand requests on the IntentService worker thread, one at a time, and
 * reports each outcome through local broadcasts carrying the filename, playlist id or status name.
 * Every step goes through setStatus, which keeps a volatile field and a private preferences copy
 * in step, so static checks such as isLoadingOrExpanding work without a service instance. A loaded
 * or expanded playlist is held in the static currentPlaylist, which expand and save read, so they
 * need an earlier load or setCurrentPlaylist. Cancel skips the queue in onStartCommand and reaches
 * the loader and expander fields of the running operation.
 */
package com.mivorio.dev891087.app1017944;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that is used to load, save and cache the playlist for the application.
 *
 * Additionally, manages expanding playlists asynchronously.
 */
public class Podcast_1589204175_ca3d30b6ad_PlaylistManager extends IntentService {
    /**
     * The status is persisted under this preferences file so readStatus can see it from any
     * component, even without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager";
    /**
     * Action and broadcast names share this prefix, while extras use the shorter EXTRA_PREFIX
     * below, so the two sets of keys cannot be derived from one another.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Only onStartCommand acts on this action; when it later reaches onHandleIntent through the
     * queue, that branch does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent for every failure and every cancellation; receivers tell them apart by the EXTRA_STATUS
     * name.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev891087.app1017944.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Carries a long; 0 or a negative value turns the staleness check off, and when the extra is
     * absent onHandleIntent uses 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * These four ids name string arrays read with getStringArray during expansion; an absent extra
     * gives 0, which is no valid resource id, so all four must be set for an expand request.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The single key under PREFS_NAME; each setStatus overwrites it, so only the latest state is
     * kept.
     */
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before onStartCommand and onHandleIntent, so the broadcast
     * helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    // The playlist currently cached in memory.
    private static Playlist currentPlaylist;

    // Set once a cancel request has been received; the loader and expander
    // of the running operation are kept so that they can be cancelled.
    private volatile boolean cancelled;
    /**
     * Both loading and saving assign this field, so after a save it holds the writer, and the
     * cancel paths reach whichever storage object ran last.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Assigned only by the expand branch, yet the load branch checks it as well when deciding
     * whether to report a cancel.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * UNKNOWN here lives only in memory; nothing is persisted until the first setStatus, and the
     * broadcast helpers read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread; onHandleIntent runs there one intent at
     * a time.
     */
    public Podcast_1589204175_ca3d30b6ad_PlaylistManager() {
        super("Podcast_1589204175_ca3d30b6ad_PlaylistManager");
    }

    /**
     * Builds an ACTION_LOAD intent whose playlist is always fresh, because the max age is set to
     * 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent start this service, and the action picks the branch
        // in onHandleIntent.
        Intent ret = new Intent(ACTION_LOAD, null, context, Podcast_1589204175_ca3d30b6ad_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the loaded playlist is never considered stale
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null when the stored file is stale, missing, unreadable, or open was cancelled or
     * failed. A failed open sets ERROR_LOADING; for a cancelled one no status is set here, so the
     * caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // The storage object is stored in the field before open runs, so onStartCommand or
        // onDestroy can mark it cancelled while the file is being opened.
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // Both flags are checked once open returns; lastModified is used only when neither
                // cancel nor failure is set.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.lastModified;
                    // Staleness applies only with a positive max age. A negative age (modified
                    // time after now) also counts as stale. With the 86,400,000 ms default, an age
                    // of 90,000,000 ms is STALE and 3,600,000 ms is read as FRESH.
                    if ((0L < maxAgeMillisecs) && ((0L > age) || (age > maxAgeMillisecs))) {
                        // A stale file is never read, so null is returned and onHandleIntent sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read runs before setStatus(FRESH), so an IOException from read ends in
                        // ERROR_LOADING and never leaves FRESH behind; a good result is cached
                        // with AudioService and also returned for broadcasting.
                        ret = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.cachePlaylist(ret);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch has to come first to
                // tell a missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Any other input, or a write failure,
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            // SAVING is set again here because the expand branch calls this method without passing
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // The writer takes over the loader field, so a cancel from onStartCommand reaches it,
            // while onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistStorage(playlist);
            if (null != this.loader) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps the error path below for failures only.
                    return;
                } catch (IOException ioe) {
                    // The stack trace is the only record of the cause; the error broadcast below
                    // carries just the status and the filename.
                    ioe.printStackTrace();
                }
            }
        }
        // Couldn't save so broadcast the error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case broadcastError leaves it out of the intent.
        broadcastError(filename, null);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // MODE_PRIVATE keeps the file within this app; readStatus opens the same fixed name, so
        // writer and reader always share one file.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after this one
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, which is used in broadcast extras, and the persisted copy in
     * step.
     */
    private void setStatus(PlaylistStatus value) {
        // Called on the worker thread; the volatile field lets onDestroy on the main thread see
        // SAVING while a write is under way.
        status = value;
        storeStatus(STATUS, value);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The file name is fixed, so any ContextWrapper of the app, such as an activity, reads the
        // status the service last wrote.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != preferences) {
            // Has a status been stored?
            if (preferences.contains(STATUS)) {
                // Return the stored status
                ret = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * These checks read the persisted status, not the service field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                    || (status == PlaylistStatus.EXPANDING)
                    );
    }

    /**
     * The value persists across instances, so a state written just before the service stopped,
     * such as SAVING, is still reported until the next setStatus.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                    || (status == PlaylistStatus.EXPANDING)
                    );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is static, so the playlist outlives each service instance, and a new instance
     * created for the next intent still sees it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that EXPAND and SAVE work on without going through a load.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Does nothing if either argument is null. The cached playlist is replaced before sending, so
     * receivers that call getCurrentPlaylist get the loaded one.
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        if ((null != filename)
            && (null != playlist)) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            // The playlist object is not put in the intent; only its id travels, and the object
            // itself stays in currentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Use the local broadcast manager to send the broadcast intent
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Reached when loadPlaylist returned null without any cancel, so EXTRA_STATUS carries the
     * STALE, NOT_FOUND or ERROR_LOADING set there.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        // Use the local broadcast manager to send the broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only after a successful write, once SAVED has been stored.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Use the local broadcast manager to send the broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache is replaced with the expanded playlist before receivers are notified.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Use the local broadcast manager to send the broadcast intent
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The current status name is always included. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Use the local broadcast manager to send the broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cache the local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if ((PlaylistStatus.SAVING != status)
            && (null != this.loader)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
        }
        if ((null != this.expander)
            && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        // super runs last, so the IntentService worker is shut down only after cancellation of the
        // loader and expander has been requested.
        super.onDestroy();
    }

    /**
     * Cancel is handled here on the main thread, not queued for onHandleIntent, so it can reach
     * the operation currently running on the worker thread. The flag is volatile because the
     * worker thread reads it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if ((null != intent)
            && ACTION_CANCEL.equals(intent.getAction())
            ) {
            this.cancelled = true;
            if (null != this.loader) this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            if (null != this.expander) this.expander.cancel();
            // Stopping the service runs onDestroy, which cancels the loader and expander again if
            // they are still active.
            this.stopSelf();
        }
        // The cancel intent still goes to super and is queued, so it later reaches onHandleIntent,
        // whose ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so it changes neither the status nor the cache.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load and cache the playlist
                setStatus(PlaylistStatus.LOADING);
                // LOADING is already stored before the filename is checked, so a bad request still
                // moves through LOADING to ERROR_LOADING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The stored playlist is considered stale if older than this
                // many milliseconds which defaults to 24 hours
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes precedence even when a playlist was read.
                    if (this.cancelled || (null != loader && this.loader.isCancelled())
                            || (null != this.expander && this.expander.isCancelled()))
                    {
                        // This overwrites whatever loadPlaylist set, including FRESH after the
                        // playlist was already handed to AudioService.cachePlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // EXTRA_STATUS is what loadPlaylist left, e.g. STALE for a file 90,000,000
                        // ms old under the 86,400,000 ms default.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Report error that the filename is not set
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the error broadcast, while an empty one is
                    // sent as it is.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the cached playlist with the tracks from the resource arrays
                setStatus(PlaylistStatus.EXPANDING);
                // Stays null unless building finishes; null with no cancel leads to
                // ERROR_EXPANDING below.
                Playlist playlist = null;
                // This local shadows the static field, so the whole expansion works on the
                // playlist cached at this moment.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    // The id is taken up front so every error broadcast below can carry it, even
                    // when building fails.
                    String playlistId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // does not, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building starts reports an error with the
                    // current playlist id.
                    if (this.cancelled) {
                        // Returning here skips the builder entirely, so no playlist is built,
                        // cached or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder is put in the field before addTracks runs, so a cancel
                            // from onStartCommand can reach it in the middle of a build.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (null != this.expander) {
                                // All four arrays are fetched before any metadata is copied into
                                // the builder, in the order files, titles, descriptions, track
                                // types that addTracks takes them.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // The builder gets the same id and name, and the metadata is
                                // copied so the expanded playlist keeps the cached flag, date,
                                // version and attributes.
                                Playlist.PlaylistBuilder expander = this.expander;
                                expander.cached = currentPlaylist.cached;
                                expander.date = currentPlaylist.date;
                                expander.version = currentPlaylist.version;
                                expander.attributes = currentPlaylist.attributes;
                                expander.detailActivityClassName = currentPlaylist.detailActivityClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // A cancel during building takes precedence over any built playlist.
                    if ((null != this.expander) && (this.expander.isCancelled())) {
                        // Checked after building, so a cancel that arrived while addTracks ran
                        // discards the result, and nothing is cached or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        // The status is set before the broadcast so receivers reading it see
                        // EXPANDED. Saving happens afterwards and moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first, and
                        // broadcastPlaylistExpanded then replaces currentPlaylist before notifying
                        // receivers.
                        AudioService.updateCachedPlaylist(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // When saving fails, e.g. with a null filename, its error broadcast
                        // follows the EXPANDED one, so receivers see both.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        // Report error that the playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Report error that there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Nothing is cached, so neither a filename nor an id is sent, and EXPANDING is
                    // replaced by ERROR_EXPANDING.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the cached playlist, which may have been expanded
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null cached playlist or a missing
                // filename ends in ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever is cached at this moment is saved, whether it came from a load, an
                // expand or setCurrentPlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
