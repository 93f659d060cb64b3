/*
 * Shows one episode of a shared podcast playlist, chosen by the "TRACK_INDEX" intent extra or the
 * saved "Track" index, with play, pause, seek, download, cancel, delete and share controls.
 * onStart binds to the audio playback service and the audio cache service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters all of them, so the service fields
 * stay null from onStop until the next connection callback. Playback commands go to the audio
 * service as intents carrying player type 2, and cache commands go to the bound cache service
 * directly or, when it is not bound, as intents that start it. Incoming broadcasts are matched
 * against the URL of the shown item and against trackIndex, then drive the status text, seek bar,
 * play/pause buttons and menu visibility. Most methods read and write the same shared state:
 * playlist, trackIndex and the two service references.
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
 * Activity showing a single podcast episode with its playback and download controls.
 */
public class Podcast_1589190355_5a056f03d6_Episode extends MivorioActivity {
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once from ActivityCatalog, and
     * loadTrack passes it to ActivityCatalog.getName.
     */
    int catalogId = -1;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable hands it
     * this activity and the key "material".
     */
    private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Obtained in onCreate. onStart registers and onStop unregisters the three receivers through
     * this manager, so they only receive broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Index of the shown item in playlist, or -1 while none is loaded. loadTrack sets it only when
     * the index maps to an item, and onCreate restores it from saved state. Comparing it with the
     * service's lastTrackIndex tells whether the service is on this episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, share is kept and forced
     * into the toolbar as an always-shown action.
     */
    private boolean autoPlay = false;

    /**
     * Static, so it applies to every instance. While false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu leaves out its two download entries; the context
     * menu's cancel and delete entries do not depend on it.
     */
    private static boolean downloadsEnabled = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tint for the play/pause icons and the time, status, track and date text. applyToolbarColor
     * replaces it with the toolbar text color or a theme color.
     */
    private int tintColor = -536870913;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * method that toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Starts playback in the mode read from preferences in onStart. updatePlayPauseButtons also
     * sets this listener on the buttons container whenever the track is not playing.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Delegates to pausePlayback, which does nothing unless the service holds this playlist and is
     * on this track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener, so updatePlayPauseButtons can swap the container's click
     * listener between them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; at any time only one of the two
     * buttons is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private View buttonsView;

    /**
     * A swatch of -1 leaves both backgrounds unchanged. Any other value becomes toolbarColor and
     * paints the controls bar and header. The text color is applied in every case, and -1 there
     * asks for the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llcontrols = (LinearLayout) findViewById(R.id.music_controls);
            if (llcontrols != null)
                llcontrols.setBackgroundColor(toolbarColor);
            LinearLayout llheader = (LinearLayout) findViewById(R.id.episode_header);
            if (llheader != null)
                llheader.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * For -1 the primary text color of the toolbar_theme attribute is used; if that attribute
     * resolves to 0, tintColor keeps its previous value. The color then tints both icons with
     * SRC_IN, so only their opaque pixels take it, and colors five text views. Views missing from
     * the layout are skipped.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) { // Default value indicating that we need a theme-appropriate color.
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                tintColor = color;
            }
        }
        else
            tintColor = color;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Used by the play button and MENU_PLAY. It starts as STREAM and onStart overwrites it from
     * PodcastPreferences. In playTrack it only matters for a remote, non-video item that is not
     * cached: STREAM plays at once, any other mode downloads first.
     */
    private PlayerType playMode = PlayerType.STREAM;


