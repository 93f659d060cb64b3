/*
 * Shows one episode from a playlist with play and pause buttons, a seek bar, time and status text
 * and download, cancel and delete menu items, and drives playback and caching through two bound
 * services. onStart finds the playlist and loads the track at trackIndex, which comes from the
 * saved state or from the intent's TRACK_INDEX. It then binds the audio and cache services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. Most service broadcasts are matched against getCurrentFile, the uri
 * of the item at trackIndex, so events about other files leave the screen alone. User actions
 * reach the services as direct calls on the bound references or, when a reference is null, as
 * intents through startService. The fields playlist, trackIndex, audioService and
 * audioCacheService are the shared state most methods read; the references may be null before
 * binding and after onStop, and trackIndex is -1 until a track loads.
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
 * Ties this screen to one playlist entry: trackIndex selects the entry, and before changing
 * playback the methods compare it with what the audio service reports (an equal playlist via
 * isSameAs and a matching lastTrackIndex). The screen can therefore show an episode other than the
 * one the service is on.
 */
public class Podcast_1589206177_1add2e0933_Episode extends MivorioActivity
{
    /*
        Classes
    */

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Tapping pause, or tapping the buttons area while it holds this listener, goes
            // through pausePlayback, which does nothing unless the audio service is on this
            // screen's playlist and track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Uses playerType, which onStart reads from the podcast preferences, so a tap follows
            // the user's play mode; the context menu's stream entry passes PlayerType.STREAM
            // instead.
            playItem(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each branch first needs a non-empty uri
     * extra that isCurrentFile matches against the shown item, and only then updates the status
     * text and the download menu items for that item.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED names a cache file rather than an episode uri; only the two cache file names
            // this activity gives the cache service in cacheConnection and onStart cause the menu
            // items to be recomputed.
            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFile = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                if (cacheFile != null)
                {
                    if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast_1589206177_1add2e0933_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // DOWNLOADING only refreshes the menu, so the download and cancel items follow
                    // the file's new state; the byte counts in the status text come from the
                    // downloader's PROGRESS broadcast instead.
                    if (isCurrentFile(fromUri))
                    {
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file already found in the cache are handled alike: the
                // download bar is hidden, the menu refreshed, and DOWNLOADED is shown on screen
                // and stored in the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // Hide the progress bar
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusState(CacheItem.CacheState.DOWNLOADED);

                        // Save the current position together with the new status
                        if (fromUri != null && audioCacheService != null && playlist != null)
                        {
                            // -1 stands for "no position known". That happens when the audio
                            // service is not bound or is on another track, and then only the status
                            // is saved, so a stored position is not overwritten.
                            int progress = -1;
                            // The live position is read only when the service is on this playlist
                            // and track; isCurrentTrackPlaying also checks audioService for null,
                            // so getCurrentPosition is never called while unbound.
                            if (isCurrentTrackPlaying())
                            {
                                progress = audioService.getCurrentPosition();
                            }
                            if (progress != -1)
                            {
                                // Example: if the service is at 125000 ms when the download
                                // finishes, 125000 goes to the cache service together with
                                // DOWNLOADED.
                                audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action))
            {
                // DELETED shows a deleted message and a long toast, then after a delay puts back
                // whatever status matches the services at that moment.
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // Show the delete message
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Remove the message after a few seconds
                        if (handler != null)
                        {
                            // Runs on the main-thread handler 4500 ms later. Precedence: if the
                            // audio service is playing anything it shows PLAYING, if paused
                            // PAUSED, otherwise the cache status of the file shown at run time;
                            // with the audio service unbound only the cache status is used. If the
                            // service is bound but neither playing nor paused and the cache is
                            // unbound, or both are unbound, the deleted message stays and only the
                            // menu is refreshed.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            // getCurrentFile is evaluated when the runnable runs,
                                            // so if another track was loaded during the delay,
                                            // that track's status is shown.
                                            setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once and does not wait for the delayed status
                        // reset.
                        Toast.makeText(Podcast_1589206177_1add2e0933_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // A cancelled download only changes the status and the menu here; the
                        // download bar is hidden by the downloader's own CANCELLED broadcast.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // A non-empty ERROR_MESSAGE extra is shown through the error_message
                        // format string; without one the generic ERROR state label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the uri in the FILE extra, not in FROM_URI like the other
                // cache broadcasts.
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        String newStatus = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATUS");
                        if (newStatus != null)
                        {
                            // The STATUS extra must be the exact name of a CacheState constant;
                            // any other string makes valueOf throw IllegalArgumentException.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(newStatus);
                            setStatusState(state);
                            // Update the menu items
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /*
        AudioServiceReceiver
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles audio service broadcasts about playback state, position, track changes and
         * errors. State and position updates touch the screen only when they concern the shown
         * item.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                // A missing player type reads as 0, which is never 2, so such a broadcast always
                // takes the reset branch below.
                int type = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.CURRENT_ITEM");

                // If we got a state change request, check if it's the current item that's playing
                if (type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // stateName must name a PlaybackState constant; a null or unknown name makes
                    // valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Only Playing shows the pause button; Paused, Stopped and Preparing all show
                    // the play button.
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        updateProgressBar();
                        stopBlinking();
                        // resolveCacheState lets a known cache state win over the plain label: a
                        // file whose cache status is DOWNLOADED keeps showing DOWNLOADED while it
                        // plays, and PLAYING appears only when the cache reports NONE or is
                        // unbound.
                        setStatusState(resolveCacheState(
                                getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        // While paused, the current-time view blinks through blinkRunnable until a
                        // later state calls stopBlinking.
                        startBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped zeroes the bar and time text; STOPPED is used only when the
                        // cache has no state, and setStatusState shows STOPPED as empty text.
                        resetProgress();
                        stopBlinking();
                        setStatusState(resolveCacheState(
                                getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // Preparing shows the buffering message only for a remote item the cache
                        // does not hold, or whenever the cache service is unbound; a local or
                        // cached item keeps its current status text.
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isCached(playlistItem.uri)))
                            {
                                // The item hasn't been downloaded, so we must be streaming
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // The goto-current-track item is re-evaluated only on Playing.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Order matters: resetProgress zeroes the bar and time, then restoreProgress
                    // overwrites them with the stored position of the shown file if it is above 0.
                    // Example: a stored 90000 ms puts the bar at 90000 with the text from
                    // formatTime(90000); a stored 0 leaves 0:00. The buttons go back to play.
                    resetProgress();
                    restoreProgress(getCurrentFile());
                    updateControls(false);
                    stopBlinking();
                }
            }

            else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED is matched by its FILE extra; a null or empty value never
                // passes isCurrentFile.
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                if (isCurrentFile(file))
                {
                    // Positions are in milliseconds, the same unit as the bar's max; a missing
                    // extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);

                    // getSeekBar also fills the seekBar field that the next line uses directly.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatTime(position));
                    }

                    // Also, update the cache item's progress
                    if (audioCacheService != null)
                    {
                        // Keeping the stored position current lets restoreProgress and
                        // updateProgressBar show it once the service is no longer on this track.
                        audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action))
            {
                // A missing extra reads as -1; loadTrack changes nothing when playlist.getItem
                // returns null for the index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", -1);
                // No reload when the index is already the shown one, so the screen is not redrawn
                // for its own track.
                if (newTrackIndex != trackIndex)
                {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action))
            {
                // Errors are not filtered by file: any audio service error shows the ERROR status
                // while the service is bound.
                if (audioService != null)
                {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles the file downloader's PROGRESS, CANCELLED and ERROR broadcasts for the shown file,
     * updating the status text, the download progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Is the file the same as the current one?
                    if (isCurrentFile(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TOTAL_BYTES", 0);
                        // A total of 0 or less means the size is unknown, so only the downloaded
                        // amount is shown and the download bar is left as it is.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TextFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Update the loading ProgressBar
                            int downloadedProgress = TextFormatter.toKilobytes(progressBytes);
                            // ProgressBar takes int values while the byte counts are long, so both
                            // go through TextFormatter.toKilobytes before they are used as max and
                            // progress.
                            int totalProgress = TextFormatter.toKilobytes(totalBytes);
                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(totalProgress);
                                downloadProgress.setProgress(downloadedProgress);
                                // The bar stays visible while less than the total has arrived and
                                // hides once the two values are equal: 1500 of 2048 is shown, 2048
                                // of 2048 is hidden.
                                downloadProgress.setVisibility(downloadedProgress < totalProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TextFormatter.formatDownloadedBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // Unlike the cache service's CANCELLED branch, this one also hides the
                        // download bar.
                        setStatusState(CacheItem.CacheState.CANCELLED);

                        // Hide the progress bar
                        hideDownloadProgress();
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile(fromUri))
                    {
                        // Same message rule as the cache ERROR branch, except that the download
                        // bar is also hidden.
                        String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }

                        // Hide the progress bar
                        hideDownloadProgress();
                        // Update the menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /*
       Statics
     */

    private static ThemeHelper navigationHelper = new ThemeHelper();

    /**
     * Gates the download options: onPrepareOptionsMenu hides download, cancel and delete while it
     * is false, and onCreateContextMenu adds the two download entries only while it is true.
     */
    private static boolean downloadsEnabled;

    /*
        Vars
     */

    int analyticsId = -1;

    /**
     * Index into playlist of the shown episode, or -1 before a track is loaded. The shown code
     * writes it only in loadTrack, once the item exists, and in onCreate's saved-state restore;
     * onSaveInstanceState saves it under Track.
     */
    private int trackIndex = -1;
    /**
     * Background color from the toolbar swatch, applied to the controls and the header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    // Semi-transparent white until a theme color is known
    private int tintColor = 0xDFFFFFFF;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Clickable area whose listener updateControls switches between play and pause.
     */
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * onStart replaces this with the preference play mode; STREAM applies until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * Playlist shown by this screen: either the playlist manager's current one or, after binding,
     * the audio service's own instance.
     */
    private Playlist playlist;
    private boolean statusBlinkOn;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it runs the
     * delayed status reset after a delete.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Stream player
    private AudioService audioService;
    /**
     * Set before bindService so onStart does not bind twice while a connection is pending;
     * audioBound becomes true only in onServiceConnected. onStop unbinds when either flag is set.
     */
    private boolean audioBindRequested;
    private boolean audioBound;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to this app's ServiceBinder; if its reference yields null,
            // audioBound stays false and nothing below runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService != null)
            {
                audioBound = true;
                // Runs before the playlist exchange below, so the bar reflects the service as it
                // was when connected.
                updateProgressBar();

                // If we got a playlist, set it on the audio service
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: the service already holds an equal playlist, so this screen
                    // adopts the service's instance and both share one current index; the service
                    // holds another playlist but is not preparing, playing or paused, so it is
                    // replaced; or the service is busy and keeps its playlist. An empty or missing
                    // service playlist is always replaced.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            // The audio service has the same playlist
                            playlist = servicePlaylist;
                        }
                        else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            // The audio service isn't busy with its playlist, so replace it
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen checks in STATE_CHANGED and when
                        // adopting the service's playlist below.
                        audioService.playerType = 2;
                    }

                    // Invalidating makes onPrepareOptionsMenu run again with audioService set, so
                    // the goto-current-track item can appear.
                    supportInvalidateOptionsMenu();

                    if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                    {
                        // Reopening the screen while its track is paused starts the time blink at
                        // once instead of waiting for the next STATE_CHANGED broadcast.
                        if (audioService.playbackState == AudioService.PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (item != null && item.isSameAs(currentItem))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
                else
                {
                    // We don't have a playlist, so get it from the audio service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // if it is non-empty, the service's player type is 2, and the playlist names
                    // this activity by its detail class name or by an ownerName contained in the
                    // class name; the playlist's current track is then shown.
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        // Check if the playlist came from this activity
                        String activityName = Podcast_1589206177_1add2e0933_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.detailActivityClassName)
                            || activityName.contains(servicePlaylist.ownerName))
                        {
                            // We can use this playlist
                            playlist = servicePlaylist;

                            // Load the playlist's current track
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection is lost without an unbind; clearing the reference makes
            // the null checks throughout treat the service as unbound.
            audioBound = false;
            audioService = null;
        }
    };

    //  Cache service
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set even if the reference yields null; onStart then re-points the
            // cache files only when audioCacheService is non-null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null)
            {
                // Set up the cache files
                audioCacheService.setCurrentCache("audio_cache.dat");
                // These two names are the ones the LOADED handler checks for.
                audioCacheService.preloadCache("Podcast_1589206177_1add2e0933_cache.dat");

                // Load the current track info, if necessary
                if (playlist != null)
                {
                    // Now that statuses can be read, the shown item's status text, stored progress
                    // and menu items are refreshed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshStatus(item.uri);

                        // If the audioService isn't running it, restore the progress
                        boolean isCurrentTrack = (audioService != null
                                && (playlist.isSameAs(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex));
                        // When the service is on this track, updateProgressBar shows its live
                        // position, so the stored position is restored only for other tracks.
                        if (!isCurrentTrack)
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later;
     * each is null until the menu exists.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Looked up on first use by the downloader receiver or hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts only: the three receivers are registered through this manager in onStart
     * and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /*
        Methods
     */

    private SeekBar getSeekBar()
    {
        // onStop clears seekBar, so it is looked up again after a restart.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for fileName, using defaultState when that status is NONE
     * or the cache service is unbound. Example: DOWNLOADED stays DOWNLOADED; NONE with a default
     * of PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState cacheState = audioCacheService != null
                ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE)
        {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * -1 means no color was given: the primary text color of the toolbar theme is used, and if the
     * theme attribute is missing tintColor keeps its previous value, at first the semi-transparent
     * white. Any other value replaces tintColor. The tint then goes to the play and pause icons
     * and to five text views.
     */
    private void applyColorScheme(int newTintColor)
    {
        if (newTintColor == -1)
        {
            // No color given, so take it from the toolbar theme
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                tintColor = newTintColor;
            }
        }
        else
        {
            tintColor = newTintColor;
        }

        // Set the play/pause button tint
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN keeps the icon's shape and paints it in the tint color.
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Text colors
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1589206177_1add2e0933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    // Menu handling
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished explicitly before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem audioItem;
        int audioRequestCode;

        // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the superclass.
        switch (item.getItemId())
        {
            case 15: // play
            case 14: // stream
                // 15 plays with the preference play mode and 14 forces streaming; both go to
                // playItem, which chooses local, cached, streamed or downloaded playback.
                playItem(item.getItemId() == 15 ? playerType : PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause only applies when the service is on this screen's track.
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop is sent as an intent to the service, and only when the service holds this
                // screen's playlist.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive())
                {
                    // Rewinds the service to 0 and stores 0 for the playlist's current item; the
                    // bar and time text are zeroed only when the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null)
                        {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    // Update the UI if it's the same file
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 12: // download
                // When bound, the download starts with a direct call; otherwise the cache service
                // is started with a DOWNLOAD intent carrying the uri and AUTOPLAY false.
                if (audioCacheService != null)
                {
                    // We're just downloading, so don't play automatically
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    // Start the service with the download request
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    // Set the item to be downloaded
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentFile());
                    // Don't play automatically
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // download and play
                if (playlist != null)
                {
                    // Needs the shown item for its title. A play PendingIntent from
                    // createPlayPendingIntent, with a request code from RequestCodes.next, goes to
                    // the cache service either directly or as the AUTOPLAY_INTENT extra alongside
                    // AUTOPLAY true.
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Create the playback intent
                        audioRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1589206177_1add2e0933.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, audioRequestCode);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else
                        {
                            // Start the service with the download request
                            intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // Set the item to be downloaded
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentFile());
                            // Set the autoplay flag
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                            // Set the playback intent
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", playIntent);

                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 13: // cancel download
                // Cancel has no intent fallback: with the cache service unbound nothing happens.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 19: // delete
                // Delete follows the download pattern: a direct call when bound, otherwise a
                // DELETE intent carrying the uri.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    // Start the service with the delete request
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    // Set the item to be deleted
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589206177_1add2e0933_activity_title);

        // The controls come from a ViewStub swapped for episode_controls; with the inflated id set
        // to NO_ID, the inflated root keeps the id from that layout, and the stub is hidden if
        // inflation returns nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons area all open the context menu on long press.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance; -1 means not yet resolved.
        if (analyticsId == -1)
        {
            analyticsId = ActivityCatalog.getId(this, "com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933");
        }

        // Load the current item from the saved bundle
        if (bundle != null)
        {
            // onStart later loads the restored index, since it loads trackIndex whenever it is not
            // -1. Bundle.getInt gives 0 if the key is absent.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // If we couldn't load a track from the bundle, load it from the intent data
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the default color theme (AFTER the controls are shown)
        applyColorScheme(-1);
    }

    /**
     * Adds an item only when its id is not already in the menu, so no option appears twice. Group
     * and order are both 0, so items show in the order they are added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResId)
    {
        if (menu.findItem(itemId) == null)
        {
            // Only add the menu item if it isn't already present
            menu.add(0, itemId, 0, stringResId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // While the cache service is unbound or no playlist is loaded, only the header title is
        // set and no entries are added.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote items branch on whether the file is cached; non-remote items, and a missing
            // item, only get play, pause and stop below.
            if (item != null && item.isRemote())
            {
                // Not cached: download entries when downloads are enabled and allowed, cancel for
                // a queued or active download, stream when nothing is already happening to the
                // file, and pause and stop for the service's current track.
                if (!audioCacheService.isCached(getCurrentFile()))
                {
                    // The file isn't cached
                    if (downloadsEnabled)
                    {
                        if (canDownload(getCurrentFile()))
                        {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentFile()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state = getCacheStatus(getCurrentFile());
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; QUEUED or ERROR, for example, still allow it.
                    boolean canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED;
                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying only says the service is on this track; isPlaying and
                    // isPaused decide between pause and stop.
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService == null)
                {
                    // With the service unbound isCurrentTrackPlaying is false, so play is always
                    // offered in this branch.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Cached remote file with the service bound: play unless this track is already
                    // playing, pause while it plays, stop while it plays or is paused.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else if (audioService == null)
            {
                // Same as the unbound cached case: play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind reads the seekBar field directly, so it is offered only once the bar has been
            // looked up and shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whether the item is remote or not.
            if (audioCacheService.isCached(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items kept below are the ones updateMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu toggle later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Store references to some of the menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // See if the share button is wanted
        if (shareEnabled)
        {
            // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed,
            // so onOptionsItemSelected sees it only while shareEnabled is true.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share button
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        // Load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls, including the one in onStart, see the new extras.
        // The playlist is replaced only if the manager has one, and a track is loaded only when
        // TRACK_INDEX is present.
        if (intent != null)
        {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Jumps to the playlist's current index, which can differ from the shown one; a toast
            // explains when there is no current index or no playlist.
            case R.id.goto_current_track:
                int errorMessage;
                if (playlist != null)
                {
                    // Get the playlist's current track index (not necessarily the one playing)
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        // A current track index is set, so load it
                        loadTrack(index);
                        return true;
                    }
                    else
                    {
                        errorMessage = R.string.no_current_track;
                    }
                }
                else
                {
                    errorMessage = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            // Same as the download context menu entry.
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else
                {
                    // Start the service with the download request
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    // Set the item to be downloaded
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentFile());
                    // Don't play automatically
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else
                {
                    // Start the service with the delete request
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    // Set the item to be deleted
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Same as the rewind context menu entry.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null)
                        {
                            audioCacheService.setProgress(rewindItem.uri, 0);
                        }
                    }
                    // Update the UI if it's the same file
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Same as the stop context menu entry.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    // Ask the service to stop
                    intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // When the user returns, onStart reads the play mode from these preferences again.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds the shared line as the item title, an optional part in parentheses, a space
            // and the item uri, then puts it into the listening_to string.
            case R.id.share:
            {
                String shareText = "";
                // The activity title is used only when no playlist is loaded.
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        String itemTitle = shareItem.title;
                        String artistName = shareItem.artist;
                        String subtitle = shareItem.album;
                        String itemDate = shareItem.date;

                        // Add the item name
                        StringBuilder builder = new StringBuilder().append(itemTitle);

                        // Add the artist/subtitle/date if present
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        // The part in parentheses lists artist, subtitle and date in that order,
                        // separated by commas, skipping absent ones. Example: artist A, no
                        // subtitle and a parseable date give "Title (A, <short date>) uri"; a date
                        // DateParser cannot read is left out, leaving "Title (A) uri".
                        if (hasArtist || hasSubtitle || hasDate)
                        {
                            builder.append(" (");

                            Date itemDateAsDate;
                            if (hasArtist)
                            {
                                builder.append(artistName);
                                if (hasSubtitle)
                                {
                                    builder.append(", ").append(subtitle);
                                }
                                if (hasDate)
                                {
                                    // Format the date
                                    itemDateAsDate = DateParser.parse(itemDate);
                                    if (itemDateAsDate != null)
                                    {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short,
                                        // locale-formatted date without the time.
                                        builder.append(", ")
                                                .append(DateUtils.formatDateTime(this, itemDateAsDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasSubtitle)
                            {
                                builder.append(subtitle);
                                if (hasDate)
                                {
                                    // Format the date
                                    itemDateAsDate = DateParser.parse(itemDate);
                                    if (itemDateAsDate != null)
                                    {
                                        builder.append(", ")
                                                .append(DateUtils.formatDateTime(this, itemDateAsDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(itemDate);
                                if (date != null)
                                {
                                    builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            builder.append(")");
                        }
                        builder.append(" ");
                        builder.append(shareItem.uri);
                        shareText = builder.toString();
                    }
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes into the listening_to format string and is sent as plain text to
                // whichever app handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the visibility of the "goto current track" menu item
        if (gotoCurrentTrackItem != null)
        {
            // Only make the goto current track item visible if the player is active
            // and the current track number is not the displayed one
            if (playlist != null && audioService != null)
            {
                // Goto is shown only when the service holds an equal playlist whose current index
                // is set and differs from the shown track: current 3 with trackIndex 5 shows it,
                // current 5 hides it.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // While downloads are disabled, the download, cancel and delete items are all hidden.
        if (downloadsEnabled)
        {
            if (audioCacheService != null && playlist != null)
            {
                String uri = getCurrentFile();
                boolean downloadable = false;
                AudioItem item = playlist.getItem(trackIndex);
                // downloadable stays false for a missing item, which hides download and cancel.
                if (item != null)
                {
                    // Download and cancel only if it's downloadable and not in the cache
                    downloadable = item.isRemote() && !audioCacheService.isCached(uri);
                }

                if (downloadItem != null)
                {
                    downloadItem.setVisible(downloadable && canDownload(uri));
                }
                if (cancelDownloadItem != null)
                {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
                }
                if (deleteItem != null)
                {
                    // Delete depends only on the file being cached, not on downloadable.
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
                }
            }
            else
            {
                if (downloadItem != null)
                {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null)
                {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null)
                {
                    deleteItem.setVisible(false);
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Saved so onCreate can restore the shown track after the activity is recreated.
        bundle.putInt("Track", trackIndex);
    }

    /*
        Stop/Start override - for services
     */

    @Override
    public void onStart()
    {
        super.onStart();

        // Set the current playlist
        if (playlist == null)
        {
            // The manager's current playlist is taken only when the screen has none, so a playlist
            // adopted from the service is kept across restarts.
            playlist = Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist();
        }

        // Load the track, from the saved index or else from the intent
        if (playlist != null)
        {
            // A saved or already set index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                // If we have a saved index, load from it
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                    {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Get the player type
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested)
        {
            // Binding creates the audio service if needed; the intent carries player type 2, the
            // value the STATE_CHANGED handler checks.
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Specify the player type used by this activity
            serviceIntent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
            // Bind to the service
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT marks it as important to this client.
            cacheBindRequested = true;
            // Start the service
            Intent serviceIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);

            // Bind to the service
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Set up the cache files
            audioCacheService.setCurrentCache("audio_cache.dat");
            // Already bound: the cache files are set up again, as onServiceConnected does on the
            // first bind.
            audioCacheService.preloadCache("Podcast_1589206177_1add2e0933_cache.dat");
        }

        // Register the broadcast receivers
        if (audioReceiver == null)
        {
            // Each receiver is created and registered only while null, and onStop unregisters and
            // nulls it, so each start registers it once.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR");

            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING");

            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
            }
        }

        // Set the initial state of the screen
        updateProgressBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is asked to save while audioCacheService is still set, before the unbinding
        // below clears it.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also releases a bind that is still pending; both flags and the reference are
        // reset so the next onStart binds again.
        if (audioBound || audioBindRequested)
        {
            // Unbind the audio service
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind the cache service
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again; progressUpdater stops
        // reposting itself once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color: the backgrounds stay as they are, but textColor still reaches
        // applyColorScheme, where -1 means use the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /*
        Methods
     */

    private CacheItem.CacheState getCacheStatus(String filename)
    {
        // NONE while the cache service is unbound.
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(filename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * False while the cache service is unbound; otherwise true unless the file is queued,
     * downloading, downloaded or playing. CANCELLED or ERROR, for example, allow another download.
     */
    private boolean canDownload(String fileUri)
    {
        boolean canDownload = false;
        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            // Only enable the menu option if it's not being downloaded now
            canDownload = state != CacheItem.CacheState.QUEUED
                    && state != CacheItem.CacheState.DOWNLOADING
                    && state != CacheItem.CacheState.DOWNLOADED
                    && state != CacheItem.CacheState.PLAYING;
        }
        return canDownload;
    }

    private boolean isCurrentFile(String fileUri)
    {
        // Null or empty uris never match.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    private boolean isCurrentTrack()
    {
        // Compares only the playlist's current index with the shown one, without asking the audio
        // service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentTrackPlaying()
    {
        // True whenever the service holds an equal playlist and its last track index is the shown
        // one, whether it is playing, paused or stopped; callers check isPlaying or isPaused
        // separately.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.lastTrackIndex == trackIndex;
    }

    private boolean isPlaylistActive()
    {
        // True when the bound service holds a playlist equal to this screen's, whatever track it
        // is on.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String fileUri)
    {
        // False while unbound; true for QUEUED and DOWNLOADING only.
        boolean queuedOrDownloading = false;
        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
            queuedOrDownloading = state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING;
        }
        return queuedOrDownloading;
    }

    private boolean isDownloading(String fileUri)
    {
        boolean isDownloading = false;
        if (audioCacheService != null)
        {
            isDownloading = audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
        }
        return isDownloading;
    }

    private void loadTrack(int newTrackIndex)
    {
        // Renders the item at newTrackIndex (title, position, date, description, artist views),
        // then its status, stored progress and duration, the menu items and the service state.
        // Nothing changes, trackIndex included, when there is no playlist or no item at that
        // index.
        if (playlist != null)
        {
            // Load the new track
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null)
            {
                trackIndex = newTrackIndex;

                String title = item.title;
                String description = item.description;

                // Get the date text
                String date = "";
                if (item.date != null && item.date.length() > 0)
                {
                    // Parse the date
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null)
                    {
                        // Relative time at minute resolution with abbreviated units and months,
                        // measured from now; an item from two hours ago shows a short
                        // two-hours-ago form. A date DateParser cannot read is shown exactly as
                        // stored.
                        CharSequence relDate = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relDate.toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

                // Title text
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }

                // Track text
                textView = (TextView) findViewById(R.id.track_text);
                String trackString = "";
                if (trackIndex != -1 && playlist != null)
                {
                    // The shown position is 1-based: trackIndex 0 in a playlist of 12 fills x_of_y
                    // with 1 and 12.
                    trackString = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Date text
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description text
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null)
                {
                    if (description == null)
                    {
                        // A null description is shown as the no_description string; an empty one
                        // is shown as it is.
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                // Show or hide the artist name
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Ask the download service about the state of this file
                refreshStatus(item.uri);  // this may set the status message
                // Check if the file is being downloaded
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    // Hide any progress bar
                    hideDownloadProgress();  // It isn't
                }

                // Restore the progress
                restoreProgress(item.uri);

                // Get the duration
                int itemDuration = item.duration;
                // Item durations are in seconds and the bar in milliseconds: 1800 s gives a max of
                // 1800000. A duration of 0 or less leaves the total time text and the max
                // unchanged.
                if (itemDuration > 0)
                {
                    setTotalTimeText(TextFormatter.formatDuration(itemDuration));

                    if (getSeekBar() != null)
                    {
                        // Be sure to multiply the item duration to get milliseconds
                        seekBar.setMax(itemDuration * 1000);
                    }
                }

                // These run after trackIndex and the file status are set, because each of them
                // reads trackIndex.
                updateGotoTrackItem();
                updateMenuItems();

                // Get the state of the playing track, if any
                syncWithAudioService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityCatalog.getName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, and only when the
     * service is on this playlist and track; otherwise nothing happens.
     */
    private void pausePlayback()
    {
        // Make sure we're playing the current item from the playlist
        if (audioService != null && playlist != null)
        {
            boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())
                    && audioService.lastTrackIndex == trackIndex);
            if (isCurrentTrack)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                // Pause the service
                Intent pauseIntent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Starts the shown item by one of four paths: local files and assets play directly, cached
     * remote files play from the cache, uncached remote files stream when the player type is
     * STREAM, and otherwise a download carrying a play PendingIntent starts if canDownload allows
     * it. Live-stream items that are neither local nor assets, and an invalid index, start
     * nothing.
     */
    private void playItem(PlayerType playerType)
    {
        Intent intent;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item;
            // Make the playlist and player type current
            if (audioService != null)
            {
                // The service gets this playlist, player type 2 and caching before any PLAY
                // intent, so the intent's TRACK_INDEX refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocalFile() || item.isAsset())
                {
                    // Play the item directly
                    intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Set the track to play
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                    // Play with the specified type
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                    // Specify the last position
                    int seekPosition = getSeekPosition();
                    // The bar's position is both sent as SEEK_TO and stored in the cache, so
                    // playback starts where the bar stands: a bar at 60000 starts one minute in.
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    // PLAYING is shown at once, before the service's STATE_CHANGED broadcast
                    // arrives.
                    setStatusState(CacheItem.CacheState.PLAYING);
                    // Start the service
                    startAndBindAudio(intent);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        String fileName = item.uri;
                        if (audioCacheService.isCached(fileName))
                        {
                            // Play the cached file
                            intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // Set the track to play
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                            // Play with the specified type
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                            // Specify the last position
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            // Shows STREAMING if the service is already on this file and streaming
                            // it, otherwise PLAYING.
                            setStatusState(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            // Start the service
                            startAndBindAudio(intent);
                            return;
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            // Stream the item
                            intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // Set the track to play
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                            // Play with the specified type
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                            // Specify the last position
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            // Shows PLAYING if the service is already active on this file,
                            // otherwise STREAMING.
                            setStatusState(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isActive() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            // Start the service
                            startAndBindAudio(intent);
                            return;
                        }
                        else if (canDownload(item.uri))
                        {
                            // Download-then-play path: the bar position is stored first, then the
                            // download starts with a play PendingIntent; a false result or missing
                            // storage is reported in a toast.
                            fileName = item.uri;
                            if (fileName != null && fileName.length() > 0)
                            {
                                // Check that storage is available
                                if (NetworkChecker.isStorageAvailable())
                                {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    PendingIntent playIntent = Podcast_1589206177_1add2e0933.createPlayPendingIntent(this,
                                            playlist, trackIndex, item.title, RequestCodes.next());
                                    boolean started = audioCacheService.startDownload(fileName, false, true, playIntent);
                                    if (!started)
                                    {
                                        // It failed, so show an error
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    // Storage isn't available
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Remote playback needs the cache service; while it is unbound only an
                        // error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Sends the intent with startService, then binds with the same intent only if not yet bound;
     * when already bound the bar is refreshed at once, otherwise onServiceConnected refreshes it.
     */
    private void startAndBindAudio(Intent intent)
    {
        // Start the service
        startService(intent);

        if (!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // Update the progress UI
            updateProgressBar();
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void refreshStatus(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
            setStatusState(state);
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows its label, so state must not be null
     * because getLabel is called on it.
     */
    private void setStatusState(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(
                    state == CacheItem.CacheState.STOPPED
                        || state == CacheItem.CacheState.READY
                    ? "" : state.getLabel(this));
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * A stored position of 0 or less leaves the bar and time text untouched, and so does an
     * unbound cache service.
     */
    private void restoreProgress(String fileUri)
    {
        if (audioCacheService != null)
        {
            // Restore the progress value
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                // Update the current time
                setCurrentTimeText(TextFormatter.formatTime(progress));
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when the service is bound, a track is shown, the service holds this playlist and the
     * playlist's current index differs from the shown one. The menu is invalidated only when the
     * visibility actually changes, so repeated state broadcasts do not rebuild it.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (isVisible != shouldShow)
            {
                // Show or hide the "goto current track" item
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons area at the matching listener:
     * with isPlaying true, play is hidden, pause is shown and a tap on the area pauses.
     */
    private void updateControls(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu's enabled case to download, cancel
     * and delete, and invalidates the menu only if something changed. With the cache service
     * unbound or no playlist, all three are hidden.
     */
    private void updateMenuItems()
    {
        // Update the visibility of the menu items for the current item
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null)
        {
            String fileName = getCurrentFile();

            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Download and cancel only if it's downloadable and not in the cache
                downloadable = item.isRemote() && !audioCacheService.isCached(fileName);
            }

            if (downloadItem != null)
            {
                // Only enable the menu option if it's not being downloaded now
                boolean shouldShow = downloadable && canDownload(fileName);
                if (downloadItem.isVisible() != shouldShow)
                {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean shouldShow = downloadable && isQueuedOrDownloading(fileName);
                if (cancelDownloadItem.isVisible() != shouldShow)
                {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null)
            {
                boolean shouldShow = audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != shouldShow)
                {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Refreshes the bar about once a second: each run takes getCurrentPosition when the service is
     * on this track, then posts itself again only while the service is playing. Pausing, stopping,
     * or onStop clearing seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int progress;
            String text;
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // See if this activity is currently playing the current item
                boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.lastTrackIndex == trackIndex;
                if (isCurrentTrack)
                {
                    // Get the current position from the audio service
                    progress = audioService.getCurrentPosition();
                    // A position of 0 or less shows 0:00.
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        // Update the current time
                        text = TextFormatter.formatTime(progress);
                        setCurrentTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Matches controls and status to the service's current state when the service is on the shown
     * track. It uses the same rules as the STATE_CHANGED handling.
     */
    private void syncWithAudioService()
    {
        if (isCurrentTrackPlaying())
        {
            // Called from loadTrack, so a track the service is already on gets its controls and
            // status without waiting for a broadcast; the buttons follow isPlaying, so a paused
            // service shows play.
            updateControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateProgressBar();
                stopBlinking();
                setStatusState(resolveCacheState(
                        getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                setStatusState(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                setStatusState(resolveCacheState(
                        getCurrentFile(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isRemote()
                            && (audioCacheService == null || !audioCacheService.isCached(playlistItem.uri)))
                    {
                        // The item hasn't been downloaded, so we must be streaming
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Until currentTimeView has been looked up nothing is reset; after that the view is made
        // visible, so stopping during an off phase does not leave it hidden.
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkRunnable != null)
        {
            blinkRunnable.start();
        }
    }

    /**
     * Zeroes the bar and the time text; the total time and the bar's max stay as they were.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Toggles the current time view on and off while paused
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick sets visibility from statusBlinkOn and then flips it, so visible and
                // invisible alternate.
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Looks the bar up again on every call, then shows either the service's live position and
     * duration, when the service is active on this track, or the cache's stored position, installs
     * the seek listener and sets the buttons. Nothing happens while the audio service is unbound.
     */
    private void updateProgressBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            int progress;
            String text;
            // See if this activity is currently playing the current item
            boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.lastTrackIndex == trackIndex;
            // Example: the service is active on this track at 30000 ms of 1800000, so the bar gets
            // max 1800000 and progress 30000, both texts come from formatTime, and the one-second
            // updater starts if it is playing.
            if (audioService.isActive() && isCurrentTrack)
            {
                // The service duration is taken as milliseconds, matching positions and the
                // formatTime text.
                seekBar.setMax(audioService.getDuration());
                // Get the current position from the audio service
                progress = audioService.getCurrentPosition();
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    // Update the current time
                    text = TextFormatter.formatTime(progress);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int duration = audioService.getDuration();
                text = duration > 0 ? TextFormatter.formatTime(duration) : "0:00";
                setTotalTimeText(text);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Otherwise the bar shows the cache's stored position; with no cache service or no
                // item it is zeroed and the time text is left as it is.
                AudioItem currentItem = null;
                if (playlist != null)
                {
                    currentItem = playlist.getItem(trackIndex);
                }

                // Get the cached status from the audio cache service (if any)
                if (audioCacheService != null && currentItem != null)
                {
                    progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        // Update the current time
                        text = TextFormatter.formatTime(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Each call replaces any earlier listener with a new one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act: the service seeks only when it is on this track, but
                    // the time text and the stored position change either way, so a later play
                    // starts from the dragged spot through getSeekPosition.
                    if (fromUser && audioService != null)
                    {
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.lastTrackIndex == trackIndex;
                        if (isCurrentTrack)
                        {
                            // Update the audio service
                            audioService.seekTo(progress);
                        }
                        // Update the UI
                        setCurrentTimeText(TextFormatter.formatTime(progress));

                        // Also, update the cache item's progress
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause shows only while the service is playing this track; a paused service, or one
            // on another track, shows play.
            if (audioService.isPlaying() && isCurrentTrack)
            {
                updateControls(true);
            }
            else
            {
                updateControls(false);
            }
        }
    }
}
