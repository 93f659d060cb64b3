/*
 * Shows a podcast's track list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built directly from four
 * resource arrays or, when it is expandable, loaded or expanded by the PlaylistManager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * handed on to the player. onStart binds both services and registers four local receivers, and
 * onStop saves state, unbinds and unregisters, so most fields that point at services are only
 * usable between those two calls. Context menu entries are keyed by group for the action and by
 * item id for the track index, and onContextItemSelected dispatches on that pair. A CacheSyncTask
 * pass brings cache entry states in line with Wi-Fi availability and the player's current track,
 * and a track-info dialog is filled by background tasks through the legacy showDialog and
 * onPrepareDialog pair.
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the adapter's row click and row context-menu listener and as the click listener for the
 * transport buttons, so the adapter and buttons reach the playlist and services only through the
 * callbacks below.
 */
public class Podcast_1589190355_5a056f03d6 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one helper serves every instance; here it only answers isParentReachable with the
     * "material" argument.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Starts at -1 as "not resolved yet"; onCreate resolves it once, and the share actions use it
     * to name the app when no track text can be built.
     */
    int appNameRes = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is null while unregistered; onStart creates and registers a receiver only when
     * its field is null, and onStop unregisters it and sets the field back to null, so a receiver
     * is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Holds one of the REQUEST_* constants between asking for a permission and its callback, with
     * -1 meaning no request is waiting; it is also passed as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; both are reset to -1 together on every path
     * that finishes or abandons a request.
     */
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created on first use by applyRepeatMode and then reused, so each later repeat-mode message
     * changes the text of the same Toast instead of making a new one.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Only set from onToolbarSwatchReady, and only when the swatch colour is not -1, so a -1
     * swatch leaves the previous colour in place.
     */
    private int toolbarColor;

    /**
     * Refers to the latest cache sync pass; startCacheSync cancels the previous one before
     * replacing it and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The track-info task in flight, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once a result is shown.
     */
    ResolveTask activeTask;
    /**
     * Volatile because the fetch error callback writes it while the UI thread reads it in
     * isNewHtml; a URI equal to it is not fetched again and gets an empty result instead. It is
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the PlaylistManager; it decides whether onStop saves the
     * playlist file and whether onRestart refreshes the list.
     */
    private boolean playlistExpandable;

    /**
     * Set to true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist turns out
     * to be expandable.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Created when the activity is constructed, so it posts to the main thread; task callbacks use
     * it to show or remove dialogs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589190355_5a056f03d6_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The fields from here to trackInfoView hold the track-info dialog's content and are saved in
     * onSaveInstanceState, so a recreated activity can show the same dialog with the same text and
     * scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's ScrollView; captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog still has work to
     * do, and it is cleared when a result is shown, the fetch is cancelled or the asset cannot be
     * opened.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated once in onCreateDialog and filled again in every onPrepareDialog call for the
     * show-info dialog.
     */
    private View trackInfoView;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the audio
     * connection callback or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is waiting, the first track (index 0) is played once the
     * service and playlist are both available; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    // Constants
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The REQUEST_* values serve at once as pendingPermissionType values, as permission request
     * codes and as the cases in onRequestPermissionsResult, so they must stay distinct and each
     * must map to a ringtone type there.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value and then checks the permission again.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * audioBinding is set before bindService so onStart does not bind again while a connection is
     * still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Set from the binder in onServiceConnected; it is null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Receives the AudioService binding and, once connected, decides whether the service adopts
     * this activity's playlist or this activity adopts the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference dereferenced, so
            // audioService can still come back null; the playlist branch below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // A player with no playlist, or an empty one, is simply given this playlist with
            // caching on and player type 2.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // When the player already holds the same playlist, this activity switches to
                    // the player's instance so current index and state come from the player, and
                    // the adapter is pointed at it; a different playlist in the player is left
                    // alone.
                    boolean playlistIsPlaying = playlist.isSameAs(audioPlaylist);
                    if (playlistIsPlaying) {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A new sync pass starts now because the pass behaves differently once
                // audioService is present, marking the player's current track.
                startCacheSync();

                // An explicit track from the intent wins over the pending flag, and both are
                // cleared after one play so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The options menu is rebuilt so goto_current_track can become visible now that the
            // player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * cacheStarted is set when onStart starts and binds the cache service, cacheBound when the
     * connection arrives; onStop unbinds when either is set.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the AudioCacheService binding, selects the cache files, passes the service to the
     * adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this podcast's own cache file; onStart
            // repeats both calls when the service is already bound.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589190355_5a056f03d6_cache.dat");
            // Caching in the player is switched on only when the player is playing this same
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // The adapter receives the cache service so rows can show download and progress state.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheManager(audioCacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
            // The adapter is detached from the cache service so rows stop querying a service that
            // is no longer connected.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheManager(null);
        }
    };

    private AudioCacheManager cacheManager;

    /**
     * Static and false unless changed elsewhere; when false, onCreateItemContextMenu adds no
     * download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * Tracks which visibility the blinker applies next; each run flips it.
     */
    private boolean currentTimeVisible = false;

    // Toggles the visibility of the current time view on every tick
    private BlinkRunnable currentTimeBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet, since setTimeText finds it lazily, so
            // the blink does nothing until then.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar and time view once a second while audio is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the player and the seek bar; the seek bar is cleared in onStop, which
            // ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the seek bar still receives -1
                    // while the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TextFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable posts itself again only while audio is playing, so after a
                    // pause or stop it ends and must be posted again to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the PlaylistManager service to load this podcast's JSON playlist file, accepting it
     * only within maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes the receiver expand the playlist instead. onCreate passes one day,
     * 86,400,000 ms, or 0 while a track-info dialog is being restored.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.LOAD", null, this, Podcast_1589190355_5a056f03d6_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589190355_5a056f03d6_playlist.json");
        loadIntent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task and item first so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a fetch in flight, then posts the dialog swap to the main
     * thread because fetch callbacks call this.
     */
    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        activeTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next showDialog
                    // for it builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    String separator = System.getProperty("line.separator");
                    // With real fetch data the song title is appended to the item title after a
                    // blank line and a stats block is built; otherwise only the item title is used
                    // and the stats section stays empty.
                    if (result != null && result != FetchResult.empty()) {
                        // For example an item titled "Show" with song title "Song" gives "Show",
                        // two line separators, then "Song"; an empty song title leaves just
                        // "Show".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        // The stats text has five lines: online or offline by whether streamStatus
                        // is non-zero, current and unique listeners, peak, maximum and bitrate.
                        builder.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // three sections for every result from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly opened dialog starts at the top; a saved scroll position only
                    // matters after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reports telephony when the manager is unavailable or the phone type is anything but
     * PHONE_TYPE_NONE; applyRingtone uses it to refuse setting a call ringtone on devices with no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Cycles the repeat mode from the playlist's current one: OFF becomes ONE_TRACK, ONE_TRACK
     * becomes ALL_TRACKS and ALL_TRACKS becomes OFF, each with its own message. The passed mode is
     * replaced in each of these cases, and with no playlist the old mode counts as OFF, so the
     * result is ONE_TRACK.
     */
    private void setNewRepeatMode(Playlist.RepeatMode newMode) {
        Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        int message = -1;
        switch (oldMode) {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                message = R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                message = R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                message = R.string.repeat_is_off;
                break;
            default:
                break;
        }

        // message stays -1 only in the default case, and then a null message reaches
        // applyRepeatMode, which shows no toast.
        applyRepeatMode(newMode, message != -1 ? getString(message) : null);
    }

    /**
     * Applies the mode to the player, then to the playlist, then stores its enum name under
     * "REPEAT_MODE" in the named preferences file; commit writes synchronously before returning.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) playlist.repeatMode = newMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev891087.app1017944.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Only a non-empty message is shown, so the repeat-mode menu items, which pass null,
        // change the mode without a toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Package-private view references; seekBar is cleared in onStop, and currentTimeView is found
     * lazily by setTimeText.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Ids for the legacy showDialog mechanism: 3 is the progress dialog shown while info is
     * fetched, 2 the dialog that shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    private static final int DIALOG_SHOW_TRACK_INFO_ID = 2;

    /**
     * Found lazily by setStatusText and cleared in playTrackAt and onStop, so the next status
     * update looks the view up again.
     */
    private TextView titleView;
    /**
     * The last status line, kept so onSaveInstanceState can store it and onCreate can put it back
     * in the view.
     */
    private String statusText;

    /**
     * Stores the text even when the view cannot be found, so it survives recreation through
     * onSaveInstanceState.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Records the pending request, then shows a rationale dialog; OK opens the system screen for
     * changing system settings, and onActivityResult resumes through requestRingtoneSet if the
     * permission was granted. Cancel, negative or back clear the pending request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev891087.app1017944"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Wraps the play intent in a service PendingIntent. Since extras do not tell PendingIntents
     * apart and flags are 0, an existing match would be reused with its old extras, so callers
     * pass a fresh request code from RequestCodes.next() for each track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an AudioService PLAY intent carrying the track index, player type 2, the playlist id
     * when there is a playlist, the PlaylistManager prefix and a non-empty title.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589190355_5a056f03d6_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) intent.putExtra("com.mivorio.dev891087.app1017944.extra.TITLE", title);

        // Lets the service reload the playlist if it has been unloaded
        Intent loadIntent = Podcast_1589190355_5a056f03d6_PlaylistManager.createLoadIntent(context, "Podcast_1589190355_5a056f03d6_playlist.json");
        // The load intent gets its own fresh request code so it does not match the play
        // PendingIntent built from the same context.
        PendingIntent loadIntentPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_LOAD_INTENT", loadIntentPendingIntent);

        return intent;
    }

    /**
     * Sets the playlist's current index even when nothing else happens, then needs both an adapter
     * item at i and a connected player before sending PLAY. Any saved progress for the item's URI
     * goes with it as SEEK_TO, so a track left at 42000 resumes there, while a value below 0 adds
     * no extra.
     */
    private void playTrackAt(int i) {
        if (playlist != null) playlist.setCurrentIndex(i);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
                // The intent's action and class come from the live service instance, so the same
                // code works for whatever AudioService subclass was bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", i);
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekTo);
                }
                startService(intent);
                // The title view is dropped so the next status update finds it again.
                titleView = null;
                // Starting the service alone does not bind it; if no binding exists yet, the play
                // intent is also used to bind.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Sets a ringtone, notification or alarm sound from track trackIndex, first asking for
     * external storage write permission if it is missing. requestType doubles as the permission
     * request code, which onRequestPermissionsResult maps back to a ringtone type. The pending
     * values are stored for that callback.
     */
    private void requestRingtoneSet(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionResult = ContextCompat.checkSelfPermission(this, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is deferred to the
            // dialog's OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field rather than requestType
                                // because the listener runs later, after the pending fields were
                                // set.
                                ActivityCompat.requestPermissions(Podcast_1589190355_5a056f03d6.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight out, using the REQUEST_* value as
                // the code for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestType);
            }
        } else {
            // With the permission already granted the ringtone is applied at once and the pending
            // fields are cleared, since no callback will follow.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when the player is connected and holds a playlist that isSameAs this one; the
     * receivers and the prev and next buttons use it to decide whether commands go to the player.
     */
    boolean isServicePlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs Settings.System.canWrite; older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks the view up on first use and skips the update when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, there is a playlist, the index is valid,
     * the track is not a live stream and, for a call ringtone, the device has telephony, showing a
     * toast and stopping at the first failure. On success SetRingtoneService gets the item, the
     * playlist folder and the ringtone type.
     */
    private void applyRingtone(int trackIndex, int ringtoneType) {
        // Only allow setting ringtone if external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeString = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeString), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeString = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; callers in this class only pass those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int textID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textID);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other states are reported as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases the type name and joins it with "event", giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + '_' + "event";
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop need a connected player, while
     * prev and next fall back to moving the local playlist when the player holds a different one.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the player this playlist and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this playlist the rewind command goes to it; otherwise
                // only the local current index moves back and the list is redrawn to show it.
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev: skip goes to the player, otherwise the local playlist
                // advances with a MANUAL trigger.
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                }
                String message = getString(newMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // null is passed because setNewRepeatMode picks the next mode itself from the
                // current one.
                setNewRepeatMode(null);
            }
        }
    }

    /**
     * Sets up the list first, then restores saved dialog and refresh state, reads the autoplay
     * extra and finally chooses where the playlist comes from, since that choice reads the
     * restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589190355_5a056f03d6_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip measuring itself on every data change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance because the field starts at -1.
        if (appNameRes == -1) appNameRes = AppNameHelper.getNameResId(this);

        boolean restoringTrackInfo = false;
        // Every saved value from onSaveInstanceState is read back here; a saved trackInfoItem also
        // counts as restoring track info even when no info dialog was showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status back also fills the title view through setStatusText.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; the value is used once a player and playlist are both
            // present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the PlaylistManager is idle, an expandable playlist is loaded from its file and a
        // fixed one is built right away from the resource arrays. When it is busy, a fresh start
        // only works out the expandable flag, and a running expansion shows refresh progress.
        if (!Podcast_1589190355_5a056f03d6_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589190355_5a056f03d6_track_types, R.array.Podcast_1589190355_5a056f03d6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is one day. When a track-info dialog is being restored, the age
                // passed is 0 instead.
                long maxAgeMillis = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // The fixed playlist uses the same id, sort order, repeat mode and detail activity
                // as the one expandPlaylist seeds, built from the four parallel resource arrays
                // for files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589190355_5a056f03d6/podcast_playlist_0";

                builder = builder.addTracks(this, R.array.Podcast_1589190355_5a056f03d6_track_files, R.array.Podcast_1589190355_5a056f03d6_track_titles, R.array.Podcast_1589190355_5a056f03d6_track_descriptions, R.array.Podcast_1589190355_5a056f03d6_track_types);
                builder.sortOrder = Playlist.SortOrder.MANUAL;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6_Episode";

                playlist = builder.build();
                // Creates the adapter for the new playlist and may start autoplay.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result, so a restored
                // instance keeps its saved values instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589190355_5a056f03d6_track_types, R.array.Podcast_1589190355_5a056f03d6_track_files);
            }
            if (Podcast_1589190355_5a056f03d6_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation; displayRotation stays -1 if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    /**
     * Called by showDialog only when no dialog exists for the id; the info dialog is kept and
     * refilled in onPrepareDialog, while the progress dialog is removed after each use so it is
     * rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag so onSaveInstanceState does not bring
                        // the dialog back after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only tidies up when a task is running; the task is cancelled
                        // with interruption and the dialog removed so it is rebuilt next time.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled each time and the progress dialog
     * starts a new fetch each time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_ID:
                // Each section below, artist, album, year, shoutcast and description, shows its
                // heading, divider and text only when its string is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (text != null) text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum );
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll is posted so it runs after the dialog has laid out
                            // its text; scrolling earlier would be clamped against an unmeasured
                            // view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // With an item waiting, a live stream is fetched with FetchTask unless its URI
                // failed before, and any other item is read with an asset or stream task; without
                // an item the progress dialog is removed on a later pass of the main loop.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            FetchTask.FetchCallback fetchListener = new FetchTask.FetchCallback() {
                                @Override
                                public void onFetchComplete(FetchResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onFetchError(String source, int code) {
                                    // The failing source is recorded so isNewHtml skips fetching
                                    // it next time.
                                    lastBadHtml = source;
                                }
                            };
                            FetchTask fetchTask = new FetchTask(fetchListener);
                            activeTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Both non-stream tasks report through this listener, which shows the
                        // dialog with an empty fetch result, so the dialog shows only the title
                        // and description.
                        SourceCallback taskListener = new SourceCallback() {
                            @Override
                            public void onSourceResult(SourceResult result) {
                                showTrackInfo(item, FetchResult.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            activeTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path, so folder "audio"
                                // and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder
                                // leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) filePath = folder + '/' + filePath;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                activeTask = null;
                                trackInfoItem = null;

                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, FetchResult.empty());
                                    }
                                });
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                            activeTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a null URL and for the one that failed last; any other URL is worth fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The share item is kept and pinned to the bar only when shareMenuEnabled, and the refresh
     * item is kept only with needRefreshAction, in which case a progress request made earlier is
     * replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument overload instead of the
        // standard one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the player holds this playlist and the playlist has
     * a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info task and drops the player reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets handled to false for items that are not dealt with here, and a built intent is started
     * once at the end; unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        final int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
        } else if (itemId == R.id.goto_current_track) {
            // Opens the episode screen for the playing track, passing the playlist through the
            // PlaylistManager; with no playing track of this playlist a toast says so.
            boolean foundTrack = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && currentIndex != -1) {
                    intent = new Intent(this, Podcast_1589190355_5a056f03d6_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    foundTrack = true;
                    Podcast_1589190355_5a056f03d6_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (!foundTrack) Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items apply the chosen mode without a toast and count as unhandled when there
            // is no playlist.
            if (playlist  != null) applyRepeatMode(Playlist.RepeatMode.OFF, null);
            else handled = false;
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist  != null) applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist  != null) applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the playlist is expanded and refresh progress
            // starts.
            saveState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            // With an active player the share text comes from its now-playing text plus the
            // current item's URI; otherwise from the local current item. If both give nothing, the
            // text names the app instead.
            String text = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    // A space separates the two parts only when the first is non-empty, so a track
                    // without now-playing text shares just its URI.
                    if (text.length() > 0) text += ' ';
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            handled = false;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (details) uri", where details are artist, album and a formatted date in that
     * order and joined by commas; for example title "Ep", artist "A" and album "B" give "Ep (A,
     * B)" and then the URI. With no title only the URI is used, and the result is always wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date for the current locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is never empty at this point, so a single space always separates it
                // from the URI.
                if (title.length() > 0) title += ' ';
                text = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The write-settings screen returns no useful result code, so the permission is checked again;
     * if granted and a request is pending, the ringtone flow resumes, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playlist state are saved on every pause so restoreScrollPosition can
     * use them later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();

        configChanging = false;
    }

    /**
     * Shows progress on the refresh item when it exists; before the menu is built, the request is
     * only remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request either way, so progress will not start later from a stale
     * flag.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the PlaylistManager with an empty playlist carrying the same id and modes as the fixed
     * one, then asks it to expand the four resource arrays and save the result to the JSON file.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the progress started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1589190355_5a056f03d6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1589190355_5a056f03d6/podcast_playlist_0";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6_Episode";
        Podcast_1589190355_5a056f03d6_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589190355_5a056f03d6_track_files);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589190355_5a056f03d6_track_titles);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589190355_5a056f03d6_track_descriptions);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589190355_5a056f03d6_track_types);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589190355_5a056f03d6_playlist.json");
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Makes this playlist the PlaylistManager's current playlist before starting the SAVE request
     * for the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.SAVE", null, this, Podcast_1589190355_5a056f03d6_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME", "Podcast_1589190355_5a056f03d6_playlist.json");
        Podcast_1589190355_5a056f03d6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * result starts as SEQUENTIAL, so the fallback chain below only runs if that start value were
     * null; as written every call returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The first call creates the adapter with the row layout, and later calls hand the existing
     * adapter the new playlist and, when bound, the cache service. Autoplay runs only when the
     * player is stopped, or paused on another playlist, because && binds tighter than ||.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589190355_5a056f03d6));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
                if (audioCacheService != null) listAdapter.setCacheManager(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // For example a player paused on this same playlist is not interrupted, while a
                // player paused on a different playlist is.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track is consumed whether or not it was played; the early return
                // below leaves autoPlayPending as it was.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the saved first visible row, defaulting to 0, from this activity's private
     * preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(savedListIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's state name and current index when there is a playlist.
     */
    private void saveState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startCacheSync() {
        // The pass before is cancelled, so onStop's cancel reaches every pass that may still run.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Runs on AsyncTask's default executor with no parameters.
        if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
    }

    /**
     * False without a cache service or with a null or empty path; otherwise it checks the file at
     * the path the cache service maps the key to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Hands the player the new playlist. When the player holds a playlist that does not match the
     * current field but isSameAs the new one, the player's current track is found in the new
     * playlist first; when it holds an unrelated playlist, nothing is handed over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // this is the player's playlist, retrieve the current track so the list
                    // view can select it
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    // The player's index is trusted only if the item there is the player's current
                    // item; otherwise the item is searched for in the new playlist by identity and
                    // then by URI, ending at -1 if not found.
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else currentTrackIndex = -1;
                    }
                    // An index that is not valid for the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The playback state is copied from the player whenever it holds any playlist, so
                // the list can show it.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the start of a configuration change before the base class builds the retained
        // instance; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An expanded playlist is expanded
        // again, and a saved one is reloaded with a maximum age of one day.
        if (!playlistExpandable) return;

        // Runs only for expandable playlists because of the early return above.
        AdLoader.onActivityRestart();

        PlaylistStatus status = Podcast_1589190355_5a056f03d6_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the dialog and refresh state read back in onCreate; the scroll position is taken from
     * the live view only while the info dialog is showing, otherwise the last stored value is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Feature switches that gate the share menu item, the share context entry and the three
     * ringtone-type entries; all start as false here.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareContextEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Reads the play mode, binds the player with a START intent and starts and binds the cache
     * service, then registers the four local receivers. LocalBroadcastManager only delivers
     * broadcasts sent within this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        // Skips binding while a bind is already pending or connected, so onStart after onStop
        // binds again only once.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589190355_5a056f03d6_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev891087.app1017944.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // playlist loaded broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync pass, then unbinds both services and unregisters all receivers. The adapter drops the
     * cache service before the field is cleared, so rows do not query an unbound service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1589190355_5a056f03d6_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also unbound, since bindService was already called for it.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // The save request goes out before the service reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int itemColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indices are ignored; otherwise the episode screen opens for the index after any
     * interstitial, with this playlist passed through the PlaylistManager.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast_1589190355_5a056f03d6_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1589190355_5a056f03d6_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's item id is the track index and its group is the action, which
     * onContextItemSelected reads back. Remote, non-local tracks not yet cached get download,
     * cancel, stream and transport entries; other tracks get play, transport and delete entries;
     * without a cache service only the title and share appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only add cache-related context menu entries if cache stuff is working
            if (audioCacheService != null) {
                boolean isCurrentTrack = false;
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal() && !audioCacheService.isCached(selectedItem.uri)) {

                    if (downloadsEnabled) {
                        boolean enableDownload = false;
                        String uri = selectedItem.uri;
                        CacheItem.CacheState cacheState;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also held back while it is streaming.
                        if (audioCacheService != null && (
                                (cacheState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING)) {
                            // buttons enabled
                            enableDownload = true;
                        }
                        if (enableDownload) {
                            // Don't add download and play if we're already streaming
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD_ONLY, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;
                    String uri = selectedItem.uri;
                    CacheItem.CacheState cacheState;
                    // Cancel is offered only while the track is downloading.
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        isDownloading = true;
                    }
                    if (isDownloading) menu.add(GROUP_CANCEL_DOWNLOAD_ONLY, index, Menu.NONE, R.string.audio_context_menu_cancel_download);

                    boolean enableStream = false;
                    uri = selectedItem.uri;
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing.
                    if (audioCacheService != null && (
                            (cacheState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING)) {
                        // buttons enabled
                        enableStream = true;
                    }
                    if (enableStream) menu.add(GROUP_STREAM_ONLY, index, Menu.NONE, R.string.audio_context_menu_stream);

                    // A track is current only when the player holds this playlist and the index is
                    // its current index.
                    isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        if (audioService.isPlaying()) menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Add stop button if player available, track is current, and audio is playing or paused
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        boolean enableRewind = false;
                        if (audioService != null && audioService.getCurrentPosition() > 0) enableRewind = true;
                        if (enableRewind) {
                            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, rewind is offered when the cache has a
                        // saved position above 0, so rewinding clears where it would resume.
                        int seekTo = audioCacheService.getProgress(selectedItem.uri);
                        if (seekTo > 0) {
                            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch reads the state stored on the playlist, not the player, to
                    // decide which transport entries to show.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
                        boolean enableRewind = false;
                        if (audioService != null && audioService.getCurrentPosition() > 0) enableRewind = true;
                        if (enableRewind) {
                            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekTo = audioCacheService.getProgress(selectedItem.uri);
                        if (seekTo > 0) {
                            menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for tracks the cache reports as cached.
                    if (selectedItem != null && audioCacheService.isCached(selectedItem.uri)) {
                        menu.add(GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareContextEnabled) {
                menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, so -1 (INVALID_POSITION) goes to the base class; everything
     * else is dispatched on the group id, and groups not listed here also go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case GROUP_RINGTONE:
                // Each ringtone-type entry asks for write-settings permission first when it is
                // missing; otherwise it goes straight to the storage permission check.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameRes));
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
                    if (intent != null) startActivity(intent);
                }
                break;
            // Play and stream-only both start the track through playTrackAt.
            case GROUP_PLAY:
            case GROUP_STREAM_ONLY:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the index is the current track of the playlist the
                    // player holds.
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) startService(intent);
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause.
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                if (intent != null) startService(intent);
                break;
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // Rewinding the playing track seeks to 0 and clears its saved position.
                        // Any other track only has its saved position cleared.
                        // playlistIsPlaying then means the list changed and needs redrawing.
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
                        playlistIsPlaying = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            playlistIsPlaying = true;
                        }
                    }
                    if (playlistIsPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Starts a download that plays the track when done, using a fresh request code so each
            // track's play PendingIntent stays distinct. With the cache service bound the call is
            // direct; otherwise a DOWNLOAD intent carries the same autoplay data.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, itemToDownload.title, requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemToDownload.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_ONLY:
                // Downloads without playing, and only for remote tracks that are not live streams.
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(itemToDownload.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", itemToDownload.uri);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD_ONLY:
                // Cancelling needs the bound cache service; no intent fallback is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case GROUP_DELETE:
                // Deletes the cached file directly when bound, otherwise through a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) audioCacheService.deleteCachedFile(selectedItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_VIEW_INFO:
                // Storing the item before showDialog matters because onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Group ids must differ from one another because the switch above dispatches on them; the
     * track index travels separately in the item id.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_ONLY = 13;
    private static final int GROUP_STREAM_ONLY = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_VIEW_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    /**
     * Ignores every player broadcast unless the player holds this playlist. A state change redraws
     * the list, a position change moves the seek bar and time text, and an error message goes to
     * the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlaying()) return;
            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                int audioType = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TextFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }

    /**
     * A status change redraws the list, and a deletion shows a toast only when the URI belongs to
     * this playlist. A load of either cache file starts a new sync pass and redraws the list, and
     * a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int itemIndex = -1;
                    if (playlist != null) itemIndex = playlist.indexOfUri(fromUri);
                    if (itemIndex != -1) {
                        Toast toast = Toast.makeText(Podcast_1589190355_5a056f03d6.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        if (toast != null) toast.show();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589190355_5a056f03d6_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1589190355_5a056f03d6.this, errorMessage, Toast.LENGTH_LONG);
                    if (toast != null) toast.show();
                }
            }
        }
    }

    /**
     * The request code is a REQUEST_* value, so it maps to a ringtone type and uses the track
     * index stored when the request was made; only the first grant result is checked. The pending
     * fields are cleared for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * touch-outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A loaded or expanded playlist is taken from the PlaylistManager, given repeat OFF and the
     * shuffle mode, synced with the player and shown; only a loaded one is saved again. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared against the old playlist before it is replaced, so the player also gets
                // the new one if it had none or was playing the old one.
                boolean isSameAsPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    savePlaylistFile();

                    if (isSameAsPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsPlayerPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isSameAsPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress stops even when the manager has no playlist to return.
                stopRefreshProgress();
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass over the playlist that brings each cache entry in line with Wi-Fi
     * availability and the player's current track, returning whether any entry changed. It reads
     * the activity's playlist and service fields from the worker thread, and onPostExecute redraws
     * the list only for an uncancelled pass that changed something.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Each loop checks isCancelled, so startCacheSync and onStop can end a pass between
            // tracks.
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                boolean wifiAvailable = NetworkChecker.isOnWifi();
                boolean autoDownloadEnabled = NetworkChecker.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is used as the
                    // current item for comparison.
                    AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            // A persistent entry stays persistent only on Wi-Fi with its file
                            // present; a downloaded entry becomes persistent under those
                            // conditions and is reset to NONE otherwise.
                            if (item.persistent) {
                                if (!(wifiAvailable && cachedFileExists(item.filePath))) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAvailable && cachedFileExists(item.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state was read before the changes above, so the checks below use
                            // the state the entry had when the pass reached it.
                            CacheItem.CacheState playlistItemState = item.state;

                            // With auto-download on, a queued remote track that is not a live
                            // stream starts downloading.
                            if (autoDownloadEnabled && playlistItemState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    audioCacheService.downloadFile(playlistItem.uri, false);
                                }
                            } else if ((playlistItemState == CacheItem.CacheState.PLAYING || playlistItemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current track gets STREAMING, PLAYING or PAUSED from the
                        // player; when the player is neither playing nor paused the entry is left
                        // as it is.
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState newState;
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
                    // Without a player only persistence is brought in line, with the same rules as
                    // the branch above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem item = audioCacheService.getCacheItem(uri);
                            if (item.persistent) {
                                if (wifiAvailable && cachedFileExists(item.filePath)) continue;
                                audioCacheService.setPersistent(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (wifiAvailable && cachedFileExists(item.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