    /**
     * Adds the item only if its id is not already present, so building the menu more than once on
     * the same ContextMenu adds no duplicate entries.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
        if (contextMenu.findItem(id) == null)
            contextMenu.add(0, id, Menu.NONE, title);
    }

    /**
     * Builds entries only when the cache service is bound and a playlist is set. A remote item
     * that is not cached gets download, cancel, stream, pause and stop entries by state; a local
     * or cached item gets play, pause and stop. Rewind and delete are added for any item. Example:
     * remote item with cache status NONE, downloads enabled, idle service, bar at 0 gives Download
     * and play, Download and Stream.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentUrl()) == false) {
                if (downloadsEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUrl()))
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                // Stream is offered only when the cache reports none of the five listed states.
                // QUEUED, NONE, CANCELLED and ERROR fall to the default case, so Stream is still
                // offered for them.
                boolean fCanStream = false;
                String fileUri = getCurrentUrl();
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
                    switch (state) {
                        case STREAMING:
                        case DOWNLOADING:
                        case DOWNLOADED:
                        case PLAYING:
                        case PAUSED:
                            break;
                        default:
                            fCanStream = true;
                            break;
                    }
                }
                if (fCanStream)
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

                // Pause needs this track to be playing right now, while stop also accepts paused,
                // so a paused track shows Stop but not Pause.
                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentPlaying()
                        && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            } else {
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                } else {
                    // Play is offered unless this very track is playing. If another track or
                    // playlist is playing, Play still appears and playTrack will switch the
                    // service to this item.
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentPlaying() && audioService.isPlaying())
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered once the bar has moved off 0, and that includes a position
            // restored from the cache.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete depends only on the item being cached, whether or not it is remote.
            if (audioCacheService.isCached(getCurrentUrl()))
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Every handled case returns true, even when a guard skips the action, so the click is
     * consumed. Ids not handled here go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // The pending intent from createPlayPendingIntent identifies this playlist, index and
            // title, and a new request code from RequestCodes.next is passed for each request. The
            // cache gets it through startDownload with autoplay true.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast_1589190355_5a056f03d6.createPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, requestId);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentUrl(), false, true, autoPlayIntent);
                        else {
                            intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download with no autoplay: a direct downloadFile call with false, or a
            // DOWNLOAD intent with AUTOPLAY false when the cache is not bound.
            case MENU_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                else {
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel only acts on a bound cache. Unlike download and delete it has no intent
            // fallback, and the item is consumed either way.
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());
                return true;

            // Stream always forces PlayerType.STREAM, whatever playMode the preferences hold.
            case MENU_STREAM:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PLAY:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                if (isCurrentPlaying())
                    pausePlayback();
                return true;

            // Stop goes to the service as a STOP intent, and only while the bound service holds
            // this playlist.
            case MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and clears the saved position of the playlist's current item.
            // The bar and time text reset only when the service is on this screen's track, so they
            // are not zeroed while another track plays.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    // Update the seek bar
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            // Delete calls the bound cache directly, or sends a DELETE intent with FROM_URI when
            // the cache is not bound.
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                    return true;
                }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the menu and keeps references for later toggling by onPrepareOptionsMenu,
     * updateMenuItems and updateGoToTrackItem. It then returns the base class's three-argument
     * overload, passing the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (autoPlay) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-track is visible only when the bound service holds this playlist and the playlist's
     * current index is set and differs from trackIndex. Example: service on index 3 while this
     * screen shows index 5 makes it visible, and selecting it loads 3.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean fIsThisPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int iCurrentTrack = playlist.getCurrentIndex();
                boolean fVisible = fIsThisPlaylistActive && iCurrentTrack != -1 && iCurrentTrack != trackIndex;
                gotoTrackItem.setVisible(fVisible);
            } else
                gotoTrackItem.setVisible(false);
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download-related options require downloadsEnabled, a bound cache, and a downloadable
            // item that is not yet cached; delete requires a cached one.
            boolean fCanDownloadNow = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUrl);
            if (downloadItem != null)
                downloadItem.setVisible(fCanDownloadNow && canDownload(currentUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(fCanDownloadNow && isQueuedOrDownloading(currentUrl));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Preferences is handled before the switch and opens the podcast preferences screen.
        if (item.getItemId() == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }

        switch(item.getItemId()) {
            case R.id.goto_current_track:
            {
                // Loads the playlist's current index into this screen. A current index of -1 or a
                // missing playlist shows a toast instead, and the item is consumed in every case.
                int messageId;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else
                    messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.share: {
                // With a playlist, builds "title (artist, album, date) uri", keeping only the
                // parts present and separating them with ", ". The date is parsed by DateParser
                // and printed abbreviated; a date that does not parse is dropped. Example: title
                // "Ep 4", artist "A", no album, a parseable date gives "Ep 4 (A, <date>) <uri>".
                // Without a playlist the activity title is shared, and with a playlist but no item
                // at trackIndex the shared title is empty.
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        text = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean fHasArtist = artist != null && artist.length() > 0;
                        boolean fHasAlbum = album != null && album.length() > 0;
                        boolean fHasDate = date != null && date.length() > 0;
                        if (fHasArtist || fHasAlbum || fHasDate) {
                            text += " (";
                            if (fHasArtist) {
                                text += artist;
                                if (fHasAlbum)
                                    text += (", " + album);
                                if (fHasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        text += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            } else if (fHasAlbum) {
                                text += album;
                                if (fHasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        text += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            } else if (fHasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    text += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            text += ")";
                        }
                        text += " ";
                        text += currentItem.uri;
                    } else
                        text = "";
                    title = text;
                }
                // Shares as plain text through ACTION_SEND, wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            // Same steps as MENU_REWIND: the service seeks to 0, the playlist's current item gets
            // saved progress 0, and the bar resets only for this track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    // Update the seek bar
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            // Sends STOP only while the bound service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Download without autoplay, by direct call or, when the cache is not bound, by
            // DOWNLOAD intent.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                else {
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Delete by direct call or, when the cache is not bound, by DELETE intent with
            // FROM_URI.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                } else {
                    intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                    return true;
                }

            // Cancel only acts on a bound cache.
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUrl());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only calls super; the saved "Track" index is read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Created with the activity, so it posts to the main thread. The DELETED handler uses it to
     * refresh the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the bar up the first time and caches it. onStop clears the field, so the next call
     * finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Inflates episode_controls into the music_controls stub, wires the play and pause buttons and
     * the buttons container as click targets and context-menu anchors, and restores trackIndex.
     * The restored index stays in trackIndex, and onStart reloads it once playlist has been
     * fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589190355_5a056f03d6_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking a new
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looked up only once, since the field stays set for the life of the instance.
        if (catalogId == -1)
            catalogId = ActivityCatalog.getId(this, "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6");
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes "Track", so this reads back the index shown before
            // the activity was recreated, or -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int iTrackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist();
                loadTrack(iTrackPosition);
            }
        }
        // Loads a banner into contentAdLayout; onDelayedAdLoad loads one again later.
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Allow user to control media volume using hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Gives the controls a theme color until onToolbarSwatchReady supplies the real toolbar
        // text color.
        applyToolbarColor(-1);
    }

    /**
     * Cached seek bar view. Several methods set it, and onStop clears it so it is looked up again
     * after the next start.
     */
    private SeekBar seekBar;

