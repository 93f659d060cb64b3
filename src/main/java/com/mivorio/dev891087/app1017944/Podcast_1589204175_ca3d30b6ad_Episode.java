/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart binds the audio service and the audio cache service
 * and registers three local broadcast receivers, and onStop requests a cache save, then unbinds
 * and unregisters them and drops cached view references. Service connections, broadcasts and user
 * taps all lead into a few view helpers that read the shared fields playlist, trackIndex,
 * audioService and audioCache. Play, pause and stop requests go to the audio service as started
 * intents, while seeks and cache progress go straight to the bound objects when they are set.
 * Whether the service is on this episode is decided by comparing its playlist with this one and
 * its lastTrackIndex with trackIndex.
 */
package com.mivorio.dev891087.app1017944;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Extends MivorioActivity and overrides its hooks for the toolbar swatch, layout, ads and
 * navigation. Most view fields are looked up lazily by id and cached, so every use checks them for
 * null first.
 */
public class Podcast_1589204175_ca3d30b6ad_Episode extends MivorioActivity {
    /**
     * -1 means the id has not been looked up yet; onCreate fills it from ActivityCatalog using the
     * podcast label, and loadTrack reads it again when building the analytics label.
     */
    int analyticsId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 before any track is loaded. loadTrack
     * only sets it to an index that has an item, onSaveInstanceState stores it under the key
     * Track, and every ownership check compares it with the service's lastTrackIndex.
     */
    private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: when false the share item is removed from the menu, and
     * when true it is pinned to the toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    /**
     * Cached seek bar; getSeekBar and resetSeekBar fill it on demand, updateSeekBar always looks
     * it up again, and onStop clears it so seekUpdater stops rescheduling.
     */
    private SeekBar seekBar;
    /**
     * Container around the play and pause icons; updatePlayPauseButtons swaps its click listener
     * so a tap anywhere on it plays or pauses.
     */
    private View buttonsView;

    private TextView totalTimeText;
    private TextView currentTimeText;

    /**
     * Cached status view, used for cache states, buffering and error messages; onStop clears it so
     * the next lookup after a restart finds the current view.
     */
    private TextView statusText;

    /**
     * Episode list shared with the playlist manager; after onServiceConnected it may be the very
     * instance the audio service holds, so changes to its current index are seen on both sides.
     */
    private Playlist playlist;

    /**
     * Static flag that gates downloads: when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();

    /**
     * Visibility the blink runnable applies next; it is flipped after every toggle.
     */
    private boolean blinkVisible;

    /**
     * Bound to the thread that creates the activity; it posts the delayed status refresh after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Tint kept until applyColorTint replaces it with the theme's primary text color or a swatch
     * color.
     */
    private int tintColor = -536870913;

    // Toggles the current time text on and off
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
        public final void run() {
            // The view is found lazily by setCurrentTime, so before the first time update there is
            // nothing to toggle.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each apply makes successive runs alternate between VISIBLE and
                // INVISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last background color that came from the toolbar swatch; it is painted onto the controls and
     * header layouts so they match the toolbar.
     */
    private int toolbarColor;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * created, so every update method checks them before use.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Cached play and pause icons; exactly one of them is visible at a time, chosen by
     * updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shown only while a PROGRESS broadcast reports fewer kilobytes than the total; it is hidden
     * on cancel, error and completion, and when a loaded track is not downloading.
     */
    private ProgressBar downloadProgress;

    /**
     * Kept as fields so updatePlayPauseButtons can put the same two instances back onto
     * buttonsView instead of creating new listeners on every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Receives the palette colors for the toolbar, where -1 in either argument means no color. A
     * background of -1 leaves both layouts untouched, and a primary of -1 makes applyColorTint
     * fall back to the toolbar theme's primary text color.
     */
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTint(primaryColor);
    }

