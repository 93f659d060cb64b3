/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a stored playlist file,
 * EXPAND adds tracks from string-array resources to the current playlist, and SAVE writes the
 * current playlist to a file. Each status change goes both to a field and to private
 * SharedPreferences, where the static query methods read it. Results are announced through
 * LocalBroadcastManager. EXPAND and SAVE work on the playlist in the static currentPlaylist field,
 * so one must be loaded or set first. CANCEL is caught in onStartCommand on the main thread, so it
 * can interrupt a job that is already running.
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

public class Podcast_1589206177_1add2e0933_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; all result and error broadcasts go through it, and IntentService calls
	 * onCreate before any onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel an expansion in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Replaced by each load and save on the worker thread; the main thread marks it cancelled
	 * through its state field, hence volatile.
	 */
	private volatile Playlist.PlaylistStorage loader;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set by this instance, starting at UNKNOWN; error broadcasts copy its name and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status;

	public Podcast_1589206177_1add2e0933_PlaylistManager() {
		super("Podcast_1589206177_1add2e0933_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The maximum age of 0 turns off the staleness check, so a file of any age is read; an intent
	 * without this extra defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.LOAD", null, context, Podcast_1589206177_1add2e0933_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file, gives up on cancellation or failure, rejects files outside the age limit,
	 * and otherwise reads and caches the playlist; every null return except cancellation leaves
	 * its cause in status, and onHandleIntent detects cancellation itself.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loader = new Playlist.PlaylistStorage();
		if (this.loader == null) {
			return null;
		}
		try {
			// The clock is read before opening, so time spent opening the file does not count
			// toward its age.
			final long now = System.currentTimeMillis();
			this.loader.open(this, filename);
			if (this.loader.isCancelled()) {
				return null;
			}
			if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// A non-positive maximum age disables the staleness check.
			final long ageMillis = now - this.loader.lastModified;
			// Example with the one-day default of 86,400,000 ms: a file modified 25 hours ago has
			// an age of 90,000,000 and is STALE; a modification time in the future gives a
			// negative age and is STALE as well.
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			final Playlist playlist = this.loader.read(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.cachePlaylist(playlist);
			return playlist;
		}
		catch (FileNotFoundException ex) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Lets any component see what the service last recorded without binding to it; returns UNKNOWN
	 * when nothing is stored, and valueOf throws IllegalArgumentException if the stored text is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	/**
	 * Common prefix of the action and broadcast strings used in this class; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Podcast_1589206177_1add2e0933_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written through a new storage object, ending in SAVED
	 * with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING if write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// SAVING is stored before writing, so isSavingOrExpanding reports true during the write
		// and onDestroy leaves the loader running.
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistStorage(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.write(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		// Reached only after write threw, because success returns above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step: the field feeds broadcasts and onDestroy,
	 * and the preference feeds the static query methods.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the broadcast that follows
	 * it is sent.
	 */
	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for a stored LOADING or EXPANDING; every other state, including UNKNOWN when
	 * nothing was stored, gives false.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops work that is still pending or running when the service is destroyed, but leaves the
	 * loader alone while saving so a write in progress is not marked cancelled.
	 */
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is recorded before the filename is checked, so pollers see the request as
			// started at once.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME");
			// Without this extra, files older than one day (DAY_IN_MILLIS) are treated as stale.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails immediately with ERROR_LOADING and never reaches
			// the storage layer.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes priority over a result: even if a playlist was read, a cancel
			// from any of the three sources reports CANCELLED_LOADING and leaves currentPlaylist
			// unchanged.
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored as current before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist finds it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				// The status extra tells receivers why nothing was loaded, such as STALE,
				// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = getCurrentPlaylist();
			// Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
			// it fails with ERROR_EXPANDING.
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// The four resource ids default to 0, which is not a valid resource id, so
			// getStringArray below throws Resources.NotFoundException unless the caller supplies
			// all four.
			final int filesResId = intent.getIntExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME");
			int saveAfterExpanding = 0;
			// A null filename passes this test, so the save flag is still read, and savePlaylist
			// then rejects the null name with ERROR_SAVING; only an empty filename forces saving
			// off.
			if (!"".equals(filename)) {
				saveAfterExpanding = (intent.getBooleanExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
			}
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				expandedPlaylist = null;
				return;
			}
			else {
				if (currentPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (this.expander == null) {
							expandedPlaylist = null;
						}
						else {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
							// The builder starts from the current playlist's existing track lists
							// and detail activity; addTracks then adds the resource arrays, and
							// build produces the new playlist.
							this.expander.files = currentPlaylist.files;
							this.expander.descriptions = currentPlaylist.descriptions;
							this.expander.titles = currentPlaylist.titles;
							this.expander.trackTypes = currentPlaylist.trackTypes;
							this.expander.detailActivityClassName = currentPlaylist.detailActivityClassName;
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}
			}
			// Checked after building, so a CANCEL that arrives during addTracks or build throws
			// away the result.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.updateCachedPlaylist(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				// Saving happens after the PLAYLIST_EXPANDED broadcast, so the status moves from
				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding != 0) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Reached when resources were unavailable or the builder produced no playlist.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.SAVE".equals(action)) {
			// If there is no current playlist, savePlaylist fails at once with ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME"));
		}
		else {
			"com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so
	 * CANCEL can mark the running loader and expander cancelled right away. The intent is still
	 * passed to super and later reaches onHandleIntent, where CANCEL does nothing; stopSelf leads
	 * to onDestroy.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