    /**
     * Taken from the podcast playlist manager, or adopted from the audio service when it already
     * holds the same playlist or one owned by this activity.
     */
    private Playlist playlist;

    /**
     * Starts blinking the current time; called when playback of this track is paused.
     */
    private void startBlinking() {
        if (blinkRunnable != null)
            blinkRunnable.start();
    }

    /**
     * Stops the blink and forces the time visible, so a blink never leaves it hidden. It does
     * nothing while currentTimeView has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the total time view up once and sets its text; does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private TextView totalTimeView;

    /**
     * Looks the current time view up once and sets its text; the blink runnable needs this lookup
     * to have happened before it can act.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private TextView currentTimeView;

    /**
     * Once per second while the service plays, copies the service's position into the bar and the
     * time text, but only when the service is on this playlist and track. It reposts itself only
     * while playing, so a pause or stop ends the loop; updateSeekBar starts it. A position of 0 or
     * less shows "0:00". If another track is playing, it keeps polling but leaves the bar alone.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean fCurrentService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean fCurrentTrack = fCurrentService && audioService.lastTrackIndex == trackIndex;
                    if (fCurrentTrack) {
                        int currentPosition = audioService.getCurrentPosition();
                        String timeString;
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            timeString = TextFormatter.formatTime(currentPosition);
                        } else {
                            seekBar.setProgress(0);
                            timeString = "0:00";
                        }
                        setCurrentTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Finds the bar again on every call. When the service is active on this track, the bar's max,
     * position and both time texts come from the service and the once-per-second updater is
     * started. Otherwise the bar shows the position the cache saved for this item, or 0. In both
     * cases a new change listener is installed and the buttons are refreshed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) // Return if there is no seekbar or audio service
            return;

        boolean fCurrentService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean fCurrentTrack = fCurrentService && audioService.lastTrackIndex == trackIndex;
        if (audioService.isActive() && fCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            String timeString;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                timeString = TextFormatter.formatTime(currentPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);
            int totalTime = audioService.getDuration();
            timeString = totalTime > 0 ? TextFormatter.formatTime(totalTime) : "0:00";
            setTotalTimeText(timeString);
            if (audioService.isPlaying())
                seekBar.postDelayed(seekUpdater, 1000);
        } else {
            // Display the cached position of the track
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentItem != null) {
                int startPosition = audioCacheService.getProgress(currentItem.uri);
                String timeString;
                if (startPosition > 0) {
                    seekBar.setProgress(startPosition);
                    timeString = TextFormatter.formatTime(startPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
            } else
                seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser leaves out the programmatic setProgress calls made by the updater and
                // the receivers, so those never seek or write progress back. A drag seeks the
                // service only when it is on this track, but always updates the time text and
                // saves the position to the cache. On an idle episode this sets where playTrack
                // will start, since it reads getSeekPosition.
                if (fromUser && audioService != null) {
                    boolean fCurrentService = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean fCurrentTrack = fCurrentService && audioService.lastTrackIndex == trackIndex;
                    if (fCurrentTrack)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TextFormatter.formatTime(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // The pause button shows only when the service is playing this very track; playing some
        // other track still shows play.
        boolean fPlaying = audioService.isPlaying();
        fPlaying = fPlaying && fCurrentTrack;
        updatePlayPauseButtons(fPlaying);
    }

    /**
     * The started flags mark that a bind was requested, before the connection callback sets the
     * bound flags. onStart checks both pairs to avoid binding twice, and onStop unbinds when
     * either is set and clears all four.
     */
    private boolean serviceStarted, cacheStarted, cacheBound, serviceBound;
    /**
     * Set by the connection callbacks and cleared on disconnect and in onStop, so almost every use
     * checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is null while unregistered; onStart creates and registers only those that are
     * null, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles the playback service's broadcasts: state changes, position updates, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2, which is the
                // type this screen sets, and concerns the track shown here. Any other state change
                // makes the controls look stopped, so they never show another track's playback;
                // the bar shows this track's saved position.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    showPlaybackState(AudioService.PlaybackState.valueOf(state));
                    // Playing can mean the playlist's current index moved, so the go-to-track item
                    // is recomputed.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    resetSeekBar();
                    restoreProgress(getCurrentUrl());
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                // Only positions for the shown item's URL are applied. The bar, time text and
                // cached progress all follow them, so the position survives leaving the screen.
                if (isCurrentUrl(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, position);
                }
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. An index of -1 or one without an item
                // leaves the screen unchanged, because loadTrack ignores it.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                    loadTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound, and not filtered by track.
                if (audioService != null)
                    showStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Handles the cache service's broadcasts. Every branch except LOADED acts only when the
     * broadcast's URI equals the shown item's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                // LOADED reacts only to the two cache files this class selects and preloads;
                // loading one can change what isCached reports, so the menu is recomputed.
                if (filename != null)
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589190355_5a056f03d6_cache.dat"))
                        updateMenuItems();
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The download has finished, so its progress bar goes away before the status
                    // and menu are refreshed.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    // A finished download saves the service's current position together with the
                    // DOWNLOADED status. When no service is bound or it is on another track, the
                    // position stays -1 and only the status is saved.
                    if (audioCacheService != null && playlist != null) {
                        int trackPosition = -1;
                        if (isCurrentPlaying())
                            trackPosition = audioService.getCurrentPosition();
                        if (trackPosition != -1)
                            audioCacheService.setProgressWithStatus(fromUri, trackPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Shows a "deleted" text at once, then after 4500 ms replaces it with the real
                    // status: PLAYING if the service plays, PAUSED if it is paused, otherwise the
                    // cache's status. The runnable reads the service fields when it runs, not when
                    // it is posted; with neither service bound then, it only recomputes the menu.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Button must reflect current status
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        showStatus(audioCacheService.getStatus(getCurrentUrl()));
                                } else if (audioCacheService != null)
                                    showStatus(audioCacheService.getStatus(getCurrentUrl()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1589190355_5a056f03d6_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // Cancellation reported by the cache shows CANCELLED and recomputes the menu;
                    // the downloader's own CANCELLED branch also hides the progress bar.
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through the error_message string instead
                    // of the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else
                        showStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    // The STATUS extra must hold a CacheState name, since it goes through
                    // CacheState.valueOf.
                    String status = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATUS");
                    if (status != null) {
                        showStatus(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles the file downloader's broadcasts: download progress, cancellation and errors for the
     * shown item's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentUrl = getCurrentUrl();
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(currentUrl)) {
                    String message;
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and the bar is set in units from
                    // toKilobytes, which turns the long byte counts into ints for ProgressBar. The
                    // bar hides once the downloaded amount reaches the total. With a total of 0 or
                    // less, only the byte count is shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        message = TextFormatter.formatDownloadProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(message);
                        int downloadedProgress = TextFormatter.toKilobytes(downloadedBytes);
                        int totalProgress = TextFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalProgress);
                            downloadProgress.setProgress(downloadedProgress);
                            downloadProgress.setVisibility(downloadedProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        message = TextFormatter.formatDownloadedBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(message);
                    }
                    // Each progress step can change whether the item counts as queued or
                    // downloading, so the menu is recomputed.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty ERROR_MESSAGE is shown through error_message; otherwise the
                        // generic ERROR label is shown. The progress bar is hidden either way.
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else
                        showStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Gets the service from the binder's reference and stops at once if that is null, leaving
     * serviceBound false. updateSeekBar runs before the playlist handoff, so it reflects the
     * service's state at connect time.
     */
    private class ServiceConnectionListener implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;
            updateSeekBar();
            // With a playlist, an empty service takes this playlist as player type 2. A service on
            // another playlist takes it only if that playlist is not preparing, playing or paused.
            // A service on the same playlist gives its own instance to this screen, so current
            // index and state match what the service uses.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (!playlist.isSameAs(currentPlaylist)) {
                        AudioService.PlaybackState playbackState = currentPlaylist.state;
                        // Do not take over a playlist that is in use
                        if (playbackState != AudioService.PlaybackState.Preparing
                                && playbackState != AudioService.PlaybackState.Playing
                                && playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                        playlist = currentPlaylist;
                }
                // The service is now known, so onPrepareOptionsMenu runs again and recomputes
                // go-to-track.
                supportInvalidateOptionsMenu();
                // If the playlist's current item is this screen's track and the service is paused
                // on it, the time starts blinking at once.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // The same track is paused: blink the current position
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else {
                // With no playlist, this screen adopts the service's playlist only if it is
                // non-empty, was set as player type 2, and names this activity's class as its
                // detail activity or has an ownerName contained in that class name. It then loads
                // that playlist's current index.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast_1589190355_5a056f03d6_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.detailActivityClassName) || className.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs on unexpected loss of the service; the next bind in onStart reconnects.
            serviceBound = false;
            audioService = null;
        }
    }

    /**
     * Sets cacheBound before the null check on the service reference, so a null reference still
     * counts as bound and onStart will not bind again.
     */
    private class CacheServiceConnectionListener implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat and preloads the podcast's own cache file; both names
                // are the ones the LOADED branch waits for.
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1589190355_5a056f03d6_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The saved position is restored only when the service is not on this
                        // track; otherwise the service's live position from updateSeekBar wins.
                        updateCacheStatus(currentItem.uri);
                        boolean fActiveTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.lastTrackIndex == trackIndex;
                        if (!fActiveTrack)
                            restoreProgress(currentItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    }

    /**
     * Created once and reused, because unbindService in onStop must get the same connection object
     * that bindService received.
     */
    private ServiceConnection audioConnection = new ServiceConnectionListener();
    private ServiceConnection cacheConnection = new CacheServiceConnectionListener();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589190355_5a056f03d6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * True when the service holds this playlist and its lastTrackIndex equals trackIndex, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentPlaying() {
        boolean fCurrentService = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return fCurrentService && audioService.lastTrackIndex == trackIndex;
    }

    /**
     * startService keeps the service running apart from this binding. On the first call it also
     * binds; once bound, no new connection callback will come, so the seek bar is refreshed here
     * directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        // Start and bind to service so that we can get updates from it
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY blank the status text; every other state shows its label.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            switch (state) {
                case STOPPED:
                case READY:
                    statusView.setText("");
                    break;
                default:
                    statusView.setText(state.getLabel(this));
            }
        }
    }

    private void showStatusText(String text) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setText(text);
    }

    /**
     * Indexes with no item, such as -1 or one out of range, are ignored and leave trackIndex and
     * the screen unchanged. A valid one becomes trackIndex before any view is updated, because
     * every helper called later reads it.
     */
    private void loadTrack(int currentTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                trackIndex = currentTrackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A parseable date is shown relative to now at minute resolution, such as "5 min.
                // ago"; a date that does not parse is shown as its raw string, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date today = new Date();
                    if (parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView tvTitle = (TextView) findViewById(R.id.title_text);
                if (tvTitle != null)
                    tvTitle.setText(title);
                TextView tvTrack = (TextView) findViewById(R.id.track_text);
                if (trackIndex == -1 || playlist == null) {
                    if (tvTrack != null)
                        tvTrack.setVisibility(View.GONE);
                } else {
                    // Shown 1-based: index 2 of a 10-item playlist passes 3 and 10 to x_of_y.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tvTrack != null) {
                        tvTrack.setText(trackText);
                        tvTrack.setVisibility(View.VISIBLE);
                    }
                }
                TextView tvDate = (TextView) findViewById(R.id.date_text);
                if (date == null || date.length() == 0) {
                    if (tvDate != null)
                        tvDate.setVisibility(View.GONE);
                } else {
                    if (tvDate != null) {
                        tvDate.setText(date);
                        tvDate.setVisibility(View.VISIBLE);
                    }
                }

                TextView tvDesc = (TextView) findViewById(R.id.description_text);
                if (tvDesc != null)
                tvDesc.setText(description != null ? description :
                    getString(R.string.no_description));

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String text = "";
                if (text.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(text);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Refreshes the status from the cache, hides the progress bar unless the item is
                // downloading, and restores its saved position.
                updateCacheStatus(item.uri);

                CacheItem.CacheState itemState = getCacheStatus(item.uri);
                if (itemState != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                restoreProgress(item.uri);

                // The bar's max is item.duration times 1000, so 90 gives 90000; an item with no
                // positive duration keeps the bar's previous max and total text.
                if (item.duration > 0) {
                    setTotalTimeText(TextFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                updateGoToTrackItem();
                updateMenuItems();

                // syncWithService then aligns buttons, blinking and status with the service if it
                // is on this track.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityCatalog.getName(this, catalogId)).append(")");
            }
        }
    }

    /**
     * Looks the progress bar up once and hides it; does nothing when the layout lacks it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private ProgressBar downloadProgress;

    /**
     * Visible when the bound service holds this playlist and the playlist's current index is not
     * trackIndex. The menu is invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (gotoTrackItem != null) {
            boolean fVisible = gotoTrackItem.isVisible();
            boolean fNewVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (fVisible != fNewVisible) {
                gotoTrackItem.setVisible(fNewVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's current index, not the service's lastTrackIndex as
     * isCurrentPlaying does.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound service holds a playlist that isSameAs reports equal to this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null  && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Recomputes download, cancel and delete visibility, changing only items whose visibility
     * differs, and invalidates the menu once at the end if anything changed. The invalidation
     * makes onPrepareOptionsMenu run, which applies the same rules again together with the
     * downloadsEnabled gate.
     */
    private void updateMenuItems() {
        boolean fInvalidate = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                fInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                fInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                fInvalidate = true;
            }
        } else {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean fCanDownloadNow = currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentUrl);
            if (downloadItem != null) {
                boolean fVisible = downloadItem.isVisible();
                boolean fNewVisible = (fCanDownloadNow && canDownload(currentUrl));
                if (fVisible != fNewVisible) {
                    downloadItem.setVisible(fNewVisible);
                    fInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean fVisible = cancelDownloadItem.isVisible();
                boolean fNewVisible = fCanDownloadNow && isQueuedOrDownloading(currentUrl);
                if (fVisible != fNewVisible) {
                    cancelDownloadItem.setVisible(fNewVisible);
                    fInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean fVisible = deleteItem.isVisible();
                boolean fNewVisible = audioCacheService.isCached(getCurrentUrl());
                if (fVisible != fNewVisible) {
                    deleteItem.setVisible(fNewVisible);
                    fInvalidate = true;
                }
            }
        }
        if (fInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * False when the cache is not bound. Any status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING allows a download, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all do.
     */
    private boolean canDownload(String fromUrl) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fromUrl);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String fromUrl) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fromUrl);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False when the cache is not bound; cancel is offered only for these two states.
     */
    private boolean isQueuedOrDownloading(String fromUrl) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fromUrl);
        return status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Brings the controls into line with the service's current playback state after a track is
     * loaded, when the service is on that track. Preparing shows "buffering" only when the item
     * has to come over the network, meaning it is downloadable and not cached.
     */
    private void syncWithService() {
        if (isCurrentPlaying()) {
            // The buttons follow the service's playing flag; every branch below also keeps the
            // blink and status text in line.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                showStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                // A status the cache knows for the URL, such as DOWNLOADED, takes precedence over
                // STOPPED.
                showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote())
                        if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
                            showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Applies a state taken from a STATE_CHANGED broadcast rather than from the service. The
     * receiver has already confirmed the broadcast concerns this track, so isCurrentPlaying is not
     * checked here. The pause button shows only for Playing.
     */
    private void showPlaybackState(AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheItem.CacheState.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            showStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote())
                    if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
                        showStatusText(getString(R.string.buffering));
            }
        }
    }

    /**
     * Looks the bar up if needed, sets it to 0 and shows "0:00" as the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private TextView statusView;

    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible;

    // Blinks the current time while playback is paused
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Example: with default PLAYING and cache status DOWNLOADED, DOWNLOADED is shown. An unbound
     * cache gives NONE through getCacheStatus, so the default is shown.
     */
    private CacheItem.CacheState resolveStatus(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = getCacheStatus(url);
        if (status != CacheItem.CacheState.NONE)
            return status;
        return defaultState;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * check for a non-empty URI before comparing, so such broadcasts never match.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    /**
     * Acts only when the service is on this playlist and track. It records PAUSED in the cache
     * before sending PAUSE, so the saved status is already PAUSED when the service reports the
     * change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean fCurrentService = playlist.isSameAs(audioService.getPlaylist());
            boolean fCurrentTrack = fCurrentService && audioService.lastTrackIndex == trackIndex;
            if (fCurrentTrack) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                startService(new Intent("com.mivorio.dev891087.app1017944.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns the bar's current progress, or 0 when the layout has no bar.
     */
    private int getSeekPosition() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Null and empty URLs never match, even when getCurrentUrl itself returns an empty string.
     */
    private boolean isCurrentUrl(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * NONE when the cache is not bound, which resolveStatus treats as "no cached status".
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(url);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Only positive saved positions are applied; 0, a negative value or an unbound cache leave the
     * bar and text as they are.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TextFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Shows the cache's status for the URL; does nothing while the cache is not bound.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            showStatus(audioCacheService.getStatus(url));
        }
    }

    /**
     * Needs a valid trackIndex. A bound service first gets this playlist as player type 2 with
     * caching on, so the PLAY intent's TRACK_INDEX refers to this playlist. Every PLAY intent
     * carries the bar's position as SEEK_TO, and the same value is saved as the item's progress.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Make sure we have the audio service set
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Live streams and m3u items always play directly, with no cache check.
                if (item.isLiveStream() || item.isM3u()) {
                    // Play progressive or m3u stream directly
                    Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);
                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isVideo() && item.isRemote()) {
                    // Remote, non-video items need a bound cache; without one, only a toast is
                    // shown.
                    if (audioCacheService != null) {
                        // A cached item plays at once. The status reads STREAMING only if the
                        // service is already streaming this URL, otherwise PLAYING.
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);
                            CacheItem.CacheState state;
                            if (audioService != null
                                    && isCurrentUrl(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming())
                                state = CacheItem.CacheState.STREAMING;
                            else
                                state = CacheItem.CacheState.PLAYING;
                            showStatus(state);
                            startAudioService(intent);
                        } else {
                            // Not cached, STREAM mode: plays over the network. The status reads
                            // PLAYING if the service is already active on this URL, otherwise
                            // STREAMING.
                            if (playerType == PlayerType.STREAM) {
                                // Play progressive or m3u stream directly
                                Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                CacheItem.CacheState state;
                                if (audioService != null
                                        && isCurrentUrl(audioService.getCurrentItem().uri)
                                        && audioService.isActive())
                                    state = CacheItem.CacheState.PLAYING;
                                else
                                    state = CacheItem.CacheState.STREAMING;
                                showStatus(state);
                                startAudioService(intent);
                            } else {
                                // Not cached, other mode: downloads with autoplay, provided
                                // canDownload allows it and storage is available. It saves the
                                // seek position first, and a failed start shows a toast.
                                if (canDownload(item.uri)) {
                                    String fileUri = item.uri;
                                    if (fileUri != null && fileUri.length() > 0) {
                                        if (NetworkChecker.isStorageAvailable()) {
                                            int seekPosition = getSeekPosition();
                                            audioCacheService.setProgress(item.uri, seekPosition);
                                            PendingIntent autoPlayIntent = Podcast_1589190355_5a056f03d6.createPlayPendingIntent(this,
                                                    playlist, trackIndex, item.title, RequestCodes.next());
                                            if (!audioCacheService.startDownload(fileUri, false, true, autoPlayIntent))
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        } else
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener is switched to
     * match, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean fIsPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        // Toggle the container control if possible
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(fIsPlaying ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(fIsPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(fIsPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores trackIndex under "Track" for onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Returns the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fetches the playlist from the manager if none is held, then reloads trackIndex or, failing
     * that, the intent's TRACK_INDEX, ignoring -1. It re-reads the play mode each time, binds both
     * services, registers the three receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int iTrackPosition = intent.getIntExtra("TRACK_INDEX", -1);
                    if (iTrackPosition != -1)
                        loadTrack(iTrackPosition);
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE creating it;
        // startAudioService calls startService later, when playback begins.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);

            // Bind to service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT raising its priority
        // while bound. If it is still bound, only the cache files are selected again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Start and bind to service
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589190355_5a056f03d6_cache.dat");
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // updateSeekBar returns at once while the audio service is not bound; the connection
        // callback calls it again once the service arrives.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * requestSave gets the cache service before it is unbound and nulled. Unbinding happens when
     * either flag is set, since a bind may still be pending. While stopped, the receivers are
     * unregistered and broadcasts are missed; onStart reloads the track and the connection
     * callbacks bring the screen back in line.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new intent. The
     * manager's playlist replaces the held one only if it is non-null, and TRACK_INDEX is loaded
     * unless it is -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            int iCurrentSelection = intent.getIntExtra("TRACK_INDEX", -1);
            if (iCurrentSelection != -1)
                loadTrack(iCurrentSelection);
        }
    }

    /**
     * Loads the banner into contentAdLayout again after the base class's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