    /**
     * Resolves the tint, then paints it on both icons with SRC_IN, so only the icon shapes take
     * the color, and on the five text views. When color is -1 and the toolbar_theme attribute
     * resolves to 0, tintColor keeps its previous value and that value is painted.
     */
    private void applyColorTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * Play mode used by the play button, reloaded from PodcastPreferences on every onStart. STREAM
     * lets startPlayback stream an uncached remote item, while any other mode starts a download
     * with autoplay instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound audio service, or null while unbound; onServiceDisconnected and onStop reset it, and
     * every caller checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * arrives. onStart skips binding if either is set and onStop unbinds if either is set, so a
     * bind still pending at stop is also released.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * On connect this decides whether this screen hands its playlist to the service or takes the
     * service's playlist, then brings the seek bar, menu and blink state in line.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service that may already be empty; in that case
            // the connection is ignored and serviceBound stays false.
            ServiceBinder sbinder = (ServiceBinder) binder;
            audioService = (AudioService) sbinder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            // With a playlist of its own, this screen hands it to an idle service; without one, it
            // adopts the service's playlist when that playlist belongs to this screen.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is simply replaced, with no check of its
                // playback state.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // Associate the current playlist with the audio
                    // service...
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this screen writes in every PLAY intent and into
                    // the service; the receiver and the branch below react only to services
                    // carrying it.
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // This is the same playlist, so refresh our copy
                    playlist = currentPlaylist;
                } else {
                    // A different playlist is replaced only when its state is none of Preparing,
                    // Playing or Paused, so playback started from another screen is not taken
                    // over.
                    AudioService.PlaybackState state = currentPlaylist.state;
                    if (!((state == AudioService.PlaybackState.Preparing) || (state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Paused))) {
                        // Associate the current playlist with the audio
                        // service...
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The go-to-current-track and download items depend on the service and playlist
                // now set, so the menu is rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on this very track, the time text blinks to show
                    // the paused position.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        AudioItem currentTrack = playlist.getCurrentItem();
                        // Only the index was compared so far; the service's item must also equal
                        // this playlist's current item before the paused time starts blinking.
                        if ((currentTrack != null) && currentTrack.isSameAs(currentItem)) {
                            // Show the paused state for this track
                            startBlinking();
                        }
                    }
                }
            } else {
                // No playlist yet, for example when the activity was restored without one: the
                // service's playlist is adopted only if it is non-empty, of type 2 and names this
                // class.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        // If our class name matches the current playlist class name, then update
                        if (className.equals(currentPlaylist.detailActivityClassName) || (className.contains(currentPlaylist.ownerName))) {
                            playlist = currentPlaylist;
                            // Shows whichever track the service's playlist is currently on.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the service connection is lost, not on unbindService; serviceBinding is left
        // set, so onStart will not bind again until onStop clears both flags.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Same pair of flags as for the audio service, with the same meaning for onStart and onStop.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    private AudioCacheService audioCache;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the audio connection, audioCacheBound is set even when the reference is
            // empty, so onStart then treats the cache as bound and skips binding.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            audioCacheBound = true;
            if (audioCache != null) {
                // Selects the shared cache file and preloads this podcast's own one; a LOADED
                // broadcast for either file name refreshes the download items later.
                audioCache.setCurrentCache("audio_cache.dat");
                audioCache.preloadCache("Podcast_1589204175_ca3d30b6ad_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // The saved position is shown only when the service is not on this track,
                        // so a live position already on the bar is not replaced by an older saved
                        // one.
                        boolean isPlayingCurrentTrack = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.lastTrackIndex == trackIndex);
                        if (!isPlayingCurrentTrack) {
                            // Restore the saved playback position
                            restoreProgress(item.uri);
                        }
                    }

                    // Download items depend on the cache being bound, so they are recomputed as
                    // soon as it arrives.
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so at most one registration of each exists.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Obtained in onCreate; onStart registers and onStop unregisters through it, which relies on
     * onCreate always running first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Posted on the seek bar once a second while the service plays. It stops rescheduling as soon
     * as the service stops playing or onStop clears the seekBar field.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || (audioService.isPaused())) {
                        // The chain keeps running while the service plays another track, but only
                        // moves the bar when the service is on this one.
                        boolean isPlayingCurrentTrack = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) && (audioService.lastTrackIndex == trackIndex);
                        if (isPlayingCurrentTrack) {
                            int pos = audioService.getCurrentPosition();
                            // A position of 0 or less is shown as 0:00 with the bar at the start.
                            if (pos > 0) {
                                // Update the current position
                                seekBar.setProgress(pos);
                                setCurrentTime(TextFormatter.formatTime(pos));
                            } else {
                                // We aren't playing anything
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            // Reposting on the seek bar runs the next update on the UI thread one
                            // second later.
                            seekBar.postDelayed(seekUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Finds the view once and caches it; callers then read the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /* Class Definitions */

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback in the play mode loaded from preferences in onStart.
         */
        public final void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            // pausePlayback itself checks that the service is on this track, so a tap during
            // playback elsewhere does nothing.
            pausePlayback();
        }
    }

    /**
     * Handles the downloader's PROGRESS, CANCELLED and ERROR broadcasts, each acted on only when
     * FROM_URI equals this episode's url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                // Broadcasts without a source url are ignored before comparing with the current
                // item.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        long currentSize = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TOTAL_BYTES", 0);
                        // A missing or zero TOTAL_BYTES means the size is unknown, so only the
                        // amount downloaded so far is shown and the progress bar is left as it is.
                        if (size > 0) {
                            // We know the full size
                            setStatusText(TextFormatter.formatDownloadProgress(context, currentSize, size, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Update the progress...
                            int progress = TextFormatter.toKilobytes(currentSize);
                            int max = TextFormatter.toKilobytes(size);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches max, for example 4000
                                // of 4000 kilobytes, ahead of the DOWNLOADED broadcast.
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // We just know how much we've downloaded
                            setStatusText(TextFormatter.formatDownloadedBytes(context, currentSize, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Cancel and download visibility depend on the new cache state, so the
                        // menu is checked after every progress step.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        updateStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        // If there was an error either display that or, show the ERROR cache state
                        String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is shown with the error_message
                        // format; otherwise the generic ERROR label is used.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service: state changes update buttons, seek bar, blink and status;
     * position changes move the bar and store the position; track changes load the new track;
     * errors show the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                // This local shadows the playerType field; it holds the type sent with the
                // broadcast, defaulting to 0 when missing.
                int playerType = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.CURRENT_ITEM");
                // This episode counts as playing only if the service runs type 2, this playlist's
                // current index is trackIndex and the broadcast's item equals that current item.
                boolean isPlayingCurrentTrack = ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem())));
                if (isPlayingCurrentTrack) {
                    // This is the current track
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // Update the state of the play/pause buttons
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // Same mapping as refreshPlaybackState: Playing and Stopped prefer the stored
                    // cache status, falling back to PLAYING or STOPPED when it is NONE, and Paused
                    // always shows PAUSED.
                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isRemote()) {
                                if ((audioCache == null) || (!audioCache.isCached(audioItem.uri))) {
                                    // Display that we are buffering...
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    } else {
                        // Any other state leaves the status text unchanged.
                        return;
                    }
                    updateStatusState(cacheState);

                    // Only a move to Playing refreshes the go-to-current-track item.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGoToCurrentTrackItem();
                    }
                } else {
                    // Another track or playlist is active, so this episode is shown as stopped,
                    // at its saved position.
                    resetSeekBar();
                    // restoreProgress moves the bar only when a saved position above 0 exists,
                    // otherwise the reset to 0 stands.
                    restoreProgress(getCurrentItemUrl());

                    // Update the state of the play/pause buttons
                    updatePlayPauseButtons(false);

                    stopBlinking();
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action)) {
                // FILE carries the url of the item whose position changed; other items are
                // ignored.
                String changedFile = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                // Make sure it's for our item...
                if (isCurrentFile(changedFile)) {
                    // Update the seek bar...
                    int pos = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);

                    // Update the progress bar
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TextFormatter.formatTime(pos));
                    }

                    // Update the seek position
                    if (audioCache != null) {
                        // Each reported position is also stored in the cache so it survives
                        // leaving this screen.
                        audioCache.setProgress(changedFile, pos);
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changes are not shown on this screen
            } else if ("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_INDEX defaults to -1, and loadTrack does nothing when the playlist has no
                // item at the given index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action)) {
                // Check whether it's the active service...
                if (audioService != null) {
                    // Shown whenever the service is bound, without checking which track failed.
                    updateStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows the audio cache service; apart from LOADED, every branch acts only when the
     * broadcast's url is this episode's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action)) {
                // Update our menu items once one of our cache files is loaded
                String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen selects and preloads refresh the menu
                    // when loaded.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589204175_ca3d30b6ad_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusState(CacheItem.CacheState.DOWNLOADED);

                        if ((audioCache != null) && (playlist != null)) {
                            // -1 marks that no position is available because the service is
                            // unbound or on another track. In that case only the status is stored;
                            // otherwise the current position is stored with it.
                            int pos = -1;
                            if (isPlayingCurrentTrack()) {
                                pos = audioService.getCurrentPosition();
                            }
                            if (pos != -1) {
                                // Storing the position together with the status keeps the resume
                                // point of a track that finished downloading while it played.
                                audioCache.setProgressWithStatus(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        // A deleted message is shown for 4500 ms, then replaced by the status
                        // worked out from the service and cache at that later time.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        // Service state wins over the stored cache status: playing
                                        // or paused replace whatever the cache reports for this
                                        // url.
                                        if (audioService.isPlaying()) {
                                            updateStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusState(CacheItem.CacheState.PAUSED);
                                        } else {
                                            // Get the current cache state
                                            if (audioCache != null) {
                                                updateStatusState(audioCache.getStatus(getCurrentItemUrl()));
                                            }
                                        }
                                    } else if (audioCache != null) {
                                        updateStatusState(audioCache.getStatus(getCurrentItemUrl()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, alongside the temporary status text.
                        Toast.makeText(Podcast_1589204175_ca3d30b6ad_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        updateStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUrl())) {
                        // If there was an error either display that or, show the ERROR cache state
                        String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Make sure this is for our filename
                String changedFile = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                // FILE must be non-empty and equal this episode's url; STATUS must name a
                // CacheState constant or valueOf throws.
                if ((changedFile != null) && (changedFile.length() > 0)) {
                    if (changedFile.equals(getCurrentItemUrl())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            updateStatusState(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the text; any other state, including NONE and ERROR, shows its own
     * label from getLabel.
     */
    private void updateStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)) {
                // Clear any status text we might have had for errors...
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * True when this playlist's own current index is this episode, whatever the service is doing.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Stricter than isCurrentTrack: it needs a bound service holding the same playlist with this
     * episode as its last track, though that track may be paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.lastTrackIndex == trackIndex));

    }

    /**
     * False for null or empty urls; true only when the url equals this episode's url.
     */
    private boolean isCurrentFile(String changedFile) {
        if (changedFile != null) {
            if (changedFile.length() > 0) {
                if (changedFile.equals(getCurrentItemUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starting the service keeps it alive independently of the binding. When not yet bound it
     * binds now and onServiceConnected updates the seek bar; when already bound the seek bar is
     * updated at once.
     */
    private void startAudioService(Intent intent) {
        // Start the service...
        startService(intent);

        // Connect to the service so we can get it's current status
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    /**
     * Adds to group 0 with the action as the item id, skipping ids already in the menu so repeated
     * calls never duplicate an entry.
     */
    private static void addMenuItem(ContextMenu menu, int action, int textId) {
        // Verify it isn't already here...
        if (menu.findItem(action) == null) {
            menu.add(0, action, Menu.NONE, textId);
        }
    }

    /**
     * False while the cache is unbound; otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String url) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(url);

            if ((state != CacheItem.CacheState.QUEUED) &&
                    (state != CacheItem.CacheState.DOWNLOADING) &&
                    (state != CacheItem.CacheState.DOWNLOADED) &&
                    (state != CacheItem.CacheState.PLAYING)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for DOWNLOADING; a queued download returns false here.
     */
    private boolean isDownloading(String url) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(url);
            return state == CacheItem.CacheState.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * Decides whether cancel is offered, so a queued download can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCache != null) {
            CacheItem.CacheState state = audioCache.getStatus(url);
            return (state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING);
        } else {
            return false;
        }
    }

    /**
     * Looks the bar up on first use, like the other lazy view helpers.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the items whose visibility differs, and invalidates the menu once if anything
     * changed; the invalidate then runs onPrepareOptionsMenu, which recomputes all items.
     */
    private void updateDownloadMenuItems() {
        boolean hasChanged = false;

        if ((audioCache != null) && (playlist != null)) {
            String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);

            // Download and cancel count only remote episodes that are not yet cached.
            boolean canDownloadNow = (item != null) && (item.isRemote()) && (!audioCache.isCached(url));

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();

                // Download shows for an uncached remote item in a state that allows a new
                // download, for example NONE or CANCELLED.
                boolean newVisible = (canDownloadNow && isDownloadable(url));
                if (wasVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    hasChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();

                // Cancel shows for an uncached remote item that is queued or downloading, so
                // download and cancel are never visible together.
                boolean newVisible = (canDownloadNow && isQueuedOrDownloading(url));
                if (wasVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    hasChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();

                // Delete depends only on the file being cached, so it also shows for items that
                // are not remote.
                boolean newVisible = audioCache.isCached(getCurrentItemUrl());
                if (wasVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    hasChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    hasChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    hasChanged = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    hasChanged = true;
                }
            }
        }

        if (hasChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    protected String getActivityTitleForAnalytics() {
        // Title string used for analytics; loadTrack and the listeners call it while building
        // analytics labels.
        return getString(R.string.Podcast_1589204175_ca3d30b6ad_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
            return "Podcast Episode";
    }

    /**
     * The bar position is the resume point sent as SEEK_TO; 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Local or asset items play directly, cached remote items play from the cache, uncached remote
     * items stream in STREAM mode and otherwise start a download with autoplay. Live streams,
     * items that are none of these kinds and invalid indices do nothing.
     */
    private void startPlayback(PlayerType playerType) {
        // Start playing...
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // Handing the playlist to the service first makes the TRACK_INDEX in the intent
                // refer to this list.
                if (audioService != null) {
                    // Associate the current playlist with the audio service...
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isAsset() || item.isLocalFile()) {
                        // This is the case of internal/external audio that we want to play
                        Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                        // The bar position is sent as SEEK_TO and also saved as this url's
                        // progress.
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekTo);
                        if (audioCache != null) {
                            audioCache.setProgress(item.uri, seekTo);
                        }

                        // Update the status
                        updateStatusState(CacheItem.CacheState.PLAYING);

                        // Start the service...
                        startAudioService(intent);
                    } else if (!item.isLiveStream() && item.isRemote()) {
                        // Check the cache to see if we need to download or play or just stream
                        if (audioCache != null) {
                            // A cached copy plays from the cache even in download mode, so no
                            // second download is started.
                            if (audioCache.isCached(item.uri)) {
                                // It's downloaded so, play locally...
                                Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);

                                // STREAMING is kept when the service is still streaming this same
                                // file although a cached copy now exists.
                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isStreaming())) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }

                                updateStatusState(status);

                                // Start the service...
                                startAudioService(intent);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekTo);
                                audioCache.setProgress(item.uri, seekTo);

                                CacheItem.CacheState status;
                                if (audioService != null) {
                                    // A service already active on this file shows PLAYING;
                                    // otherwise, and while unbound, the label is STREAMING until
                                    // the service reports back.
                                    if (isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isActive())) {
                                        status = CacheItem.CacheState.PLAYING;
                                    } else {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                } else {
                                    status = CacheItem.CacheState.STREAMING;
                                }

                                updateStatusState(status);

                                // Start the service...
                                startAudioService(intent);
                            } else if (isDownloadable(item.uri)) {
                                // Check if we have storage available
                                String fromUri = item.uri;
                                if ((fromUri != null) && (fromUri.length() > 0)) {
                                    if (NetworkChecker.isStorageAvailable()) {
                                        // Make sure we store the progress in our cache
                                        audioCache.setProgress(item.uri, getSeekProgress());
                                        // startDownload returns false when the download could not
                                        // be started.
                                        PendingIntent autoplayIntent = Podcast_1589204175_ca3d30b6ad.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
                                        if(!audioCache.startDownload(fromUri, false, true, autoplayIntent)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Inform the user we encountered a problem...
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist on this track. The cache status is set to
     * PAUSED first, then the pause goes to the service as a PAUSE intent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            if ((playlist.isSameAs(audioService.getPlaylist())) && (audioService.lastTrackIndex == trackIndex)) {
                // Update the cache status
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
                }

                // Request the audio service pause the playback
                Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // trackIndex is read back from the bundle in onCreate, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons area at the matching
     * listener, so a tap anywhere on it switches state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Hook up the click listener
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looser than isPlayingCurrentTrack: true when the service holds this playlist on any track,
     * which is what stop and rewind check.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void stopBlinking() {
        if (blinkRunnable != null) {
            // Stopping the runnable ends the toggling; the time view is then forced back on below.
            blinkRunnable.stop();
        }
        // The blink may have left the time hidden, so it is shown again.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Needs currentTimeText already found by setCurrentTime; before the first time update
        // nothing blinks.
        if ((blinkRunnable != null) && (currentTimeText != null)) {
            blinkRunnable.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an empty string instead of null when nothing is loaded, so callers can call equals
     * and length on the result.
     */
    private String getCurrentItemUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Bar and text go back to 0:00 together, so the two never disagree after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Brings the buttons, seek bar and status in line with the service state without waiting for a
     * broadcast. It does nothing while unbound or while the service is on another track, and uses
     * the same per-state handling as STATE_CHANGED.
     */
    private void refreshPlaybackState() {
        if (isPlayingCurrentTrack()) {
            // Force update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());

            // The state is read from the service directly instead of from a broadcast.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                // Set the seek bar to the current progress
                updateSeekBar();

                stopBlinking();
                cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if ((audioCache == null) || (!audioCache.isCached(audioItem.uri))) {
                            // Display that we are buffering...
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }

            updateStatusState(cacheState);
        }
    }

    /**
     * NONE, which is also the result while the cache is unbound, counts as no information: a
     * stream with no cache entry shows the default PLAYING, while a downloaded file keeps
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = (audioCache != null) ? audioCache.getStatus(url) : CacheItem.CacheState.NONE;

        // If we have an "invalid" state, return the default...
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }

        return state;
    }

    /**
     * Visible when the service holds this playlist and the playlist's current index is not this
     * episode, for example trackIndex 3 while the playlist is on 5.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisible = goToCurrentTrackItem.isVisible();
            boolean newVisibility = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
            if (currentVisible != newVisibility) {
                goToCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Saved positions of 0 or less leave the bar as it is, so callers that need 0 reset it first.
     */
    private void restoreProgress(String fromUri) {
        // Restore the saved playback position
        if (audioCache != null) {
            int progress = audioCache.getProgress(fromUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TextFormatter.formatTime(progress));
                }
            }
        }
    }

    private void refreshCacheStatus(String url) {
        if (audioCache != null) {
            // Shows the stored status for the url; nothing happens while the cache is unbound.
            updateStatusState(audioCache.getStatus(url));
        }
    }

    /**
     * Free text such as buffering or error messages goes here, bypassing the state labels.
     */
    private void setStatusText(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * NONE while the cache is unbound, the same fallback resolveCacheState uses.
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (audioCache != null) {
            return audioCache.getStatus(url);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }
    /**
     * Runs on every return to the foreground: reloads the track, reads the play mode, binds both
     * services and registers the receivers. Binding is asynchronous and audioService is null after
     * onStop, so the final updateSeekBar does nothing then and onServiceConnected repeats it.
     */
    public void onStart() {
        super.onStart();

        // Check for the playlist again...
        if (playlist == null) {
            // The manager's current playlist is used when none is held yet.
            playlist = Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // This is the case of starting the activity with an existing audio service...
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Update the player type
        playerType = PodcastPreferences.getPlayMode(this);

        if ((!serviceBound) && (!serviceBinding)) {
            // Initiate a check for an existing audio service, to ensure we have the latest state...
            serviceBinding = true;
            // Connect to the audio service
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The service is only bound here, so it is created if needed while the START action is
            // not delivered to it as a start command.
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if ((!audioCacheBound) && (!audioCacheBinding)) {
            audioCacheBinding = true;
            // Bring up the audio cache service, if necessary
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            // BIND_IMPORTANT raises the bound cache service's priority to match this visible
            // activity.
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            if (audioCacheBound && audioCache != null) {
                // We're already bound, but we need to preload our filenames
                audioCache.setCurrentCache("audio_cache.dat");
                audioCache.preloadCache("Podcast_1589204175_ca3d30b6ad_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");
            // Intents sent with the default category still match this filter; intents with no
            // category match in any case.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Both the LOADED and DOWNLOADING actions are part of this filter, so the receiver can
        // refresh the download items.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Update the seek bar for the current playback state
        updateSeekBar();
    }

    /**
     * Also the view that the blink runs on; it is looked up here on first use.
     */
    private void setCurrentTime(String timePosition) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timePosition);
        }
    }

    /**
     * Written by loadTrack from the item's duration and by updateSeekBar from the service's
     * duration.
     */
    private void setTotalTime(String timePosition) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timePosition);
        }
    }

    /**
     * Always finds the seek bar again and does nothing until the service is bound. While the
     * service is active on this track it shows the live position and duration and starts
     * seekUpdater if playing; otherwise it shows the saved cache position.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                // Check if this is our playlist...
                boolean isPlayingCurrentTrack = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) && (audioService.lastTrackIndex == trackIndex);
                if (audioService.isActive() && isPlayingCurrentTrack) {
                    // loadTrack set the max from item.duration times 1000; here it is replaced by
                    // the service's reported duration.
                    seekBar.setMax(audioService.getDuration());

                    int pos = audioService.getCurrentPosition();
                    String currentTime;
                    if (pos > 0) {
                        // Update the current position
                        seekBar.setProgress(pos);
                        currentTime = TextFormatter.formatTime(pos);
                    } else {
                        // We aren't playing anything
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration > 0) {
                        totalTime = TextFormatter.formatTime(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    // Only playing starts the once-a-second updater; a paused track keeps its
                    // position fixed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // Service idle or on another track: the saved position of this item is shown
                    // instead, or 0 when nothing is stored.
                    AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                    if ((audioCache != null) && (item != null)) {
                        int progress = audioCache.getProgress(item.uri);

                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TextFormatter.formatTime(progress));
                        } else {
                            // We aren't playing anything
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // We aren't playing anything
                        seekBar.setProgress(0);
                    }
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (audioService != null) {
                            // Only user drags act here; the updaters' own setProgress calls also
                            // fire this callback and are ignored.
                            if (fromUser) {
                                boolean isPlayingCurrentTrack = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) && (audioService.lastTrackIndex == trackIndex);
                                // The service seeks only when it is on this track; otherwise the
                                // drag just moves the saved resume point.
                                if (isPlayingCurrentTrack) {
                                    audioService.seekTo(progress);
                                }

                                // Notify the user of their current place
                                setCurrentTime(TextFormatter.formatTime(progress));

                                // Update the progress in the cache...as the user drags the seek bar
                                if (audioCache != null) {
                                    audioCache.setProgress(getCurrentItemUrl(), progress);
                                }
                            }
                        }
                    }
                });

                // The buttons show pause only when the service plays this very track.
                boolean playing = audioService.isPlaying() && isPlayingCurrentTrack;
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Does nothing when the playlist is null or has no item at the index. Otherwise it makes the
     * index current and refreshes every view, the status, progress, menu items and play state for
     * it.
     */
    private void loadTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                // Remember this track as the current track...
                trackIndex = track;

                String titleText = item.title;
                String descriptionText = item.description;
                String dateText = "";
                if (item.date != null) {
                    if (item.date.length() > 0) {
                        // A parsed date is shown relative to now with minute resolution and
                        // abbreviated months; an unparseable date is shown as the raw text.
                        Date date = DateParser.parse(item.date);
                        Date now = new Date();
                        if (date != null) {
                            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                        } else {
                            dateText = item.date;
                        }
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(titleText);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // Shown 1-based, so trackIndex 0 in a 12-item playlist fills x_of_y with 1 and
                    // 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description string.
                    descriptionText = (descriptionText != null) ? descriptionText : getString(R.string.no_description);

                    descriptionView.setText(descriptionText);
                }

                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String authorText = "";
                if (authorText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(authorText);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Refresh the cache status
                refreshCacheStatus(item.uri);

                // The progress bar stays only for a download in progress; the next PROGRESS
                // broadcast shows it again.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // Hide the download progress bar
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);

                // A duration of 0 or less leaves the total time and the bar max unchanged; 1800
                // gives a max of 1800000.
                if (item.duration > 0) {
                    setTotalTime(TextFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // See if we need to add the currently playing track
                updateGoToCurrentTrackItem();

                // Update the download menu items status (visible, etc...)
                updateDownloadMenuItems();

                // Refresh the play/pause buttons and status for this file...
                refreshPlaybackState();

                // Build the analytics label for this track
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityCatalog.getName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Builds the controls from a stub, wires the buttons and context menu, finds the analytics id
     * and loads the first track. The broadcast manager obtained first is needed by onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the proper layout
        setToolbarTitle(R.string.Podcast_1589204175_ca3d30b6ad_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the episode_controls layout before the buttons inside it are
            // looked up below.
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id it has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the play button...
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Look up the analytics id for this podcast
        String label = "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad";
        if (analyticsId == -1) {
            analyticsId = ActivityCatalog.getId(this, label);
        }

        // Restore the state from the incoming bundle
        if (savedInstanceState != null) {
            // Saved under Track by onSaveInstanceState; getInt gives 0 if the key is absent.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                // Load the current track...
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    // TRACK_INDEX defaults to -1, which loadTrack ignores when the playlist has no
                    // item there.
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    // Resurrect the playlist...
                    playlist = Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist();

                    loadTrack(track);
                }
            }
        }

        // Load the banner ad
        View layout = findViewById(R.id.contentAdLayout);
        // The same container is loaded again in onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) layout);

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default color...
        applyColorTint(-1);
     }

    /**
     * Stores the new intent so later getIntent calls return it, takes the manager's current
     * playlist when one exists, and loads the requested track; a missing TRACK_INDEX keeps the
     * track shown.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so a recreated activity shows the same track.
        outState.putInt("Track", trackIndex);
    }

    public void onPause() {
        super.onPause();

    }

    /**
     * Tears down what onStart set up. Clearing statusText and seekBar forces fresh lookups after a
     * restart and stops seekUpdater from rescheduling.
     */
    public void onStop() {
        super.onStop();

        // Runs before audioCache is set to null below, so the current reference is passed.
        AudioCacheService.requestSave(this, audioCache);

        // unbindService throws for a connection that was never bound, so the flags are checked
        // first.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;

        seekBar = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected boolean isParentReachable() {
        // Passes this activity and the material label to the shared helper.
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Builds the long-press menu from the cache and playback state; only the header is set while
     * the cache is unbound or no playlist is held. Item ids 11 to 19 are handled in
     * onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            // Return if the menu isn't created...
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCache != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownloadNow = (item != null) && (item.isRemote()) && (!audioCache.isCached(getCurrentItemUrl()));
            // Uncached remote item: download, cancel, stream, pause and stop are offered as the
            // states allow.
            if (canDownloadNow) {
                if (downloadsEnabled && isDownloadable(getCurrentItemUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the item is already streaming, downloading or playing
                boolean canStream = false;
                if (audioCache != null) {
                    CacheItem.CacheState state = audioCache.getStatus(getCurrentItemUrl());
                    // Stream is offered unless the stored status is STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED, for example on NONE, QUEUED or CANCELLED.
                    canStream = (state != CacheItem.CacheState.STREAMING) &&
                            (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING) &&
                            (state != CacheItem.CacheState.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Cached, local or asset items: play is offered unless this track is already
                // playing, and pause and stop follow the service.
                if (audioService == null) {
                    // Start playing with the current playlist
                    if (!(isPlayingCurrentTrack() && (audioService.isPlaying()))) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Start playing with the current playlist
                    if (!(isPlayingCurrentTrack() && (audioService.isPlaying()))) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // If the progress is anything other than 0
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the file is cached, whatever kind of item it is.
            if (audioCache.isCached(getCurrentItemUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids 11, 14 and 15 break out of the switch to the lines after it; every other case returns at
     * once.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 15: {
                startPlayback(playerType);
                break;
            }
            case 14: {
                startPlayback(PlayerType.STREAM);
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestId = RequestCodes.next();
                        // The pending intent plays this track once the download finishes, with its
                        // own request code.
                        PendingIntent autoplayIntent = Podcast_1589204175_ca3d30b6ad.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestId);

                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentItemUrl(), false, true, autoplayIntent);
                        } else {
                            // Start up the downloader
                            Intent dlIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentItemUrl());
                            dlIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(dlIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (audioCache != null) {
                    // A plain download with autoplay off; the intent fallback sends the same flag.
                    audioCache.downloadFile(getCurrentItemUrl(), false);
                } else {
                    // Start up the downloader
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }
            case 13: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentItemUrl());
                }
                return true;
            }
            case 16: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop acts when the service holds this playlist on any track.
                if (isPlaylistActive()) {
                    // request the audio service stop the playback
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: {
                // Not sure if this is the current track or not...
                if (isPlaylistActive()) {
                    // seekTo(0) acts on whichever track the service plays in this playlist, and
                    // the reset is stored for the playlist's current item; the bar moves only when
                    // that item is this episode.
                    audioService.seekTo(0);

                    // Reset the stored progress of the current item
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        // Make sure we have the right track...
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentItemUrl());
                } else {
                    // Trigger a delete command on the audio cache service...
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentItemUrl());

                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The captured item references are what updateDownloadMenuItems and updateGoToCurrentTrackItem
     * change later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every visibility on each invalidate, so the menu matches the current state
     * whatever the earlier incremental updates did.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Current index 2 with trackIndex 4 on the service's playlist shows the item;
                // current index -1 or 4 hides it.
                boolean visible = sameAsPlaylist && (currentIndex != -1) && (currentIndex != trackIndex);
                this.goToCurrentTrackItem.setVisible(visible);
            } else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateDownloadMenuItems, this also needs downloadsEnabled before any download
        // item can show.
        if (downloadsEnabled && (audioCache != null) && (playlist != null)) {
            String url = getCurrentItemUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownloadNow = (item != null) && (item.isRemote()) && (!audioCache.isCached(url));

            if (downloadItem != null) {
                downloadItem.setVisible(canDownloadNow && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownloadNow && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentItemUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; download, cancel and delete mirror the context menu, with
     * intent fallbacks when the cache is unbound.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, which is reported with a toast
                    // instead of loading.
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (audioCache != null) {
                    audioCache.downloadFile(getCurrentItemUrl(), false);
                } else {
                    // Start up the downloader
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentItemUrl());
                }
                return true;

            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentItemUrl());
                } else {
                    // Trigger a delete command on the audio cache service...
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentItemUrl());

                    startService(intent);
                }
                return true;

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            return true;
            // Builds the title, then any available author, subtitle and date in parentheses, then
            // the item url; with no playlist the window title is shared instead.
            case R.id.share: {
                String message = "";

                String currentTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        currentTitle = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;

                        String dateText = audioItem.date;
                        boolean hasAuthor = (author != null && (author.length() > 0));
                        boolean hasSubtitle = (subtitle != null && (subtitle.length() > 0));
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        if (hasAuthor || hasSubtitle || hasDate) {
                            // Start building an extended title...
                            currentTitle += " (";
                            if (hasAuthor) {
                                currentTitle += author;

                                if (hasSubtitle) {
                                    currentTitle += ", " + subtitle;
                                }

                                if (hasDate) {
                                    Date pubDate = DateParser.parse(dateText);
                                    if (pubDate != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                currentTitle += subtitle;

                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(dateText);
                                if (pubDate != null) {
                                    currentTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            currentTitle += ")";
                        }

                        message += currentTitle + " ";

                        message += audioItem.uri;
                    }
                    currentTitle = message;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and offered to any app
                // that accepts plain text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));
                startActivity(shareIntent);
                return true;
            }
            // Same as context menu item 18: the service is rewound and the playlist's current
            // item's stored progress reset.
            case R.id.rewind:
                // Not sure if this is the current track or not...
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // Reset the stored progress of the current item
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }

                    }

                    if (getSeekBar() != null) {
                        // Make sure we have the right track...
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Same as context menu item 17: a STOP intent is sent when the service holds this
            // playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    // request the audio service stop the playback
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    protected void setContentView() {
        // The views this class looks up by id, such as the seek bar, status and text fields, come
        // from audio_episode_main.
        setContentView(R.layout.audio_episode_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the banner into the same container onCreate uses.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the banner ad
        View layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, (LinearLayout) layout);
    }

    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }
}
