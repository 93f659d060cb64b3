/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, reporting
 * every step as a PlaylistStatus kept both in a field and in shared preferences, and as local
 * broadcasts. A load reads a file through PlaylistStorage, checks its age, caches the result with
 * AudioService and makes it the static current playlist. An expand rebuilds the current playlist
 * with PlaylistBuilder from four string-array resources named in the intent, then may save it. A
 * save writes the current playlist to the named file. A cancel is handled on the main thread in
 * onStartCommand, which flags and cancels the storage or builder in use while onHandleIntent is
 * still running. Static helpers read the stored status so other components can ask about progress
 * from any Context.
 */
package com.mivorio.dev891087.app1017944;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1589190355_5a056f03d6_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. Load and expand replace it only on success,
     * and expand and save read it. Other code can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    

    private LocalBroadcastManager localBroadcast;

    /**
     * The storage and builder in use are kept in fields so onStartCommand and onDestroy, on the
     * main thread, can cancel them while the worker thread is using them. That is why these fields
     * are volatile.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Nothing in this class resets this flag. Once a cancel arrives, every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * An in-memory copy of the last status passed to setStatus. The broadcasts read it for their
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Podcast_1589190355_5a056f03d6_PlaylistManager() {
        super("Podcast_1589190355_5a056f03d6_PlaylistManager");
    }


    /**
     * The zero age makes loadPlaylistFile skip its staleness test. An intent without this extra
     * falls back to a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1589190355_5a056f03d6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always load playlist
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when storage reports it was
     * cancelled or failed. A failure sets ERROR_LOADING; after a cancel the status is left as set
     * by the caller. Example:
     * saved at 1000, now 5000, so the age is 4000 and the file is accepted under a one-day limit.
     * A negative age counts as stale unless maxAgeMillisecs <= 0.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        
        // A new storage is made for each load and published in the field so that a cancel can mark
        // it CANCELLED during open.
        playlistFile = new Playlist.PlaylistStorage();
        if ((playlistFile != null)){
            try {
                // The time is sampled before open, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAgeMillisecs = now - playlistFile.lastModified;
                    // With a one-day limit of 86,400,000 ms, a file saved two days ago has an age
                    // of 172,800,000 ms. That is over the limit, so it is reported STALE and not
                    // read.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))){
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is cached with AudioService here, but it becomes the
                        // current playlist only in onHandleIntent, after the cancel check.
                        AudioService.cachePlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Success sets SAVED and broadcasts the filename. A null playlist, a null or empty filename,
     * or an IOException from write all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if ((playlist != null) && (filename != null) && !"".equals(filename)){
           // SAVING must be set before the write starts. onDestroy checks for this status and
           // leaves the storage alone, so a write in progress is not marked cancelled.
           setStatus(PlaylistStatus.SAVING);
           
           // The storage is published in the field, so an ACTION_CANCEL can still set its state
           // during the write.
           playlistFile = new Playlist.PlaylistStorage(playlist);
           if (playlistFile == null) {
               return;
           }
    
           try {
               playlistFile.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
               // This return skips the shared error path below.
               return;
           } catch (IOException e) {
               e.printStackTrace();
           }
        }
   
        // A null filename here means the error broadcast carries no filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }
    
    /**
     * The status extra is read from the field, so callers must call setStatus before this. Null
     * arguments leave their extras out.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Both copies are updated. The field feeds broadcasts from this instance, and the preference
     * feeds the static getStatus used by other components.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        storeStatus(STATE_STATUS, status);
    }

    private void storeStatus(String prefName, PlaylistStatus status){
        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null){
                editor.putString(prefName, status.name());
                // Every caller of setStatus runs on the worker thread inside onHandleIntent, so
                // the blocking commit does not hold up the main thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Gives UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(STATE_STATUS))){
            status = PlaylistStatus.valueOf(settings.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));  
        }
        return status;
    }

    /**
     * This prefix, with its trailing dot, begins the action and broadcast names below and matches
     * PREF_FILE. The extra keys use a different prefix and do not start with it.
     */
    public static String getPrefix(){
        return "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they reflect the last value written by any
     * instance, not only the one running now.
     */
    static boolean isExpanding(ContextWrapper context){
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any intent reaches onHandleIntent, because every broadcast path uses
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A storage that is pending or running is marked cancelled unless a save is in progress,
        // so a write is not cut off.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())){
            playlistFile.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;

        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, in parallel with a running onHandleIntent. The worker sees
        // the cancel through the volatile flag and the cancelled storage or builder.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistFile != null){
                playlistFile.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null){
                playlistBuilder.cancel();
            }
            
            // stopSelf() without a start id stops the service even if other intents are still
            // queued. The cancel intent itself still goes to super and would reach the no-op
            // branch below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (DateUtils.DAY_IN_MILLIS). Zero or a
                // negative value disables the age test.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);  
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)){
                    playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel takes precedence over a successful read. The playlist is dropped and
                // currentPlaylist keeps its old value. The builder check also catches a builder
                // left cancelled by an earlier expand in this instance.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    if (playlist != null) {
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is sent. Receivers get the playlist itself through
                        // getCurrentPlaylist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                } else {
                    // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand works on the current playlist and replaces it with a copy whose tracks
                // come from resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist expandedPlaylist = null;
                // A local snapshot keeps the playlist fixed while it is expanded, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null){
                    final String playlistId = playlist.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] types = null;

                    // Missing extras give resource id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the boolean extra set to true and a filename
                    // that is not empty.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This cancel check happens before any resources are read, so nothing is
                    // built.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null){
                        Resources resources = getResources();
                        if (resources != null){
                        	// The builder keeps the source playlist's id and name, and the lines
                        	// below copy its other metadata. Tracks come from the arrays, passed
                        	// in the order files, titles, descriptions, types.
                        	playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        	if (playlistBuilder != null){
                        	    files = resources.getStringArray(filesResId);
                        	    titles = resources.getStringArray(titlesResId);
                        	    descriptions = resources.getStringArray(descriptionsResId);
                        	    types = resources.getStringArray(typesResId);
                        	    
                        	    playlistBuilder.author = playlist.author;
                        	    playlistBuilder.imageUrl = playlist.imageUrl;
                        	    playlistBuilder.description = playlist.description;
                        	    playlistBuilder.link = playlist.link;
                        	    playlistBuilder.detailActivityClassName = playlist.detailActivityClassName;
                        	    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                        	}
                        }
                    }
                    
                    // A cancel that arrives during the build is detected only after build returns.
                    // Any result is then discarded.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The AudioService cache is updated before the broadcast, and
                        // currentPlaylist is replaced just before it is sent.
                        AudioService.updateCachedPlaylist(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(broadcast);
                        }
                        
                        // The save runs after the expanded broadcast, and its SAVING and SAVED or
                        // ERROR_SAVING statuses replace EXPANDED.
                        if (saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
           } else if (ACTION_SAVE.equals(action)) {
               setStatus(PlaylistStatus.SAVING);
               
               // The current static playlist is saved, not one sent in the intent. If it is null,
               // savePlaylist reports ERROR_SAVING.
               Playlist playlist = currentPlaylist;
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               savePlaylist(playlist, filename);
           } else if (ACTION_CANCEL.equals(action)) {
               // cancelled in onStartCommand()
           }
       }
   }

    /**
     * The service and the static getStatus both use this preference file and key, which is how
     * status reaches other components.
     */
    private static final String PREF_FILE = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager";
    private static final String STATE_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by the intents this service receives and the broadcasts it sends.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
