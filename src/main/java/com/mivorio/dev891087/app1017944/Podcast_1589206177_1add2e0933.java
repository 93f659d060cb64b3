/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and turns row taps, context-menu picks, toolbar
 * items and button clicks into intents or direct calls on those services. The playlist is built
 * either straight from four resource arrays or, when expandable, through a playlist manager
 * service that loads, expands and saves it and replies with local broadcasts handled by
 * PlaylistManagerReceiver. Bindings and receivers are set up in onStart and released in onStop. A
 * SyncCacheTask reconciles cache entries with Wi-Fi, file presence and playback state whenever a
 * service connects or a cache file loads. Track info and ringtone actions run multi-step flows
 * through dialogs, permission requests and result callbacks that share the trackInfo* and pending*
 * fields.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so list rows and buttons all route back into this activity.
 */
public class Podcast_1589206177_1add2e0933 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppNameHelper; the share
     * fallbacks pass it to AppNameHelper.getName.
     */
    int appNameRes = -1;

    /**
     * Gates the download entries of the row context menu; while false, remote uncached items get
     * no download or download-and-play entry.
     */
    private static boolean offlineCacheEnabled = false;

    /**
     * Ringtone request waiting on a permission: type 1, 2 or 3 (ringtone, notification, alarm) and
     * the row position. -1 in either means nothing is pending; each deny, cancel or finished
     * permission result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Wraps the play intent as a service PendingIntent with the caller's request code;
     * GROUP_PLAY_AFTER_DOWNLOAD hands it to the cache download as its autoplay intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent aimed at AudioService with the track index, player type 2 and the
     * playlist manager's action prefix; the playlist id and title are added only when present. It
     * also embeds a PendingIntent for the manager's load of this screen's playlist file, so
     * whoever receives the play intent can trigger that load.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1589206177_1add2e0933_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1589206177_1add2e0933_PlaylistManager.createLoadIntent(context,
                "Podcast_1589206177_1add2e0933_playlist.json");
        // Each embedded load PendingIntent gets its request code from RequestCodes.next() instead
        // of a fixed number.
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Produces share text for an item. With a title it appends a parenthesised group of whichever
     * of artist, album and date are non-empty, then a space and the URI; without a title it uses
     * the URI alone. The message always goes through the listening_to format string, so a null
     * item formats an empty message.
     */
    private String buildTrackDescription(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Ep 5", artist "Ann", no album and no date gives "Ep 5 (Ann) "
                // followed by the URI; with only a date, the group holds just the formatted date,
                // with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and is shown by DateUtils as
                            // an abbreviated date in the device's locale format.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // This branch requires a non-empty title and only appends to it, so the separating
                // space before the URI is always added.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                message = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Runs the storage-permission step of the ringtone flow. The type and position are stored
     * first so the later permission result can finish the job, and the type doubles as the request
     * code that onRequestPermissionsResult switches on. If the permission is already held, the
     * sound is set at once and the pending state cleared.
     */
    private void requestStoragePermissionThenSetRingtone(int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, a confirmation dialog explains the need first;
            // only OK issues the request, while Cancel or dismissing the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionType as request code,
                                        // because this callback runs after the enclosing call has
                                        // returned.
                                        ActivityCompat.requestPermissions(Podcast_1589206177_1add2e0933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
            // any other code sets nothing but still clears the pending state.
            switch (type) {
                case 1:
                    startSetRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing
     * maxAgeMillis as MAX_AGE_MILLISECS; the receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * branches handle the outcomes.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.LOAD",
                null, this, Podcast_1589206177_1add2e0933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME",
                "Podcast_1589206177_1add2e0933_playlist.json");
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * State of the track info dialog (dialog 2). showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and onSaveInstanceState with onCreate carries them across
     * recreation, so the dialog is rebuilt with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched and the running fetch task; both are cleared when a result
     * arrives, when the progress dialog is cancelled and in onDestroy. A non-null item saved in
     * the bundle makes onCreate treat a fetch as still wanted.
     */
    AudioItem gettingTrackInfoItem;
    ResolveTask trackInfoTask;
    /**
     * Source reported by the last failed fetch; isNewHtml compares a URL against it so a live
     * stream whose fetch just failed is not fetched again. It is volatile, so a write from the
     * fetch error callback on any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Called by the fetch callbacks with the finished result. The task fields are cleared at once,
     * and the UI work is posted to handler, which runs it on the thread that created the activity.
     * The runnable closes progress dialog 3, fills the trackInfo* fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText;
                    // A null result, or the very object FetchResult.empty() returns, leaves only
                    // the item title and an empty stream-status block, which onPrepareDialog then
                    // hides.
                    if ((result == null) || (result == FetchResult.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song title, joined with the platform line separator.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // Builds five status lines: online or offline from streamStatus (non-zero
                        // reads as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll offset so a newly fetched track opens at the top instead
                    // of at the previous track's position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, whichever exist, then
     * saves its enum name under REPEAT_MODE. A non-empty message is shown in one reused Toast, so
     * rapid taps replace the text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev891087.app1017944.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so the preference is stored before the toast
                // shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-key or outside-touch dismissal, which produces no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk; SyncCacheTask uses it to decide whether a cache entry may stay
     * persistent.
     */
    private boolean isCacheFileOnFileSystem(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * Repeat mode the playlist receiver applies to each playlist the manager loads or expands.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it with this activity and
     * the theme name "material".
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589206177_1add2e0933_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Parent screen class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * template with this screen's id, manual order and repeat off becomes the manager's current
     * playlist, then the EXPAND intent names the four resource arrays and the save file and asks
     * for a save after expanding. Progress starts on the refresh action; the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING replies stop it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1589206177_1add2e0933_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1589206177_1add2e0933/podcast_playlist_2";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933_Episode";
        // The template is registered before startService, so it is already the manager's current
        // playlist when the intent is handled.
        Podcast_1589206177_1add2e0933_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1589206177_1add2e0933_track_files);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1589206177_1add2e0933_track_titles);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1589206177_1add2e0933_track_descriptions);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1589206177_1add2e0933_track_types);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME",
                "Podcast_1589206177_1add2e0933_playlist.json");
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * startProgressWhenReady records a progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * refreshActionNeeded keeps the refresh item in the menu; playlistExpandable says the tracks
     * come through the manager, and gates the save in onStop and the reload in onRestart.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Makes refreshList or the service connection start track 0; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Row to start playing once playlist and service are ready, read from the AutoPlayTrack extra;
     * -1 means none, and it goes back to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Gate the ringtone, notification and alarm context actions; while false, those picks do
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * Created in onCreate; all four receivers register and unregister through it, so they only see
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Its first fully visible row is saved by savePlaybackState and restored by
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist shown in the list. It is replaced when the manager publishes a loaded or
     * expanded playlist, and when the connected service already holds the same playlist, in which
     * case it is the service's own instance.
     */
    private Playlist playlist;

    /**
     * Attaches a new adapter on first use or hands the existing one the current playlist and cache
     * service, restores the saved scroll row, then runs any pending auto play. Auto play needs
     * both playlist and service; without them the request waits for a later call or for the
     * service connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589206177_1add2e0933));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Playback starts only when the service is stopped, or is paused on some other playlist,
        // so a paused episode of this list is not restarted. Example: autoPlayTrack 3 with the
        // service paused on another playlist plays track 3; paused on this playlist it plays
        // nothing. Either way the request is spent.
        if (autoPlayTrack >= 0) {
            boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                playTrack(0);
            }
        } else {
            // Nothing pending: returns before refreshPending is cleared.
            return;
        }
        refreshPending = false;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's playlist matches the screen's current one, only the playback
                // state is copied. Otherwise the new playlist must be the same playlist as the
                // service's, or the method returns without handing it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept while it still points at the item
                    // the service is playing; otherwise the playing item is looked up in the new
                    // playlist by identity, then by URI, giving -1 when nothing plays or nothing
                    // is found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that failed every lookup is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state into the new playlist keeps the context menu, which
                // reads playlist.state, in step with the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // When the service had no playlist, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            // Player type 2 is the value this screen sets on the service everywhere it drives it,
            // matching the PLAYER_TYPE extra in its intents.
            audioService.playerType = 2;
        }
    }

    /**
     * True when the screen's playlist is the one loaded in the service; the service receiver and
     * the prev and next buttons use it to choose between commanding the service and moving the
     * local cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists are adopted and pushed
     * to the list and service, a missing saved file triggers an expansion, and errors only stop
     * the refresh progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as playing.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist is read from the manager's current playlist, not from the
                // broadcast intent; null leaves the screen unchanged.
                Playlist playlist = Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589206177_1add2e0933.this.playlist = playlist;
                    Podcast_1589206177_1add2e0933.this.playlist.repeatMode = repeatMode;
                    Podcast_1589206177_1add2e0933.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1589206177_1add2e0933.this.playlist);

                    refreshList();

                    // The loaded copy is saved back through the manager, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();
                    // When the service was on the previous copy, it is switched to the new one
                    // even if syncServicePlaylist returned early.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Podcast_1589206177_1add2e0933.this.playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so items such as goto_current_track reflect the
                    // new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from resources through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case but without a save, since the expand request
                // already asked the manager to save once expanded.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1589206177_1add2e0933.this.playlist = playlist;
                    Podcast_1589206177_1add2e0933.this.playlist.repeatMode = repeatMode;
                    Podcast_1589206177_1add2e0933.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast_1589206177_1add2e0933.this.playlist);

                    refreshList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Podcast_1589206177_1add2e0933.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist was published, so an expansion reply stops the
                // spinner in every case.
                stopRefreshProgress();

            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }

                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                // Only ERROR_EXPANDING needs a UI reaction; other statuses are ignored.
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlayOrder();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under listIndex by savePlaybackState, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Connection to the playback service. On connect it reconciles playlists: an empty service
     * gets this screen's playlist, and a service already holding the same playlist gives its
     * instance to the screen and adapter, so both share one current index and state. It then
     * starts a cache sync and any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty playlist is left alone, so opening this
                // screen does not replace other playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                startSyncTask();

                // Auto play here does not check the service state the way refreshList does; either
                // path clears the request afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Starts a track through the play intent. The index is set on the playlist first, the item
     * comes from the adapter, and nothing is sent when the item or the service is missing. A saved
     * position of 0 or more from the cache service is added as SEEK_TO so playback resumes there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropping the held view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not yet bound, binding now makes the connection callback run
            // once it connects.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through the manager's
     * static current playlist rather than the intent, FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * episode screen in the task to the top, and the launch goes through AdLoader's interstitial
     * handling.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1589206177_1add2e0933_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1589206177_1add2e0933_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private boolean timeVisible = false;

    /**
     * Each run toggles the time view between visible and invisible and flips timeVisible for the
     * next run.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself one
     * second later while the service plays; once playback stops the loop ends until something
     * posts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || (seekBar == null)) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeText(TextFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * audioBound is set by the connection callback, audioBindRequested as soon as bindService is
     * called, so onStart does not bind twice and onStop unbinds even when the connection never
     * completed.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Reused by setRepeatMode so each message replaces the previous toast.
     */
    private Toast toast = null;

    /**
     * Connection to the cache service. On connect it selects the shared audio_cache.dat, preloads
     * this screen's cache file, turns caching on in the playback service when it plays this
     * playlist, gives the adapter the cache and starts a sync. On disconnect the adapter loses its
     * cache manager.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589206177_1add2e0933_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist)) {
                    audioService.setCacheEnabled(true);
                }
            }

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }

            startSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            connectedAdapterSource = null;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };

    /**
     * Each call cancels the task before it and starts a new one, so onStop's cancel reaches every
     * task that may still run.
     */
    private void startSyncTask() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new SyncCacheTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * cacheConnected and cacheBindRequested mirror audioBound and audioBindRequested for the cache
     * service. Each receiver field stays null while unregistered, which onStart checks to register
     * each one once.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private SyncCacheTask syncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheManager connectedAdapterSource;

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and shows it in the
     * track title view, looking the view up only when no reference is held.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id and
     * an action constant as its group, which onContextItemSelected decodes. Without the cache
     * service only the header and, when enabled, Share appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean playlistIsPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());

            // Remote items that are neither local nor cached get download and streaming actions
            // based on their cache state; local or cached items get play controls driven by
            // playlist.state.
            if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {

                if (offlineCacheEnabled) {
                    CacheItem.CacheState downloadStatus;
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing; download-and-play is also withheld while it streams.
                    boolean ableToDownload = audioCacheService != null
                            && (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                            && downloadStatus != CacheItem.CacheState.DOWNLOADING
                            && downloadStatus != CacheItem.CacheState.DOWNLOADED
                            && downloadStatus != CacheItem.CacheState.PLAYING;
                    if (ableToDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_PLAY_AFTER_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean ableToStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                if (ableToStream) {
                    menu.add(GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // Pause and stop apply only when this playlist is in the service and the row is
                // its current index. Rewind appears when the live position is past 0, or for other
                // rows when the cache holds saved progress.
                boolean isCurrentTrack = playlistIsPlaying && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if ((audioService != null) && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Play is hidden only for the current row while the playlist state is Playing;
                // Pause also shows while Preparing, and Stop whenever the state is not Stopped.
                boolean isCurrentTrack = playlistIsPlaying && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playbackState = playlist.state;
                if (!isCurrentTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                    menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for items whose file the cache holds.
                if (item != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
        }

        // Share does not depend on the cache service.
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * First step of the ringtone flow when the app cannot write system settings. After the user
     * confirms, the system's write-settings screen for this package opens with request code 50;
     * onActivityResult then rechecks and continues with the stored type and position. Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev891087.app1017944"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases the code treats writing
     * settings as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Decodes picks built by onCreateItemContextMenu: the item id is the row position and the
     * group picks the action. An id of -1 and unknown groups go to the superclass; every handled
     * group returns true even when its guards make it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Downloads only remote, non-live items. Without a bound cache service the request
            // goes as an intent to AudioCacheService with autoplay off; otherwise the bound
            // service is called directly.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        String url = audioItem.uri;
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", url);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(url, false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
            case GROUP_STREAM:
            case GROUP_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download, then play: a PendingIntent that starts this track is built first and
            // handed to the cache service as the autoplay intent, by intent or by direct call
            // depending on whether the service is bound. A null PendingIntent shows an error toast
            // instead.
            case GROUP_PLAY_AFTER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(
                                this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService == null) {
                                String url = audioItem.uri;
                                Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", url);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Pause and stop act only when the row is the current track of this playlist in the
            // service; otherwise the pick is ignored.
            case GROUP_PAUSE:
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the live player to 0 when the row is current, and resets the row's
            // saved progress to 0 in the cache when it is bound. The list refreshes only when
            // something was reset.
            case GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playlistIsPlaying) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Shares the row's description as plain text; the braces give this case's intent
            // variable its own scope.
            case GROUP_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = buildTrackDescription(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppNameHelper.getName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(url);
                        }
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 reads
            // gettingTrackInfoItem and starts the matching fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound type checks write-settings first and runs the storage step only once that
            // is granted; the type codes 1, 2 and 3 travel through both steps.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Last step of the ringtone flow. It refuses with a toast when external storage is not
     * mounted, the item is a live stream, or a ringtone is asked for on a device without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                // AudioItem is Parcelable (onCreate reads one with getParcelable), so the whole
                // item travels in the intent.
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
    }

    /**
     * Returns the display name used in the toasts; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                textID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textID);
    }

    /**
     * Sets up the list, restores dialog and progress state from the bundle, reads the auto-play
     * request and obtains the playlist. The bundle is read before the playlist request so the
     * load's max age can depend on the track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean wantFetchTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589206177_1add2e0933_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getNameResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must stay identical to those written in onSaveInstanceState; a mismatch
            // restores null without any error.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch running when the activity was destroyed leaves its item in the bundle, which
            // marks a fetch as wanted.
            wantFetchTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The refresh-then-play path starts off for each new instance.
        refreshPending = false;

        // When the manager is already loading or expanding, no new request or build happens here
        // and the playlist is left to the receiver.
        if (!Podcast_1589206177_1add2e0933_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the tracks go through the manager; otherwise the playlist is built
            // here from the four resource arrays with manual order and repeat off, and the list is
            // filled at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589206177_1add2e0933_track_types, R.array.Podcast_1589206177_1add2e0933_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Normally a saved playlist up to one day (DAY_IN_MILLIS) old is accepted. While
                // the track-info dialog is being restored or fetched, a max age of 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !wantFetchTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589206177_1add2e0933/podcast_playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Podcast_1589206177_1add2e0933_track_files,
                        R.array.Podcast_1589206177_1add2e0933_track_titles,
                        R.array.Podcast_1589206177_1add2e0933_track_descriptions,
                        R.array.Podcast_1589206177_1add2e0933_track_types);
                tracksBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933_Episode";
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // With a bundle, the expandable flags were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589206177_1add2e0933_track_types, R.array.Podcast_1589206177_1add2e0933_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, deferred until the menu exists
            // if needed.
            if (Podcast_1589206177_1add2e0933_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded by its flag or null field, so a second onStart without
     * onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);
        // The playback service is only bound here, so BIND_AUTO_CREATE keeps it alive while bound;
        // playback intents sent later with startService start it.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev891087.app1017944.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && (audioCacheService != null)) {
            // Already connected: only the cache files are reselected, since onServiceConnected
            // will not run again.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589206177_1add2e0933_cache.dat");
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
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev891087.app1017944.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves the playlist when expandable and the manager is not busy, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The adapter loses its
     * cache manager and a cache save is requested before audioCacheService is nulled, since
     * requestSave receives that reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1589206177_1add2e0933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Held views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch and drops the service reference; bindings and receivers
     * were released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True when url is non-null and differs from the source stored by the last fetch error.
     * Example: after a failed fetch whose reported source is X, asking for X again opens the
     * dialog without fetching, while stream Y is still fetched.
     */
    private boolean isNewHtml(String url) {
        String html = lastBadHtml;
        return (url != null) && !url.equals(html);
    }

    private String statusText;

    /**
     * Follows playback broadcasts, but only while the service plays this screen's playlist;
     * broadcasts about any other playlist are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.STATE");
                intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text when the seek bar exists; a
                // missing position reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TextFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title text.
                String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps the list in step with cache changes: status changes and cache-file loads refresh rows,
     * and deleting a file that belongs to this playlist shows a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        // Only deletions of URIs found in this playlist produce the toast; -1
                        // means the URI is not in it.
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1589206177_1add2e0933.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen uses trigger a resync; loads of any
                    // other file are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1589206177_1add2e0933_cache.dat")) {
                        startSyncTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1589206177_1add2e0933.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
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
     * True when the device reports any phone type; a missing TelephonyManager is treated as having
     * a phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view to show progress, or records the request in
     * startProgressWhenReady while the menu item does not exist yet.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and clears any deferred start, so a later menu build
     * shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the screen's playlist through the manager; the playlist itself is handed over with
     * setCurrentPlaylist and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev891087.app1017944.Podcast_1589206177_1add2e0933.PlaylistManager.action.SAVE",
                null, this, Podcast_1589206177_1add2e0933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.FILENAME",
                "Podcast_1589206177_1add2e0933_playlist.json");
        Podcast_1589206177_1add2e0933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles cache entries for this playlist on a background thread and reports whether any
     * changed. It reads playlist, audioService and audioCacheService directly from the activity.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {

        public SyncCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voidArgs) {
            boolean changed = false;

            // Nothing to reconcile without a playlist or a bound cache.
            if (playlist == null || audioCacheService == null) {
                return changed;
            }

            boolean isOnWifi = NetworkChecker.isOnWifi();
            boolean autoDownloadSetting = NetworkChecker.isAutoDownloadEnabled();

            // Without the playback service only persistence is reconciled: a persistent entry
            // loses persistence off Wi-Fi or when its file is gone, and a downloaded entry becomes
            // persistent on Wi-Fi with its file present, or is reset to NONE. Example: downloaded,
            // on Wi-Fi, file present gives persistent; downloaded while off Wi-Fi gives NONE.
            if (audioService == null) {
                int length = playlist.size();
                for (int i = 0; i < length; i++) {
                    // Checking cancellation per item lets onStop or a newer sync end the loop
                    // early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String cacheKey = item.uri;

                    if (audioCacheService.containsItem(cacheKey)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(cacheKey);
                        if (cacheItem.persistent) {
                            if (!isOnWifi || !isCacheFileOnFileSystem(cacheItem.filePath)) {
                                audioCacheService.setPersistent(cacheKey, false);
                                changed = true;
                            }
                        } else {
                            CacheItem.CacheState status = cacheItem.state;
                            if (status == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWifi && isCacheFileOnFileSystem(cacheItem.filePath)) {
                                    audioCacheService.setPersistent(cacheKey, true);
                                } else {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else {
                // With the service, the same persistence rules apply, plus playback status. When
                // the service plays another playlist, currentItem is AudioItem.empty() and
                // isCurrentItem only counts together with playlistIsPlaying.
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int length = playlist.size();

                for (int i = 0; i < length; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (!isOnWifi || !isCacheFileOnFileSystem(cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnWifi && isCacheFileOnFileSystem(cacheItem.filePath)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto download on, queued remote non-live items are downloaded
                            // now. Entries marked PLAYING or STREAMING that are not the service's
                            // current item of this playlist become STOPPED.
                            if (autoDownloadSetting && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING))
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's cache status mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the item
                        // is skipped with no change.
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState status;
                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            audioCacheService.setStatus(uri, status);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone; otherwise rows refresh only when something
            // changed.
            if (!isCancelled()) {
                if (changed && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles toolbar items. Shuffle picks and unknown ids are passed to the superclass; handled
     * ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Share text: with an active service, the now-playing text (unless it equals the
            // no_track string) plus the current item's URI; otherwise the description of the
            // playlist's current item; with neither, the app-name fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            // Repeat choices need a playlist; without one the pick goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Opens the episode screen at the service's current track of this playlist, or shows a
            // toast when this playlist is not playing or has no current index;
            // onPrepareOptionsMenu hides the item in the same cases.
            case R.id.goto_current_track: {
                boolean started = false;
                if (playlist != null && audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playlistIsPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1589206177_1add2e0933_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1589206177_1add2e0933_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Saves the scroll row and current track before the rebuild, so the list can return to
            // that row afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * Inflates the menu, forcing Share into the toolbar with its icon when shareVisible and
     * removing it otherwise. The refresh item is kept and remembered only when
     * refreshActionNeeded, and a deferred progress start is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int displayRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll row and track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For an expandable playlist, follows the manager's stored status: EXPANDED rebuilds from
     * resources, SAVED reloads the file with a one-day max age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1589206177_1add2e0933_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Handles the player buttons. Play hands this screen's playlist to the service and plays its
     * current index (0 without a playlist); pause and stop go to whatever the service is playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Prev and next command the service only when it plays this playlist; otherwise they
            // move the playlist's own cursor and refresh the list without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // the new mode; without a playlist it starts from OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is stored only while the
     * dialog shows and its scroll view exists; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row under listIndex (row 0 when none is fully visible), plus
     * the playlist state name and current track when a playlist exists, and commits synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Fills dialog 2 from the trackInfo* fields each time it shows, and for dialog 3 starts the
     * fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing to fill unless dialog 2 is meant to show and its view was inflated in
            // onCreateDialog.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each of the five sections shows its heading, divider and text when its field is
            // non-empty and hides all three otherwise, so a blank field leaves no empty heading.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the new text has been laid
                    // out.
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
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams are fetched with FetchTask unless isNewHtml rejects the URL, in which
            // case the dialog opens without stream data. Other items use AssetInfoTask for assets
            // and StreamInfoTask otherwise, and their result opens the dialog with the item's
            // title and description only.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        FetchTask.FetchCallback callback = new FetchTask.FetchCallback() {
                            @Override
                            public void onFetchComplete(FetchResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onFetchError(String source, int code) {
                                lastBadHtml = source;
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can cancel it.
                        FetchTask task = new FetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    SourceCallback callback = new SourceCallback() {
                        @Override
                        public void onSourceResult(SourceResult result) {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty. Example: folder "ep" and uri "a.mp3" open "ep/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog still opens, without metadata; the work is posted so it runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, FetchResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }

                }
            } else {
                // No item to fetch: the progress dialog is closed on a later pass of the handler
                // rather than inside its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reloads the banner into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK and cancel both clear showingTrackInfo so the dialog is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch
     * and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog; the task
                        // fields and removeDialog are touched only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows goto_current_track only when this playlist is in the service and has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && trackIndex != -1) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Group ids for the row context menu; they must stay distinct because onContextItemSelected
     * switches on them, and the item id carries the row position.
     */
    private static final int GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the
     * storage step continues with it; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestStoragePermissionThenSetRingtone(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes passed to requestPermissions, mapped to
     * ringtone, notification and alarm. Only a grant proceeds, and every outcome clears the
     * pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * A color of -1 keeps the previous toolbar color; textColor is not stored.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int textColor) {
        if (newColor != -1) {
            toolbarColor = newColor;
        }
    }

}
