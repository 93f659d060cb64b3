/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, sharing, ringtone
 * setting and track-info dialogs by binding AudioService and AudioCacheService and sending them
 * intents. The playlist is either built at once from resource arrays or obtained from the playlist
 * manager service, whose load, expand and save results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * undoes all of it and saves. The connection callbacks reconcile this screen's playlist with the
 * service's and then start CacheSyncTask, which brings cache entries in line with disk and player
 * state. Several flows share state through fields: permission steps through pendingRequestCode and
 * pendingItemIndex, and track info through trackInfoItem, trackInfoTask and the trackInfo strings
 * between dialogs 3 and 2.
 */
package com.mivorio.dev891087.app1017944;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1589204175_ca3d30b6ad
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes them and onCreate reads them
     * back. STATE_GETTING_TRACK_INFO holds the AudioItem whose lookup was still running, not a
     * flag, so a non-null value there tells onCreate that a lookup was under way.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Lowercasing "Podcast" and appending "_event" gives the constant "podcast_event", which
     * buildAnalyticsEvent returns.
     */
    private static final String ANALYTICS_EVENT_ACTION = "Podcast".toLowerCase() + "_event";
    /**
     * Static, so it is shared by every instance of this screen. onCreateItemContextMenu reads it
     * to decide whether a remote, uncached row offers the download and download-and-play entries.
     */
    private static boolean canDownload;
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" key, whether
     * up-navigation to a parent screen is possible.
     */
    private static MivorioActivity.ThemeHelper navigationHelper = new MivorioActivity.ThemeHelper();
    /**
     * The row whose track info is being looked up. It is set from the context menu before dialog 3
     * opens, read by onPrepareDialog to start the lookup, and cleared once the result is in or the
     * lookup is cancelled. onSaveInstanceState stores it only while non-null.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task for trackInfoItem. Cancelling dialog 3 and onDestroy cancel it
     * through this reference, so each path that starts a task stores it here first.
     */
    ResolveTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible. It is set just before showDialog(2) and cleared
     * by the dialog's OK button or cancel. onPrepareDialog fills the dialog only when it is true,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content of dialog 2. A null or empty value hides that section's heading, divider and text;
     * all of them are saved in the Bundle so the dialog reappears with the same content after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, and the dialog scrolls back to it when shown again; 0 means the top.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml refuses to query that uri
     * again. It is volatile, so a value written by the fetch error callback on any thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager. The
     * audio connection may replace it with the service's own instance when both describe the same
     * playlist, so references to the old object go stale.
     */
    private Playlist playlist;
    /**
     * Last status line shown in the title view; saved so it can be shown again after recreation.
     */
    private String statusText;
    private PlayerType playbackMode = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * playlistExpandable says the track list must be produced by the playlist manager rather than
     * built directly. needRefreshAction keeps the refresh menu item. refreshSpinning records a
     * spin asked for before the menu item existed. All three are saved in the Bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 is played as soon as both the playlist and the audio service are there.
     * It is reset in onCreate and cleared whenever an autoplay is done.
     */
    private boolean pendingAutoPlay;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStart checks both so it never binds twice, and onStop unbinds when either is set, so a
     * bind still under way is also released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * These view references are looked up lazily and cleared in onStop, so each lookup happens
     * again against the current layout.
     */
    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;
    private int toolbarColor;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not yet resolved; onCreate looks up the app name resource once. The share paths use
     * it as fallback text.
     */
    int fallbackTitleResId = -1;
    /**
     * The pending ringtone action: request code 1, 2 or 3 and the row index it applies to. -1 in
     * either means nothing is pending. These survive the trip through the write-settings screen
     * and the permission prompt, but are not saved in the Bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * One Toast is reused, so quick repeated repeat-mode taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause.
     */
    private boolean configChanging;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the UI thread; the lookup callbacks use it to touch dialogs
     * and fields there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to play once playlist and service are both there, taken from the "AutoPlayTrack" intent
     * extra; -1 means none. It is consumed once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int invalidCursorA = -536870913;
    private int invalidCursorB = -536870913;
    /**
     * Same pairing as cacheBound and cacheBinding, for AudioService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Gate the context-menu actions for groups 1, 2 and 3; while false, choosing one of them does
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Binds AudioService. On connect it reconciles playlists, starts a cache sync and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, and the cast assumes the
            // bound service is an AudioService.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist. A
                // service already on the same playlist wins instead: its instance is adopted so
                // the rows show its current index and state. A service on another non-empty
                // playlist is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs after the playlist step, because the sync compares each row with the
                // service's current item.
                startCacheSync();
                // An explicit autoplay row wins over pendingAutoPlay. Both are cleared afterwards,
                // so a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The menu is rebuilt because the visibility of goto_current_track depends on
            // audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds AudioCacheService, selects its cache files and gives the list adapter access to cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            // "audio_cache.dat" becomes the current cache file and this screen's own cache file is
            // preloaded; a LOADED broadcast for either name later triggers a sync.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589204175_ca3d30b6ad_cache.dat");
            // Caching is enabled on the audio service only while it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            // A sync is started here as well as on audio connect, so it runs once whichever
            // service connects last has arrived.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter is detached from the cache manager so rows stop reading from a service
            // that has gone.
            cacheBound = false;
            cacheInfoAdapterData = null;
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AudioCacheManager cacheInfoAdapterData;
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
     * space, so the row does not shift while blinking.
     */
    private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the audio service. It posts itself again after
     * 1000 ms only while the service is playing, so the loop ends on pause or stop and has to be
     * posted again to resume.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time label then reads "0:00" instead
                // of formatting -1.
                if (position != -1) {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TextFormatter.formatTime(position));
                    }
                } else {
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The request code requestCode must differ per call. With flags 0, getService returns an existing
     * PendingIntent whose Intent is equal, and Intent equality ignores extras. Two tracks sharing
     * a request code would therefore both get the first track's index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = Podcast_1589204175_ca3d30b6ad.createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, playlist id, the
     * manager's action prefix and an optional title. It also carries a PendingIntent that asks the
     * playlist manager to load the saved playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589204175_ca3d30b6ad_PlaylistManager.getActionPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1589204175_ca3d30b6ad_PlaylistManager.createLoadIntent(context, "Podcast_1589204175_ca3d30b6ad_playlist.json");
        // The load PendingIntent takes its request code from RequestCodes.next(), because with
        // flags 0 an equal Intent under a code already in use would return the existing
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string.
     * Example: title "Ep1", artist "X", no album, no date, uri "u" gives "Ep1 (X) u". Album "Y"
     * without artist gives "Ep1 (Y) u". The parentheses are added only when at least one of the
     * three is present.
     */
    private String describeTrack(AudioItem item) {
        String title;
        String text = "";
        if (item != null && (title = item.title) != null && title.length() > 0) {
            Date date;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        // The date field is parsed with DateParser and formatted for the device
                        // locale; the parsed value is used without a null check.
                        date = DateParser.parse(year);
                        // Only the date is shown, abbreviated.
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        date = DateParser.parse(year);
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    date = DateParser.parse(year);
                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title = title + ")";
            }
            // title is never empty on this branch, so a space always separates it from the uri.
            text = title.length() > 0 ? title + " " : title;
            text = text + item.uri;
        } else {
            title = "";
            if (item != null) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
            text = title;
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * requestCode is 1 ringtone, 2 notification or 3 alarm. It maps to RingtoneManager types
     * 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). The code and the item index are
     * stored before any request, because onRequestPermissionsResult reads pendingItemIndex to
     * finish the job.
     */
    private void ensureStoragePermissionThen(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // With the permission already granted, the action runs at once. Otherwise the system
        // prompt is shown, preceded by an explanation dialog when Android says a rationale is due.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive, and a cancel, drop the pending action.
                        switch (which) {
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode equals requestCode here, so the result
                                // arrives at onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Podcast_1589204175_ca3d30b6ad.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code is one of 1 to 3, which onRequestPermissionsResult maps back to
                // a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Granted path: codes 1, 2 and 3 map to ringtone types 1, 2 and 4, then the pending
            // state is cleared because no prompt is waiting.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(itemIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON. maxAgeMillis is the maximum age in
     * milliseconds; 86400000 at the call sites is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.action.LOAD", null, this, Podcast_1589204175_ca3d30b6ad_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589204175_ca3d30b6ad_playlist.json");
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called from lookup callbacks with the finished result. The task fields are cleared at once,
     * so cancelling dialog 3 afterwards cannot cancel a finished task. All dialog and field work
     * is posted to handler, so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult fetchResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // A non-empty result adds a five-line stream block (status, current and unique
                    // listeners, peak, maximum, bitrate). A non-empty song title is appended after
                    // a blank line, for example "Radio", a blank line, then "Song".
                    if (fetchResult != null && fetchResult != FetchResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = fetchResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + fetchResult.getSongTitle() : audioItem.title;
                        // Any non-zero streamStatus counts as online.
                        String statusLine = getString(fetchResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersLine = getString(R.string.metadata_current_listeners, fetchResult.currentListeners, fetchResult.uniqueListeners);
                        String peakListenersLine = getString(R.string.metadata_peak_listeners, fetchResult.peakListeners);
                        String maxListenersLine = getString(R.string.metadata_max_listeners, fetchResult.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, fetchResult.bitrate);
                        shoutcastText = statusLine + lineSeparator + currentListenersLine + lineSeparator + peakListenersLine + lineSeparator + maxListenersLine + lineSeparator + bitrateLine;
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // This path never fills artist, album or year, so those sections stay hidden;
                    // only title, stream block and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog(2) because onPrepareDialog copies them
                    // into the view.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends a running track-info lookup. The callbacks in Podcast_1589204175_ca3d30b6ad$15..$18
     * call it once their result is in.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Takes the trackInfo fields just set as the dialog's new content, so dialog 2 opens at its
     * top.
     */
    void applyTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Refreshes an open track-info dialog: its scroll view goes to trackInfoScrollY. The texts
     * are filled by onPrepareDialog when dialog 2 is shown.
     */
    void updateTrackInfoView() {
        if (this.trackInfoView != null) {
            ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, this.trackInfoScrollY);
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist object, then stores its enum name under
     * "REPEAT_MODE" in a private preferences file. A toast appears only for a non-empty message,
     * so the options-menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev891087.app1017944.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True when url differs from the last uri whose fetch failed. A null url gives false; while
     * lastBadHtml is null, any non-null url gives true.
     */
    private boolean isNewHtml(String url) {
        if (url == null) {
            return false;
        }
        if (!url.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path and the file's existence on disk decides.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pending code and row are stored first, because they must survive the trip to the system
     * write-settings screen. Its result comes back to onActivityResult under request code 50,
     * which goes on with the storage step.
     */
    private void requestWriteSettingsThen(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev891087.app1017944"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track selected when it is the same playlist.
     */
    private void cachePlaylistChanges(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service holds a playlist other than the current one but with the same
                // identity as the new one, the service's track is found in the new list. The
                // service's current index is used if it still points at the service's current
                // item. Otherwise the item is searched first by equality, then by uri.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a
                // playlist, so rows show the right play state.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // Reached unless the service holds an unrelated playlist; then the service keeps its
            // own.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    private void startCacheSync() {
        // An AsyncTask can run only once, so every sync needs a new instance. The pass before is
        // cancelled, so onStop's cancel reaches every pass that may still run.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The navigation helper decides, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Parent screens for up-navigation come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can save it. The view is looked up
     * only when needed, because titleView is cleared in onStop and in playTrackAt.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when service and playlist both exist and the service's playlist has the same
     * identity as this one; the receivers and prev/next use it to decide between steering the
     * service and moving the local index.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Plays the track at position through the service. The index is set on the playlist before
     * the playlist is handed over. A saved cache position of 0 or more is sent as SEEK_TO, so
     * playback resumes where the track was left.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, not from the playlist. Without an adapter or an item
        // nothing is sent, but the playlist's current index has already moved.
        AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                int savedPosition = this.audioCacheService.getProgress(audioItem.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Cleared so the next status update looks the view up again.
            this.titleView = null;
            // Binding with the same play intent makes sure the connection's reconciliation runs
            // when the service was not yet bound.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only API 23 and up ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * ringtoneType must be 1, 2 or 4; ringtoneTypeName throws for anything else. Each refusal (no
     * external storage, no playlist, bad index, live stream, phone ringtone without telephony)
     * ends with a long toast. Only the success path starts SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (Podcast_1589204175_ca3d30b6ad.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            // Type 4 leaves the switch and returns the alarm string; 1 and 2 return inside it, and
            // anything else throws.
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Returns the constant "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        return ANALYTICS_EVENT_ACTION;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1589204175_ca3d30b6ad_activity_title);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded at once. Without it,
     * refreshSpinning is set so onCreateOptionsMenu starts the spin once the menu exists.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a spin requested before the menu existed is dropped too.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it
     * afterwards. The settings travel through the manager's static current playlist, set from a
     * builder with the same id used in onCreate. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the refresh spin runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1589204175_ca3d30b6ad_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast_1589204175_ca3d30b6ad/podcast_playlist_1";
        playlistBuilder.sortOrder = Playlist.SortOrder.MANUAL;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad_Episode";
        Podcast_1589204175_ca3d30b6ad_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589204175_ca3d30b6ad_track_files);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589204175_ca3d30b6ad_track_titles);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589204175_ca3d30b6ad_track_descriptions);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589204175_ca3d30b6ad_track_types);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589204175_ca3d30b6ad_playlist.json");
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener;
     * later calls only swap in the playlist and cache manager. Then the saved scroll is restored
     * and any autoplay is tried.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1589204175_ca3d30b6ad));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)this.trackList.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    audioListAdapter.setCacheManager(this.audioCacheService);
                }
            }
        }
        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a track of this playlist that is paused is not restarted. Example: service
                // paused on this playlist and autoPlayTrack 2: nothing plays, and autoPlayTrack is
                // still reset to -1.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay pending the method ends here. While audioService is null, both
                // autoplay fields are kept for the connection callback.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsPlaying) {
                    this.playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * getPreferences is this activity's own private preferences file; with no saved "listIndex",
     * the list scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (this.trackLayoutManager != null) {
            int position = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible. It is stored
            // as 0, so restoring never scrolls to -1.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Besides the scroll row, the playlist's state name and current index are
                    // stored under "playerState" and "currentTrack".
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * current playlist, so that is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.action.SAVE", null, this, Podcast_1589204175_ca3d30b6ad_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589204175_ca3d30b6ad_playlist.json");
        Podcast_1589204175_ca3d30b6ad_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the row's episode screen after the interstitial step. The intent carries only the
     * index, and the playlist itself is shared through the manager's static current playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1589204175_ca3d30b6ad_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1589204175_ca3d30b6ad_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry encodes its action in the group id and its row in the item id, which
     * onContextItemSelected decodes. With the cache service bound, remote uncached rows get
     * download, stream, pause, stop and rewind entries, and other rows get play, pause, stop,
     * rewind and delete. Share is independent of the cache service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrentTrack;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (canDownload) {
                        CacheItem.CacheState cacheState;
                        // Queuing is offered unless the uri is already queued, downloading,
                        // downloaded or playing. Example: STREAMING passes, so "download" is
                        // listed but "download and play" is not.
                        boolean canQueue = this.audioCacheService != null
                                && (cacheState = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (canQueue) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the uri is streaming, downloading, downloaded or
                    // playing; NONE, QUEUED, STOPPED and PAUSED all allow it.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this playlist and the row is
                    // the playlist's current index.
                    isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    // This branch reads the state stored on the playlist, which
                    // cachePlaylistChanges copies from the service.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is listed unless this very row is playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a uri that is in the cache.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission was granted and
        // a ringtone action is pending, the storage step follows; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.ensureStoragePermissionThen(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service is given this playlist first, then told to play its current index,
                // or 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast_1589204175_ca3d30b6ad.buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev is sent to it as the rewind action.
            // Otherwise only the playlist's current index moves back and the rows are redrawn;
            // nothing starts playing.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as prev: the skip action to the service, or a manual next step on the
            // local index.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF,
            // with a toast naming the new mode. Without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Entries from other menus carry item id -1 and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog then starts the lookup for
        // trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 need write-settings access first and storage access second. When
                // write-settings is missing, its screen is opened and onActivityResult continues
                // the chain with the same code and row.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThen(1, itemId);
                    } else {
                        this.requestWriteSettingsThen(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThen(2, itemId);
                    } else {
                        this.requestWriteSettingsThen(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermissionThen(3, itemId);
                    } else {
                        this.requestWriteSettingsThen(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share text for one row, with the app name as fallback text when it
                            // comes back empty.
                            String text = this.describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppNameHelper.getName(this, this.fallbackTitleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded; a live stream has no file to
                    // cache.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The play PendingIntent gets a fresh request code so its track index is
                        // not merged with that of an earlier download.
                        PendingIntent playIntent = Podcast_1589204175_ca3d30b6ad.createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the uri, autoplay flag and play intent as
                            // extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            Podcast_1589204175_ca3d30b6ad.buildAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            // Plain download: the same two routes as download-and-play, without
                            // autoplay.
                            this.audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play both go through playTrackAt; the cache decides whether the file is
            // read from disk or streamed.
            case 14: 
            case 15: {
                this.playTrackAt(itemId);
                Podcast_1589204175_ca3d30b6ad.buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is current in the service's playlist; any
            // other row is ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // On the current track, playback seeks to 0 and the saved position is zeroed. On any
            // other row only the saved position is zeroed, so it later starts from the beginning.
            // Example: rewinding row 3 while row 1 plays zeroes row 3's saved position only.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1589204175_ca3d30b6ad_activity_title);
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        boolean wantFetchTrackInfo = false;
        // The fallback app-name resource is resolved once; after recreation the field starts at -1
        // again and is looked up anew.
        if (this.fallbackTitleResId == -1) {
            this.fallbackTitleResId = AppNameHelper.getNameResId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = bundle.getString(STATE_LAST_BAD_HTML);
            this.trackInfoItem = (AudioItem)bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                // A lookup that was running before recreation makes the load below pass a maximum
                // age of 0 instead of 24 hours.
                wantFetchTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // refreshSpinning is restored so onCreateOptionsMenu can start the spin again once the
            // menu exists.
            this.refreshSpinning = bundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY);
            this.needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and
        // arrives later by broadcast, while a plain one is built at once from the resource arrays.
        // When the manager is already busy, its result will come by broadcast anyway, and only the
        // flags are set.
        if (!Podcast_1589204175_ca3d30b6ad_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589204175_ca3d30b6ad_track_types, R.array.Podcast_1589204175_ca3d30b6ad_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo || wantFetchTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1589204175_ca3d30b6ad/podcast_playlist_1";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Podcast_1589204175_ca3d30b6ad_track_files, R.array.Podcast_1589204175_ca3d30b6ad_track_titles, R.array.Podcast_1589204175_ca3d30b6ad_track_descriptions, R.array.Podcast_1589204175_ca3d30b6ad_track_types);
                loadedBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad_Episode";
                this.playlist = loadedBuilder.build();
                this.refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start expandability is computed here; after recreation the restored
                // flags are kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589204175_ca3d30b6ad_track_types, R.array.Podcast_1589204175_ca3d30b6ad_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast_1589204175_ca3d30b6ad_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Only the rotation is read from the default display.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            // Id 3 falls out of the switch to the progress dialog built below.
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Cancel takes effect only while a lookup runs. The dialog is removed, not just
                // dismissed, so the next showDialog(3) builds it anew and onPrepareDialog starts a
                // new lookup.
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * The refresh item is kept only for expandable playlists,
     * and a spin requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is allowed the share item is always shown on the action bar with its icon;
        // otherwise it is removed from the menu.
        if (this.shareActionAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when the delayed ad load fires.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its references cleared, so a callback arriving after
        // destruction finds no pending item.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            // The menu choices set the mode with a null message, so no toast is shown; they are
            // handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service is active, the text is listening_to with the now-playing text,
                // skipped when it equals no_track, followed by a space and the current item's uri.
                // Example: now playing "Ep1" with uri "u" gives listening_to("Ep1") plus " u".
                // Otherwise the playlist's current item is described.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppNameHelper.getName(this, this.fallbackTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Opens the episode screen for the current track only when the service plays this
            // playlist and an index is set; otherwise a no_current_track toast is shown.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (playlistIsPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1589204175_ca3d30b6ad_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1589204175_ca3d30b6ad_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll row is saved before expanding, so the rebuilt list reopens at the same
            // place.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Podcast_1589204175_ca3d30b6ad.buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so a return from another screen restores it.
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream, description) shows heading, divider
     * and text only when its string is non-empty. Otherwise all three are set to GONE. For
     * dialog 3, the lookup matching the track type starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String title;
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; before that the ScrollView's content may be too short to reach
                        // the saved offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem == null) {
                // With no item, as after a restore without a running lookup, the progress dialog
                // is removed through the handler instead of starting a lookup.
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams are queried through FetchTask, unless this uri failed last
            // time; then the dialog shows without stream data.
            if (audioItem.type.isLiveStream()) {
                if (this.isNewHtml(audioItem.uri)) {
                    this.trackInfoItem = audioItem;
                    FetchTask.FetchCallback shoutcastListener = new FetchTask.FetchCallback(){

                        @Override
                        public final void onFetchComplete(FetchResult fetchResult) {
                            showTrackInfo(audioItem, fetchResult);
                        }

                        @Override
                        public final void onFetchError(String source, int code) {
                            // The failing source is stored so the next request for that uri skips
                            // the network, and the dialog shows without a stream block.
                            lastBadHtml = source;
                            showTrackInfo(audioItem, FetchResult.empty());
                        }
                    };
                    FetchTask shoutcastInfoTask = new FetchTask(shoutcastListener);
                    this.trackInfoTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.showTrackInfo(audioItem, FetchResult.empty());
                return;
            }
            this.trackInfoItem = audioItem;
            SourceCallback resolveListener = new SourceCallback(){

                @Override
                public final void onSourceResult(SourceResult sourceResult) {
                    // An empty SourceResult goes to resolveFailed; any other result shows the
                    // dialog with an empty FetchResult, that is the title and description without
                    // a stream block.
                    if (sourceResult == SourceResult.empty()) resolveFailed(audioItem); else showTrackInfo(audioItem, FetchResult.empty());
                }

                // Not a SourceCallback method: onSourceResult runs it for SourceResult.empty().
                public final void resolveFailed(final AudioItem item) {
                    // Same outcome as a finished lookup: the task fields are cleared at once and
                    // dialog 2 opens with the item's title and description only.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // Bundled assets are opened through the AssetManager, prefixed with the playlist
            // folder when one is set. Example: folder "audio" and uri "ep1.mp3" give
            // "audio/ep1.mp3".
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(resolveListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                return;
            }
            // Any other non-live item is resolved from its uri by StreamInfoTask.
            StreamInfoTask streamInfoTask = new StreamInfoTask(resolveListener);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist with a current
        // index set.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (playlistIsPlaying && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 on a grant; a denial does nothing. The
        // pending state is cleared afterwards for every code, including those handed to the
        // superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it when the manager's status is EXPANDED,
        // or reloads the saved file with a 24-hour maximum age when it is SAVED.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast_1589204175_ca3d30b6ad_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a lookup is running, so onCreate can start it again.
        if (this.trackInfoItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        bundle.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field is left as it is.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY, this.refreshSpinning);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        Intent intent;
        super.onStart();
        // The play mode preference is read again on each start, so changes made in the preferences
        // screen apply on return.
        this.playbackMode = PodcastPreferences.getPlayMode(this);
        // The audio service is bound, not started, with the START action and player type 2;
        // binding alone creates it with BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // The cache service is started and bound. The intent uses the application context.
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentCache("audio_cache.dat");
            this.audioCacheService.preloadCache("Podcast_1589204175_ca3d30b6ad_cache.dat");
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, so each start and stop pair registers and unregisters once.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev891087.app1017944.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (this.playlistExpandable && !Podcast_1589204175_ca3d30b6ad_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling the sync first keeps it from touching services that are about to be unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The adapter is detached before the unbind so rows stop reading cache state.
        AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // The save request is made while audioCacheService still refers to the bound service; it
        // is nulled just below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.progressBar = null;
        // Stops the refresh spin and forgets any pending spin request.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color was found, and the previous toolbarColor is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on
     * disk and with the current player state.
     */
    final class CacheSyncTask
    extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // Rows are redrawn only when the pass changed something and was not cancelled in the
            // meantime.
            Boolean changed = (Boolean)object;
            if (!this.isCancelled() && changed.booleanValue() && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            // Runs off the main thread, reading the playlist and both services through the
            // activity's fields.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // wifiAvailable decides whether downloaded files count at all. When it is false,
                // every downloaded flag in this playlist is cleared.
                boolean wifiAvailable = NetworkChecker.isOnWifi();
                boolean autoDownloadEnabled = NetworkChecker.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, each row is compared with
                    // AudioItem.empty(), and the current-item status step below runs only when
                    // playlistIsPlaying is true.
                    AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // Persistent entries lose persistence unless on Wi-Fi with the file
                            // present. Downloaded non-persistent entries become persistent under
                            // those same conditions and are otherwise reset to NONE.
                            if (cacheItem.persistent) {
                                if (!(wifiAvailable && cachedFileExists(cacheItem.filePath))) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && cachedFileExists(cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued remote non-live items are handed to
                            // the download queue.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(playlistItem.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState newState;
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and keeps its status when the service is
                            // stopped.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!audioCacheService.containsItem(uri)) continue;
                        CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.persistent) {
                            if (wifiAvailable && cachedFileExists(cacheItem.filePath)) continue;
                            audioCacheService.setPersistent(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (wifiAvailable && cachedFileExists(cacheItem.filePath)) {
                                audioCacheService.setPersistent(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = Podcast_1589204175_ca3d30b6ad.this.audioCacheService;
            }
            return changed;
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion is announced only when the uri belongs to this playlist.
                String uri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1589204175_ca3d30b6ad.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                // A finished load of either cache file in use here starts a new sync and redraws
                // the rows.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589204175_ca3d30b6ad_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with a non-empty message are toasted; CANCELLED is ignored.
                String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1589204175_ca3d30b6ad.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing some other playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek bar and time label follow the position from the broadcast,
                    // defaulting to 0.
                    int position = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TextFormatter.formatTime(position));
                    }
                }
            } else if (!"com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line through setStatusText, so the message is
                // also saved across recreation.
                String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev891087.app1017944.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // updateService is decided before the playlist is replaced. It stays true when the
                // service exists and either holds no playlist or holds the same one as this
                // screen, so a service on another playlist is not redirected.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589204175_ca3d30b6ad.this.playlist = playlist;
                    // The loaded playlist always gets repeat OFF and the current shuffle mode,
                    // whatever was stored with it.
                    Podcast_1589204175_ca3d30b6ad.this.playlist.repeatMode = repeatMode;
                    Podcast_1589204175_ca3d30b6ad.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1589204175_ca3d30b6ad.this.cachePlaylistChanges(Podcast_1589204175_ca3d30b6ad.this.playlist);
                    refreshTrackList();
                    // A loaded playlist is written back to the file at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Podcast_1589204175_ca3d30b6ad.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving here, because the expand request already
                // asked the manager to save; the refresh spin then stops.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589204175_ca3d30b6ad.this.playlist = playlist;
                    Podcast_1589204175_ca3d30b6ad.this.playlist.repeatMode = repeatMode;
                    Podcast_1589204175_ca3d30b6ad.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1589204175_ca3d30b6ad.this.cachePlaylistChanges(Podcast_1589204175_ca3d30b6ad.this.playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(Podcast_1589204175_ca3d30b6ad.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev891087.app1017944.Podcast_1589204175_ca3d30b6ad.PlaylistManager.broadcast.ERROR".equals(action)
                    && (status = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS")) != null) {
                // valueOf throws IllegalArgumentException for a status string that names no
                // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                // refresh spin.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    default: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

}
