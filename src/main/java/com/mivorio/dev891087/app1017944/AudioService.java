/*
 * Runs audio playback as an Android service that reacts to start-command actions (play, pause,
 * skip, stop, rewind, play a URL, set the player type) and drives a PlayerController wrapper
 * around MediaPlayer through load, prepare, start, pause and seek. Most methods share
 * playbackState, currentItem, playlist and focusState, and the pendingSource/loadedSource pair
 * records which source the player is preparing or holds. A play request for a playlist that is not
 * yet installed is parked, a load request goes out, and the intent is replayed when a playlist
 * broadcast or the cache-service connection arrives. For live streams, FetchTask and
 * MetadataLookupTask callbacks refresh the title and reschedule themselves on a shared Handler
 * within retry limits. Each state change updates the foreground notification, local broadcasts
 * and, when bound, the cache service's progress and status.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

/**
 * The service is itself the listener for focus changes and MediaPlayer events; prepareMediaPlayer
 * registers it on the controller when the player is first created.
 */
public class AudioService extends Service implements
        FocusListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Retry budgets for metadata lookups, chosen by connection type in getMaxRetries and
     * lookupCallback: once retryCount reaches 3 on Wi-Fi or 9 on mobile, no further lookup is
     * scheduled or started.
     */
    private static final int MAX_RETRIES_WIFI = 3;
    private static final int MAX_RETRIES_MOBILE = 9;
    /**
     * Delay before the next lookup after a successful one (20 s on Wi-Fi, 10 s on mobile);
     * RETRY_DELAY is the longer wait after a failed one.
     */
    private static final long WIFI_TIMEOUT_MS = 20000L;
    private static final long WIFI_RETRY_DELAY_MS = 60000L;
    private static final long MOBILE_TIMEOUT_MS = 10000L;
    private static final long MOBILE_RETRY_DELAY_MS = 30000L;
    /**
     * Delay before fetchCallback re-fetches a stream it just read a title from, so a playing
     * stream's title is polled every 15 s on Wi-Fi and every 10 s on mobile.
     */
    private static final long WIFI_PREPARE_DELAY_MS = 15000L;
    private static final long MOBILE_PREPARE_DELAY_MS = 10000L;
    /**
     * Volume multiplier set on both channels while focus is ducked; FOCUSED restores 1.0.
     */
    private static final float DUCK_VOLUME = .1f;

    /**
     * Receives stream fetch results. A non-empty title replaces the current item's title and
     * schedules the same source to be fetched again after the prepare delay, which keeps the title
     * current. An empty result or blank title hands the fetched URL to the metadata lookup path
     * instead.
     */
    private FetchTask.FetchCallback fetchCallback = new FetchTask.FetchCallback() {
        @Override
        public void onFetchComplete(FetchResult result) {
            // Dropping any earlier re-fetch first keeps at most one pending retryRunnable.
            cancelRetryRunnable();
            if (result != null && result != FetchResult.empty()) {
                String title = result.getSongTitle();

                if (title != null && !"".equals(title)) {
                    // The notification and now-playing broadcast fire only when the title differs
                    // from the current one, so repeated polls of an unchanged stream stay quiet.
                    if (currentItem == null || !title.equals(currentItem.title)) {
                        // currentItem is replaced by a rebuilt copy that carries the new title;
                        // the other fields come from the current item.
                        AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                        builder.title = title;
                        currentItem = builder.build();

                        updateNotificationText(getDisplayTitle());
                        broadcastNowPlayingText();
                    }

                    // Clearing fetchTask lets the scheduled loadSource start a new fetch, because
                    // loadSource skips a source that equals the running task's URL.
                    fetchTask = null;

                    if (isAllowedSource(currentItem.uri)) {
                        long delay = NetworkChecker.isOnWifi(AudioService.this)
                                ? WIFI_PREPARE_DELAY_MS
                                : MOBILE_PREPARE_DELAY_MS;
                        final String source = currentItem.uri;

                        if (source != null && delay > 0L && isAllowedSource(source)) {
                            // Held in retryRunnable so cancelRetryRunnable, cancelFetch and
                            // releasePlayer can remove it before it fires.
                            retryRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    loadSource(source);
                                }
                            };
                            handler.postDelayed(retryRunnable, delay);
                        }
                    }
                    return;
                }
            }

            // Empty or blank results end up here; the fetch URL is passed to lookupTrackMetadata,
            // and fetchTask is cleared afterwards so a later loadSource is not skipped as a
            // duplicate.
            if (fetchTask != null) {
                lookupTrackMetadata(fetchTask.getUrl());
                fetchTask = null;
            }
        }

        @Override
        public void onFetchError(String source, int errorCode) {
            // These two error codes mark the source as blocked. From then on isAllowedSource
            // rejects it, and loadSource uses metadata lookups for it instead of fetches.
            if (errorCode == FetchTask.ERROR_NOT_SHOUTCAST || errorCode == FetchTask.ERROR_NO_STATUS_PAGE) {
                blockedSource = source;
                cancelRetryRunnable();
            }
        }
    };

    /**
     * Receives metadata lookup results and schedules the next lookup. A usable text (non-empty and
     * not "unspecified") becomes the title and resets retryCount. Otherwise an ID3 title may be
     * used, but the attempt still counts as a failure and the next lookup waits longer. Example on
     * mobile: success waits 10 s; a failure waits 30 s and raises retryCount, and the ninth
     * failure in a row stops rescheduling.
     */
    private MetadataLookupTask.LookupCallback lookupCallback = new MetadataLookupTask.LookupCallback() {
        @Override
        public void onLookupComplete(String text, String id3) {
            boolean wifi = NetworkChecker.isOnWifi(AudioService.this);
            long timeout = wifi
                    ? WIFI_TIMEOUT_MS
                    : MOBILE_TIMEOUT_MS;

            // Floor of 10 s on the wait after a successful lookup.
            if (timeout < 10000L) {
                timeout = 10000L;
            }

            if (text != null && !"".equals(text)
                    && !"unspecified".equalsIgnoreCase(text)) {
                if (currentItem == null || !text.equals(currentItem.title)) {
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = text;
                    currentItem = builder.build();

                    updateNotificationText(getDisplayTitle());
                    broadcastNowPlayingText();
                }

                // Only a usable lookup text resets the counter, so a station that keeps answering
                // is polled without limit.
                retryCount = 0;
            } else {
                if (id3 != null && !"".equals(id3)
                        && !"unspecified".equalsIgnoreCase(id3)) {
                    if (currentItem == null || !id3.equals(currentItem.title)) {
                        AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                        builder.title = id3;
                        currentItem = builder.build();

                        updateNotificationText(getDisplayTitle());
                        broadcastNowPlayingText();
                    }
                }

                // A result that supplied only an ID3 title still counts toward the retry budget.
                retryCount++;

                long retryMs = wifi
                        ? WIFI_RETRY_DELAY_MS
                        : MOBILE_RETRY_DELAY_MS;

                // Caps the wait after a failure at 60 s.
                if (retryMs > 60000L) {
                    retryMs = 60000L;
                }

                timeout = retryMs;
            }

            // Removes any earlier delayed lookup so only the one scheduled below can run.
            cancelScheduledLookup();

            int maxRetries = wifi ? MAX_RETRIES_WIFI : MAX_RETRIES_MOBILE;

            if (retryCount < maxRetries) {
                // The next lookup targets the current item's URI, not the text that was just
                // looked up.
                scheduleDelayedLookup(currentItem.uri, timeout);
            }

            // Clearing lookupTask makes lookupTrackMetadata treat the next call as a new lookup
            // instead of comparing it with a finished query.
            lookupTask = null;
        }
    };

    /**
     * Static map from playlist id to playlist, shared by all instances of the service.
     * cachePlaylist creates it lazily, and PlaylistManagerReceiver reads from it when a
     * PLAYLIST_LOADED broadcast names an id.
     */
    private static Map<String, Playlist> playlistCache;

    @SuppressWarnings("deprecation")
    private final class NoisyAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev891087.app1017944.audio.action.PAUSE", null, context,
                        AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev891087.app1017944.extra.IGNORE_PAUSE_IF_STOPPED", true);

                // onStartCommand is called directly instead of through startService, so the pause
                // is handled synchronously inside the receiver callback.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    }
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy; exceptions
     * from either call are ignored.
     */
    private BroadcastReceiver noisyReceiver = new NoisyAudioReceiver();

    /**
     * retryPending is set while a loadCurrentItem retry after an IllegalStateException is posted,
     * so a second failure stops with an error.
     */
    private boolean retryPending;
    /**
     * errorPending is set after the first prepare error has scheduled a retry, so the next onError
     * stops instead of retrying again.
     */
    private boolean errorPending;
    /**
     * Set by onCompletion when it moves to the next track, so onPrepared replaces the notification
     * and shows the title as ticker text.
     */
    private boolean notifyOnPrepare;

    /**
     * Last text passed to lookupTrackMetadata, compared without regard to case; a new text resets
     * retryCount.
     */
    private String lastLookupText;
    private int retryCount;
    private FetchTask fetchTask;
    private ResolveTask resolveTask;
    private MetadataLookupTask lookupTask;
    private Runnable delayedLookup;
    /**
     * Holds only one blocked source; a later fetch error for another source replaces it, and
     * isAllowedSource then accepts the earlier one again.
     */
    private volatile String blockedSource;
    /**
     * Pending delayed re-fetch posted by fetchCallback.
     */
    Runnable retryRunnable;

    /**
     * True only while applyPlayerSettings has paused the player because focus was lost, which lets
     * onFocusGained and applyPlayerSettings restart it and restore the Playing state.
     */
    private boolean pausedByFocus;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    protected Playlist playlist;
    private AudioItem currentItem;
    /**
     * Type 2 enables the cache service, adds TRACK_INDEX to the notification intent, and leaves
     * the description out of the now-playing text.
     */
    int playerType;
    /**
     * Action prefix the registered playlist receiver accepts; null when no receiver is registered.
     */
    private String playlistPrefix;
    /**
     * cacheBinding is set when a bind is requested and cleared only by unbindCacheService;
     * cacheBound is set once the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private boolean cacheEnabled;
    private AudioCacheService cacheService;
    protected PlayerController player;

    /**
     * Whether the current item needs the network; controls acquiring the Wi-Fi lock in
     * loadCurrentItem and the cache state chosen when there is no player.
     */
    private boolean useWifiLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Id of the playlist the notification was last shown for; refreshNowPlaying rebuilds the
     * foreground notification only when this changes, and null forces a rebuild.
     */
    private String lastPlaylistId;
    /**
     * PLAY intent held until its playlist is loaded and, if it is still being bound, the cache
     * service is connected.
     */
    private Intent pendingPlaylistIntent;
    private PlaylistManagerReceiver playlistReceiver;

    private final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private NotificationManager notificationManager;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected int focusState = FocusState.NO_FOCUS;
    protected AudioFocusHelper audioFocusHelper = null;
    protected AudioAttributes audioAttributes = null; // if Android 5+
    protected AudioFocusRequest audioFocusRequest = null; // if Android O+
    /**
     * Source given to prepareAsync, reset to "" when preparation finishes or a new load starts;
     * isPendingSource uses it to avoid preparing the same source twice.
     */
    private String pendingSource;
    /**
     * Source that finished preparing into Playing; "" when nothing is loaded or preparation ended
     * in Paused. syncPlaybackState uses it to tell whether the player already holds the current
     * item.
     */
    private String loadedSource;
    /**
     * -1 means no seek. pendingSeekMs is a seek requested before the player could seek and is
     * applied in applyPlayerSettings; seekTargetMs is the target of a seek in progress, cleared by
     * onSeekComplete.
     */
    private int pendingSeekMs = -1;
    private int seekTargetMs = -1;
    /**
     * Last track index broadcast; playUri sets -2 for a URL played outside any playlist track.
     */
    int lastTrackIndex;
    final Handler handler = new Handler();

    /**
     * Handles replies to the playlist load request sent from handlePlayIntent, for actions that
     * start with playlistPrefix. LOADED installs the cached playlist and replays the parked PLAY
     * intent, NOT_LOADED drops the intent, and ERROR drops it and unregisters. SAVED and EXPANDED
     * leave the receiver registered.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistPrefix == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null || !action.startsWith(playlistPrefix)) {
                return;
            }

            if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
                // With no parked intent, returns before unregistering, so the receiver stays
                // registered.
                if (pendingPlaylistIntent == null) {
                    return;
                }

                String id = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.PLAYLIST_ID");

                if (id != null) {
                    Playlist playlist = AudioService.getCachedPlaylist(id);

                    if (playlist != null) {
                        // setPlaylist stops and releases the player first if the loaded playlist
                        // is not the same as the installed one.
                        setPlaylist(playlist);
                    }
                }

                // while the cache service is still binding, its connection callback handles the intent
                if (cacheBound || !cacheBinding) {
                    handlePlayIntent(pendingPlaylistIntent);
                    pendingPlaylistIntent = null;
                }
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                pendingPlaylistIntent = null;
            } else {
                // SAVED and EXPANDED do not match, so they skip this block and reach the return
                // below with the receiver still registered.
                if (!action.endsWith("broadcast.PLAYLIST_EXPANDED")
                        && !action.endsWith("broadcast.PLAYLIST_SAVED")
                        && action.endsWith("broadcast.ERROR")) {
                    String statusExtra = intent.getStringExtra("com.mivorio.dev891087.app1017944.PlaylistManager.extra.STATUS");

                    if (statusExtra != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                            case ERROR_EXPANDING:
                                break;
                        }
                    }

                    pendingPlaylistIntent = null;
                    unregisterPlaylistReceiver();
                }
                return;
            }

            // Reached only after LOADED or NOT_LOADED, so the receiver is removed once a load has
            // an outcome.
            unregisterPlaylistReceiver();
        }
    }

    /**
     * Creates the controller once, sets a partial wake lock so the CPU keeps running during
     * playback, and registers this service for its callbacks. Later calls reuse the controller and
     * reset it, falling back to forceReset when its state does not allow RESET.
     */
    private void prepareMediaPlayer() {
        if (player == null) {
            player = new PlayerController();

            Context context = getApplicationContext();
            player.beginAction(PlayerController.Action.SET_WAKE_MODE);
            player.mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

            player.onCompletionListener = this;
            player.onErrorListener = this;
            player.onPreparedListener = this;
            player.onSeekCompleteListener = this;
            // Seek-complete and info listeners are set both on the controller and directly on the
            // MediaPlayer; the other listeners only on the controller.
            player.mediaPlayer.setOnSeekCompleteListener(this);
            player.onInfoListener = this;
            player.mediaPlayer.setOnInfoListener(this);
        } else if (player.canPerform(PlayerController.Action.RESET)) {
            player.reset();
        } else {
            player.forceReset();
        }
    }

    private boolean isCurrentItemStream() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * True when the player holds a started or paused source, the only states where a position is
     * worth saving to the cache.
     */
    private boolean isPlayerBusy() {
        return player != null && (player.isPlaying() || player.isPaused());
    }

    /**
     * Index -1 means the playlist has no current track; a manual next selects one before the track
     * is loaded.
     */
    private void advanceToFirstTrack() {
        if (playlist != null && playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.Trigger.MANUAL);
        }
    }

    private void cancelFetch() {
        cancelRetryRunnable();

        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Reconciles playbackState with the player when the current item did not change. Playing with
     * the same source playing re-requests focus and re-broadcasts; Paused with the same source
     * paused resumes; Preparing this source only ensures focus. Any other combination reloads the
     * item. Example: state Paused but player null gives isPaused false, so the item is loaded
     * again.
     */
    private void syncPlaybackState() {
        boolean sameLoaded = currentItem != null
                && loadedSource != null
                && loadedSource.length() != 0
                && AudioItem.normalizeSource(loadedSource).equals(AudioItem.normalizeSource(currentItem.uri));

        if (playbackState == PlaybackState.Playing && isPlaying() && sameLoaded) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Paused && isPaused() && sameLoaded) {
            resumePlayback(false, true);
        } else if (playbackState != PlaybackState.Preparing
                || player == null
                || player.state != PlayerController.State.PREPARING
                || !isPendingSource()) {
            // loadCurrentItem broadcasts the track index itself, so this path returns before
            // updateTrackIndex.
            loadCurrentItem();
            return;
        } else {
            requestAudioFocus();
        }

        updateTrackIndex();
    }

    private static int getMaxRetries(Context context) {
        if (NetworkChecker.isOnWifi(context)) {
            return MAX_RETRIES_WIFI;
        }

        return MAX_RETRIES_MOBILE;
    }

    /**
     * Returns a binder that exposes this instance, as onServiceConnected does for the cache
     * service. Returning true from onUnbind lets later binds reach onRebind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Local broadcast of the new state, with the player type and the current item (which may be
     * null) as extras.
     */
    private void broadcastState(PlaybackState state) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev891087.app1017944.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", getPlayerType());
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.CURRENT_ITEM", currentItem);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts the notification and makes the service foreground. Without a playlist, or if
     * detailActivityClassName cannot be loaded, no notification is shown. Request code 0 with
     * FLAG_UPDATE_CURRENT means every call replaces the extras of one shared PendingIntent.
     */
    private void showForegroundNotification(String caption, String tickerText) {
        if (playlist == null) {
            return;
        }

        String activityName = playlist.detailActivityClassName;

        try {
            Class cls = Class.forName(activityName);

            Intent resultIntent = new Intent(this, cls);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The detail activity gets the current track index only for player type 2 or when its
            // class name ends in "_Episode".
            if (playerType == 2 || activityName.endsWith("_Episode")) {
                resultIntent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            }

            resultIntent.putExtra("fromNotification", true);

            PendingIntent contentIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .setPriority(Notification.PRIORITY_LOW);
            }

            notificationBuilder.setTicker(tickerText);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(caption);
            notificationBuilder.setContentIntent(contentIntent);

            Notification notification = notificationBuilder.build();

            // Unlike showNotificationText, this path calls startForeground, so the service runs in
            // the foreground whenever playback begins or the playlist changes.
            startForeground(getNotificationId(), notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a bare URL as a one-off item of type URI. Index -2 goes to any installed playlist and
     * is broadcast, so listeners see that no playlist track is selected.
     */
    private void playUri(String source, String title, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();

        builder.uri = source;
        builder.title = title;
        builder.description = description;
        builder.type = AudioItem.SourceType.URI;

        currentItem = builder.build();

        setTrackIndex(-2);
        requestAudioFocus();
        loadCurrentItem();
    }

    /**
     * Resumes the paused player. With resetTrack, it first takes the playlist's current item; if
     * differentTrack is false or no item exists, it goes through the track-change path instead and
     * returns. For a live stream, a lookup still running for another URI is cancelled while
     * retries remain. applyPlayerSettings starts the player.
     */
    private void resumePlayback(boolean resetTrack, boolean differentTrack) {
        if (playlist != null) {
            if (resetTrack) {
                lastPlaylistId = playlist.id;
                currentItem = playlist.getCurrentItem();

                if (differentTrack && currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        int maxRetries = getMaxRetries(this);

                        if (retryCount < maxRetries
                                && lookupTask != null
                                && !lookupTask.getQuery().equals(currentItem.uri)) {
                            cancelLookup();
                        }
                    } else if (currentItem.title != null && currentItem.title.length() > 0) {
                        broadcastNowPlayingText();
                    }
                } else {
                    advanceToFirstTrack();
                    notifyTrackChanged();
                    return;
                }
            }

            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);

            String title = getDisplayTitle()
                    + " (" + getString(R.string.audio_notification_playing) + ")";

            showForegroundNotification(title, null);
            applyPlayerSettings();
        } else {
            advanceToFirstTrack();
            notifyTrackChanged();
        }
    }

    /**
     * The comparison runs before refreshNowPlaying replaces currentItem with the playlist's
     * current item.
     */
    private void notifyTrackChanged() {
        boolean sameTrack = playlist != null
                && AudioItem.isSameItem(currentItem, playlist.getCurrentItem());

        refreshNowPlaying(sameTrack);
    }

    /**
     * Without a playlist there is nothing to advance to, so playback stops with an error toast and
     * broadcast.
     */
    private void playNextOrError() {
        if (playlist != null) {
            playlist.next(Playlist.Trigger.MANUAL);
            notifyTrackChanged();
        } else {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Sources are compared after normalizeSource, so two spellings of the same source count as
     * one; an empty pendingSource counts as none.
     */
    private boolean isPendingSource() {
        return currentItem != null
                && pendingSource != null
                && pendingSource.length() != 0
                && AudioItem.normalizeSource(pendingSource).equals(AudioItem.normalizeSource(currentItem.uri));
    }

    private boolean isPreparing() {
        return player != null
                && player.state == PlayerController.State.PREPARING;
    }

    /**
     * Broadcasts only when the playlist's index differs from the last one sent.
     */
    private void updateTrackIndex() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();

            if (index != lastTrackIndex) {
                lastTrackIndex = index;
                broadcastTrackChanged(index);
            }
        }
    }

    /**
     * Discarding the builder makes the next show build a new notification instead of reusing the
     * old settings.
     */
    private void cancelNotification() {
        notificationManager.cancel(getNotificationId());
        notificationBuilder = null;
    }

    /**
     * playlistPrefix is cleared as well, so a receiver instance that still gets a broadcast
     * returns at its first check.
     */
    private void unregisterPlaylistReceiver() {
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            playlistPrefix = null;
        }
    }

    /**
     * Starts the cache service and binds to it. The start keeps it running independently of this
     * binding, and cacheBinding blocks a second bind while the first is pending.
     */
    private void bindCacheService() {
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev891087.app1017944.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            startService(intent);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Acts only on a connected binding; a bind that has not connected yet is left in place with
     * cacheBinding still true.
     */
    private void unbindCacheService() {
        if (cacheBound) {
            unbindService(serviceConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
    }

    /**
     * Adds or replaces the playlist under its id; a null playlist or id is ignored.
     */
    static void cachePlaylist(Playlist playlist) {
        if (playlist != null) {
            String playlistId = playlist.id;
            if (playlistId != null) {
                if (playlistCache == null) {
                    playlistCache = PlaylistRegistry.newMap();
                }
                playlistCache.put(playlistId, playlist);
            }
        }
    }

    /**
     * Replaces only entries already cached, so a playlist that was never cached is not added here.
     */
    static void updateCachedPlaylist(Playlist playlist) {
        if (playlist != null && playlistCache != null) {
            String playlistId = playlist.id;
            if (playlistId != null && playlistCache.containsKey(playlistId)) {
                playlistCache.put(playlistId, playlist);
            }
        }
    }

    /**
     * Makes the playlist's current item the current item and chooses how to react. sameItem tells
     * whether the caller sees it as the same item as before; unchanged also needs it to be equal.
     * A new playlist id re-posts the foreground notification. Unchanged items are only reconciled;
     * same-but-not-equal items get their metadata refreshed and are reconciled; anything else
     * cancels background tasks and loads the item.
     */
    private void refreshNowPlaying(boolean sameItem) {
        if (playlist == null) {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
            return;
        }

        // Computed before currentItem is overwritten on the next line, because the comparison
        // needs the old item.
        boolean unchanged = sameItem && currentItem != null && currentItem.equals(playlist.getCurrentItem());
        currentItem = playlist.getCurrentItem();

        if (currentItem == null) {
            lastPlaylistId = null;
            stopWithError(getString(R.string.no_current_track));
            return;
        }

        boolean samePlaylist = lastPlaylistId != null && lastPlaylistId.equals(playlist.id);
        lastPlaylistId = playlist.id;

        if (!samePlaylist) {
            String title = getDisplayTitle()
                    + " (" + getString(R.string.audio_notification_playing) + ")";

            showForegroundNotification(title, null);
        }

        if (unchanged) {
            syncPlaybackState();
            return;
        }

        if (sameItem) {
            showNotificationText(getDisplayTitle());

            // A live stream re-fetches its title, an item with a title just rebroadcasts it, and
            // an untitled item has its title resolved.
            if (currentItem.type.isLiveStream()) {
                loadSource(currentItem.uri);
            } else if (currentItem.title != null && currentItem.title.length() != 0) {
                broadcastNowPlayingText();
            } else {
                resolveItemSource();
            }

            syncPlaybackState();
            return;
        }

        cancelLookup();
        cancelResolveTask();
        cancelFetch();
        loadCurrentItem();
    }

    /**
     * Shows a toast only for a non-empty message, then stops, fully releases the player, gives up
     * focus, and broadcasts the error even when the message is null or empty.
     */
    private void stopWithError(String message) {
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        setPlaybackState(PlaybackState.Stopped);
        releasePlayer(true);
        updateAudioFocus();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev891087.app1017944.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE", message);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Resumes only when paused and the intent's item equals the current one, saving the position
     * to the cache first if the cache knows the item. Any other state or item is ignored.
     */
    final void resumeFromIntent(Intent intent) {
        if (playbackState == PlaybackState.Paused && currentItem != null) {
            AudioItem item = intent.getParcelableExtra(
                    "com.mivorio.dev891087.app1017944.extra.AUDIO_ITEM"
            );

            if (currentItem.equals(item)) {
                if (cacheService != null
                        && isPlayerBusy()
                        && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)
                        && cacheService.containsItem(currentItem.uri)) {
                    cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
                }

                requestAudioFocus();

                errorPending = false;
                retryPending = false;

                setPlaybackState(PlaybackState.Playing);

                String title = getDisplayTitle()
                        + " (" + getString(R.string.audio_notification_playing) + ")";

                showForegroundNotification(title, null);
                applyPlayerSettings();
            }
        }
    }

    /**
     * Routes a blocked source to metadata lookup; any other source starts a fetch unless a fetch
     * for the same URL is already running.
     */
    protected final void loadSource(String source) {
        if (source == null) {
            return;
        }

        if (!isAllowedSource(source)) {
            lookupTrackMetadata(source);
        } else {
            if (fetchTask != null && source.equals(fetchTask.getUrl())) {
                return;
            }

            fetchTask = new FetchTask(fetchCallback);

            if (fetchTask != null) {
                fetchTask.execute(source);
            }
        }
    }

    /**
     * Playing pauses the player and stores the position. Preparing only marks Paused, so
     * onPrepared will not start playback. Paused does nothing. Stopped loads the current item and
     * marks it Paused, so preparation completes without playing, unless ignoreIfStopped is set.
     */
    final void pausePlayback(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.canPerform(PlayerController.Action.PAUSE)) {
                // The state changes before the player pauses, so setPlaybackState records the
                // position as PAUSED in the cache.
                setPlaybackState(PlaybackState.Paused);

                player.pause();

                if (cacheService != null && currentItem != null
                        && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)) {
                    cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
                }
            } else {
                return;
            }
        } else if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
        } else {
            if (playbackState != PlaybackState.Stopped) {
                return;
            }

            if (!ignoreIfStopped) {
                if (playlist != null) {
                    lastPlaylistId = playlist.id;
                    currentItem = playlist.getCurrentItem();
                } else {
                    lastPlaylistId = null;
                }

                // loadCurrentItem sets Preparing, and the next line changes it to Paused.
                // releasePlayer(false) drops the foreground notification and Wi-Fi lock but keeps
                // the player preparing.
                loadCurrentItem();
                setPlaybackState(PlaybackState.Paused);
                releasePlayer(false);
                updateAudioFocus();
            }

            return;
        }

        // The foreground notification, background tasks and Wi-Fi lock are released; the player
        // stays so playback can resume where it stopped.
        releasePlayer(false);
        updateAudioFocus();
    }

    /**
     * Sets the playlist index when a playlist exists, and broadcasts the index even without one
     * whenever it changed.
     */
    private void setTrackIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        if (index != lastTrackIndex) {
            lastTrackIndex = index;

            broadcastTrackChanged(index);
        }
    }

    /**
     * Decides from the index before playlist.next moves it. Example: 3 items at index 2 with
     * repeat OFF give 2+1 >= 3 and no ALL_TRACKS, so playNext is 0 and playback stops. With
     * ALL_TRACKS it is 1. With ONE_TRACK the check uses index 2 itself, which is below 3, so the
     * advance value applies. When not at the end, advance is 0 only for non-automatic advance with
     * repeat OFF.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelResolveTask();
        cancelFetch();

        if (playlist == null) {
            return;
        }

        if (cacheService != null && currentItem != null) {
            // The finished item's saved progress is reset to 0 so it restarts from the beginning.
            cacheService.setProgress(currentItem.uri, 0);
        }

        int advance = playlist.advanceMode != Playlist.AdvanceMode.AUTOMATIC
                && playlist.repeatMode == Playlist.RepeatMode.OFF ? 0 : 1;

        int playNext = playlist.currentIndex != -1
                && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? playlist.currentIndex : playlist.currentIndex + 1)
                >= playlist.items.size()
                ? playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 1 : 0
                : advance;

        playlist.next(Playlist.Trigger.AUTOMATIC);

        if (playNext != 0) {
            // The old notification is cancelled, and notifyOnPrepare makes onPrepared post a new
            // foreground one with the new title as ticker.
            cancelNotification();
            notifyOnPrepare = true;
            notifyTrackChanged();
            return;
        }

        // stop() acts only in Playing, Paused or Preparing; the current item is then set to the
        // playlist's current one, or null when no index is selected.
        stop();

        if (playlist.getCurrentIndex() == -1) {
            currentItem = null;
        } else {
            currentItem = playlist.getCurrentItem();
        }
    }

    /**
     * Sets up the shared resources: noisy-audio receiver, local broadcasts, network checker, Wi-Fi
     * lock, notification channel and audio focus helper. Before Froyo there is no helper, and
     * focus is treated as held.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-AudioService");

        if (wifiLock != null) {
            // Without reference counting, one release drops the lock however often loadCurrentItem
            // acquired it.
            wifiLock.setReferenceCounted(false);
        }

        notificationManager = (NotificationManager) getSystemService(
                Service.NOTIFICATION_SERVICE
        );

        // From Android O a notification must name a channel, so the low-importance, silent channel
        // is created here first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.status_playing);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            focusState = FocusState.FOCUSED;
        }

        if (cacheEnabled) {
            bindCacheService();
        }
    }

    /**
     * Every task, scheduled lookup and retry runnable is cancelled before the player is released,
     * so none of them can fire and load an item after the service is gone.
     */
    @Override
    public void onDestroy() {
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }

        unbindCacheService();
        unregisterPlaylistReceiver();
        cancelLookup();
        cancelScheduledLookup();
        cancelFetch();
        cancelRetryRunnable();
        cancelResolveTask();
        handler.removeCallbacks(retryPrepareRunnable);
        setPlaybackState(PlaybackState.Stopped);
        releasePlayer(true);
        updateAudioFocus();

        super.onDestroy();
    }

    /**
     * Errors outside prepareAsync stop playback at once. The first prepare error schedules one
     * retry and sets errorPending; a second error before a successful prepare stops with an error.
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (player == null || player.lastAction != PlayerController.Action.PREPARE_ASYNC) {
            stopWithError(getString(R.string.error_accessing_audio_file));
            return true;
        }

        if (!errorPending) {
            // For a fetchable stream, the URL is fetched before retrying. An empty result and a
            // streamStatus of 0 each stop with their own message. Any other result retries the
            // prepare after 100 ms.
            if (isCurrentItemStream()
                    && isAllowedSource(currentItem.uri)) {
                // Re-fetches the failed stream's status before deciding whether to retry.
                FetchTask.FetchCallback retryCallback = new FetchTask.FetchCallback() {
                    @Override
                    public void onFetchComplete(FetchResult result) {
                        String message;

                        if (result == null || result == FetchResult.empty()) {
                            message = getString(R.string.error_accessing_audio_file);
                            stopWithError(message);
                        } else if (result.streamStatus == 0) {
                            message = getString(R.string.shoutcast_stream_offline);
                            stopWithError(message);
                        } else if (!errorPending) {
                            handler.postDelayed(retryPrepareRunnable, 100);
                            // playbackState is set directly rather than through setPlaybackState,
                            // so the brief stop sends no broadcast or cache update before
                            // loadCurrentItem sets Preparing.
                            player.forceReset();
                            playbackState = PlaybackState.Stopped;
                            errorPending = true;
                        } else {
                            message = getString(R.string.error_accessing_audio_file);
                            stopWithError(message);
                        }

                        fetchTask = null;
                    }

                    @Override
                    public void onFetchError(String source, int errorCode) {
                        if (errorCode == FetchTask.ERROR_NOT_SHOUTCAST || errorCode == FetchTask.ERROR_NO_STATUS_PAGE) {
                            blockedSource = source;
                            cancelRetryRunnable();
                        }
                    }
                };

                // fetchTask is shared with loadSource, so a running fetch is cancelled before the
                // field is replaced.
                if (fetchTask != null) {
                    fetchTask.cancel(true);
                }
                fetchTask = new FetchTask(retryCallback);
                fetchTask.execute(currentItem.uri);
                return true;
            }

            // A non-stream or blocked source retries after 10 ms without any status check.
            handler.postDelayed(retryPrepareRunnable, 10);
            player.forceReset();
            playbackState = PlaybackState.Stopped;
            errorPending = true;
            return true;
        }

        errorPending = false;

        stopWithError(getString(R.string.error_accessing_audio_file));

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Shows a toast when buffering starts; returning true marks the event as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Clears pendingSource so isPendingSource no longer matches. If a pause arrived while
     * preparing, nothing starts and the notification is removed; otherwise the state becomes
     * Playing, loadedSource records the item, and applyPlayerSettings starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        pendingSource = "";

        errorPending = false;
        retryPending = false;

        if (playbackState == PlaybackState.Paused) {
            cancelNotification();
            loadedSource = "";
        } else {
            setPlaybackState(PlaybackState.Playing);

            loadedSource = currentItem != null ? currentItem.uri : "";

            String title = getDisplayTitle()
                    + " (" + getString(R.string.audio_notification_playing) + ")";

            if (notifyOnPrepare) {
                cancelNotification();
                showForegroundNotification(title, title);
                notifyOnPrepare = false;
            } else {
                showNotificationText(title);
            }

            applyPlayerSettings();
        }

        broadcastNowPlayingText();
    }

    /**
     * Clears the seek target so getCurrentPosition reads the player again.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        seekTargetMs = -1;
    }

    /**
     * Shared retry runnable posted by onError and by loadCurrentItem's IllegalStateException
     * handler, and removed in onDestroy.
     */
    private Runnable retryPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            loadCurrentItem();
        }
    };

    /**
     * On connection, takes the cache service instance from the binder and replays a parked PLAY
     * intent if its playlist id matches the installed playlist. Together with the receiver check,
     * this replays the intent only once both the playlist and the binding are ready.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (pendingPlaylistIntent != null && playlist != null) {
                String id = pendingPlaylistIntent.getStringExtra(
                        "com.mivorio.dev891087.app1017944.extra.PLAYLIST_ID"
                );

                if (id != null && id.equals(playlist.id)) {
                    handlePlayIntent(pendingPlaylistIntent);
                    pendingPlaylistIntent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Dispatches each action to its handler; a null intent or unknown action does nothing.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev891087.app1017944.audio.action.PLAY".equals(action)) {
                handlePlayIntent(intent);
            } else if ("com.mivorio.dev891087.app1017944.audio.action.PAUSE".equals(action)) {
                boolean ignoreIfStopped = intent.getBooleanExtra(
                        "com.mivorio.dev891087.app1017944.extra.IGNORE_PAUSE_IF_STOPPED",
                        false
                );

                pausePlayback(ignoreIfStopped);
            } else if ("com.mivorio.dev891087.app1017944.audio.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev891087.app1017944.audio.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev891087.app1017944.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev891087.app1017944.audio.action.URL".equals(action)) {
                playFromUrlIntent(intent);
            } else if ("com.mivorio.dev891087.app1017944.audio.action.START".equals(action)) {
                // START only sets the player type, and with it whether the cache service is bound.
                int newType = intent.getIntExtra(
                        "com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE",
                        -1
                );

                if (newType != -1) {
                    playerType = newType;
                    setCacheEnabled(newType == 2);
                }
            } else if ("com.mivorio.dev891087.app1017944.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev891087.app1017944.audio.action.PLAY_IF_PAUSED".equals(action)) {
                resumeFromIntent(intent);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Fills in a missing title: assets are read through an AssetFileDescriptor, any other source
     * is queried as a stream. A non-empty result replaces the title; resolveTask is cleared when
     * the callback runs. An asset that cannot be opened leaves the title unchanged.
     */
    protected void resolveItemSource() {
        SourceCallback sourceCallback = new SourceCallback() {
            @Override
            public void onSourceResult(SourceResult result) {
                if (result != null && result != SourceResult.empty()) {
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = result.title;
                    currentItem = builder.build();

                    updateNotificationText(getDisplayTitle());
                    broadcastNowPlayingText();
                }

                resolveTask = null;
            }
        };

        if (currentItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(sourceCallback);
            resolveTask = task;

            try {
                String source = currentItem.uri;
                String folder;

                if (playlist != null) {
                    folder = playlist.folder;
                } else {
                    folder = "";
                }

                String assetPath;

                // Assets live under the playlist's folder when one is set. For example,
                // folder "a" and file "b.mp3" give "a/b.mp3".
                if (folder == null || "".equals(folder)) {
                    assetPath = source;
                } else {
                    assetPath = folder + "/" + source;
                }

                AssetFileDescriptor file = getAssets().openFd(assetPath);
                task.execute(file);
            } catch (IOException e) {
                e.printStackTrace();
                resolveTask = null;
            }
        } else {
            StreamInfoTask task = new StreamInfoTask(sourceCallback);
            resolveTask = task;

            task.execute(currentItem.uri);
        }
    }

    protected void cancelResolveTask() {
        if (resolveTask != null) {
            resolveTask.cancel(true);
            resolveTask = null;
        }
    }

    protected void cancelLookup() {
        cancelScheduledLookup();

        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
    }

    /**
     * Applies the focus state to the player, and is also how the resume paths actually start
     * playback. Without focus, a playing player is paused, its position saved and pausedByFocus
     * set. With focus, it sets volume, looping and any pending seek, starts the player if needed,
     * and triggers title metadata.
     */
    final void applyPlayerSettings() {
        if (player == null) {
            return;
        }

        if (focusState == FocusState.NO_FOCUS) {
            if (player.isPlaying()) {
                player.pause();

                if (cacheService != null && currentItem != null
                        && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)) {
                    cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
                }

                pausedByFocus = true;

                setPlaybackState(PlaybackState.Paused);

                String title = getDisplayTitle()
                        + " (" + getString(R.string.audio_notification_paused) + ")";

                showNotificationText(title);
            }
        } else {
            if (focusState == FocusState.DUCKED) {
                if (player.canPerform(PlayerController.Action.SET_VOLUME)) {
                    // Ducked playback runs at 0.1 volume on both channels, restored to 1.0 once
                    // focus is fully regained.
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
            } else if (player.canPerform(PlayerController.Action.SET_VOLUME)) {
                player.setVolume(1.0F, 1.0F);
            }

            if (playlist != null && player.canPerform(PlayerController.Action.SET_LOOPING)) {
                player.setLooping(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
            }

            if (pendingSeekMs != -1) {
                if (player.canPerform(PlayerController.Action.SEEK_TO)
                        && player.getCurrentPosition() != pendingSeekMs) {
                    // Set before seekTo so getCurrentPosition reports the target until
                    // onSeekComplete.
                    seekTargetMs = pendingSeekMs;
                    player.seekTo(pendingSeekMs);
                }

                // The pending seek is cleared even when the player cannot seek yet, so a seek that
                // cannot be applied here is dropped.
                pendingSeekMs = -1;
            }

            if (!player.isPlaying()) {
                if (player.canPerform(PlayerController.Action.START)) {
                    player.start();

                    // Only a pause caused by focus loss sets the state back to Playing here; other
                    // starts leave the state to their callers.
                    if (pausedByFocus) {
                        setPlaybackState(PlaybackState.Playing);

                        String title = getDisplayTitle()
                                + " (" + getString(R.string.audio_notification_playing) + ")";

                        showNotificationText(title);
                        pausedByFocus = false;
                    }
                }
            }

            if (currentItem != null) {
                // Runs on every call; loadSource skips a source whose fetch is already running, so
                // repeated calls do not start duplicate fetches.
                if (currentItem.type.isLiveStream()) {
                    loadSource(currentItem.uri);
                } else if (currentItem.title == null || currentItem.title.length() == 0) {
                    resolveItemSource();
                }
            }
        }
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    public final PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Requests focus only when not already held. Android O and later use the cached
     * AudioFocusRequest; older versions pass the gain constant. focusState changes only when the
     * helper reports success.
     */
    @SuppressWarnings("deprecation")
    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED
                    && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED
                && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.FOCUSED;
        }
    }

    /**
     * Falls back to the URI when the title is blank, and to the no-track string when there is no
     * URI.
     */
    final String getDisplayTitle() {
        if (currentItem == null
                || currentItem.uri == null
                || "".equals(currentItem.uri)) {
            return getString(R.string.no_track);
        }

        String title = currentItem.title;

        if (title == null || "".equals(title)) {
            title = currentItem.uri;
        }

        return title;
    }

    /**
     * Like getDisplayTitle, but adds the description in parentheses for player types other than 2,
     * and while preparing a network item shows the buffering text instead. Example: title "X",
     * description "Y", type 1 gives "X (Y)".
     */
    final String getNowPlayingText() {
        if (currentItem == null
                || currentItem.uri == null
                || "".equals(currentItem.uri)) {
            return getString(R.string.no_track);
        }

        String title = currentItem.title;
        if (title == null || "".equals(title)) {
            title = currentItem.uri;
        }

        if (playerType != 2
                && currentItem.description != null
                && !"".equals(currentItem.description)) {
            title += " (" + currentItem.description + ")";
        }

        if (playbackState == PlaybackState.Preparing
                && !currentItem.isAsset()
                && !currentItem.isLocalFile()) {
            title = getString(R.string.buffering);
        }

        return title;
    }

    /**
     * Loads the current item into the player and starts an asynchronous prepare. The data source
     * is an asset, a cached file, or the URI itself. It reports Preparing with a loading
     * notification and takes the Wi-Fi lock for network items. An IllegalStateException retries
     * once after 100 ms; a second one in a row stops with an error.
     */
    final void loadCurrentItem() {
        updateTrackIndex();

        // A prepare already running for this same source is left alone, unless a retry or error
        // recovery is reloading it on purpose.
        if (playbackState == PlaybackState.Preparing && !retryPending && !errorPending) {
            if (isPendingSource() && isPreparing()) {
                return;
            }
        }

        pendingSource = "";
        loadedSource = "";

        if (currentItem == null) {
            stopWithError(getString(R.string.no_track));
            return;
        }

        requestAudioFocus();

        String source;

        try {
            source = currentItem.uri;

            if (source == null) {
                stopWithError(getString(R.string.error_current_item_has_no_file));
                return;
            }

            useWifiLock = currentItem.requiresNetwork();

            prepareMediaPlayer();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(getAudioAttributes());
            } else {
                player.setLegacyStreamType();
            }

            if (currentItem.isAsset()) {
                String folder;

                if (playlist != null) {
                    folder = playlist.folder;
                } else {
                    folder = "";
                }

                String assetPath;

                if (folder == null || "".equals(folder)) {
                    assetPath = source;
                } else {
                    assetPath = folder + "/" + source;
                }

                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so it is closed even if that call throws.
                    descriptor.close();
                }
            } else {
                if (cacheService != null
                        && cacheService.isCached(source)) {
                    String cachePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                            ? cacheService.getCachedFilePath(source)
                            : cacheService.getCachedFilePath(source);

                    player.setDataSource(cachePath);
                    // Items found in the cache play from a local file and are marked PLAYING;
                    // other items stream and are marked STREAMING.
                    cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                } else {
                    player.setDataSource(source);

                    if (cacheService != null) {
                        cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                    }
                }

                if (currentItem.type.isLiveStream()) {
                    // Live streams start a title fetch alongside the prepare.
                    loadSource(source);
                }
            }

            setPlaybackState(PlaybackState.Preparing);

            String title = getDisplayTitle()
                    + " (" + getString(R.string.audio_notification_loading) + ")";

            showForegroundNotification(title, null);

            // Recorded before prepareAsync so a repeated load of this source during preparation
            // hits the guard above.
            pendingSource = source;
            player.prepareAsync();
            // A prepareAsync that gets past the calls above ends the retry cycle.
            retryPending = false;

            try {
                // The lock is held only for network items; a local item releases any lock left
                // from a previous stream.
                if (useWifiLock) {
                    wifiLock.acquire();
                } else if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } catch (IllegalStateException e) {
            if (!retryPending) {
                retryPending = true;
                handler.postDelayed(retryPrepareRunnable, 100);

                // The retry resets the underlying player directly, then falls back to forceReset
                // and a silent Stopped state if that reset also throws.
                if (player.canPerform(PlayerController.Action.RESET)) {
                    try {
                        player.getHandle().reset();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();

                        player.forceReset();
                        playbackState = PlaybackState.Stopped;
                    }
                } else {
                    player.forceReset();
                    playbackState = PlaybackState.Stopped;
                }
            } else {
                retryPending = false;
                e.printStackTrace();
                stopWithError(getString(R.string.audio_stream_error));
            }

            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopWithError(getString(R.string.error_accessing_audio_file));
            return;
        } catch (IOException e) {
            e.printStackTrace();
            stopWithError(getString(R.string.error_accessing_audio_file));
            return;
        }
    }

    /**
     * Returns AudioItem.empty() instead of null when no item is set.
     */
    public final AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }

        return AudioItem.empty();
    }

    /**
     * A requested seek is reported before the player's own position. Example: seekTo(30000) while
     * stopped stores a pending seek, so 30000 is returned before playback begins; -1 means no
     * player.
     */
    public final int getCurrentPosition() {
        if (pendingSeekMs >= 0) {
            return pendingSeekMs;
        } else if (seekTargetMs >= 0) {
            return seekTargetMs;
        } else if (player != null) {
            return player.getCurrentPosition();
        } else {
            return -1;
        }
    }

    public final boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }

        return false;
    }

    /**
     * Reads the controller's state, not playbackState, so a Paused state with no player returns
     * false.
     */
    public final boolean isPaused() {
        return player != null
                && player.state == PlayerController.State.PAUSED;
    }

    public final boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True only for Playing or Paused.
     */
    public final boolean isActive() {
        return playbackState != PlaybackState.Stopped
                && playbackState != PlaybackState.Preparing;
    }

    public final boolean isStreaming() {
        return player != null && player.isStreaming();
    }

    public final boolean isCacheAttached() {
        return player != null && player.isCacheAttached();
    }

    /**
     * -1 when not playing or paused, 0 when the controller does not allow reading the duration,
     * otherwise the MediaPlayer's duration.
     */
    public final int getDuration() {
        if (player != null
                && (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused)) {
            player.beginAction(PlayerController.Action.GET_DURATION);

            if (player.canPerform(PlayerController.Action.GET_DURATION)) {
                return player.mediaPlayer.getDuration();
            }

            return 0;
        }

        return -1;
    }

    /**
     * SEQUENTIAL is reported when no playlist is installed.
     */
    public final Playlist.ShuffleMode getPlayOrder() {
        return playlist != null
                ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    final void broadcastNowPlayingText() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev891087.app1017944.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.NOW_PLAYING_TEXT", getNowPlayingText());

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Seeks at once while playing or paused; otherwise the position is stored and applied by
     * applyPlayerSettings once the player runs.
     */
    public final void seekTo(int position) {
        if (player != null
                && player.canPerform(PlayerController.Action.SEEK_TO)
                && (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused)) {
            seekTargetMs = position;
            player.seekTo(position);
        } else {
            pendingSeekMs = position;
        }
    }

    /**
     * ONE_TRACK also sets MediaPlayer looping, so the player repeats the track itself; other modes
     * turn looping off. Without a playlist, only the player is changed.
     */
    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        if (player != null && player.canPerform(PlayerController.Action.SET_LOOPING)) {
            try {
                player.setLooping(repeatMode == Playlist.RepeatMode.ONE_TRACK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the state into the playlist, maps it to a cache status for the current URI, and
     * broadcasts it. For Playing, a player reading the cache is PLAYING, a streaming one is
     * STREAMING, and any other player gets the cache attached and counts as PLAYING. Without a
     * player, local or already cached sources count as PLAYING.
     */
    protected final void setPlaybackState(PlaybackState state) {
        playbackState = state;

        if (playlist != null) {
            playlist.state = playbackState;
        }

        if (currentItem != null && cacheService != null) {
            String source = currentItem.uri;

            if (source != null) {
                if (playbackState == PlaybackState.Stopped) {
                    cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                } else if (playbackState == PlaybackState.Playing) {
                    CacheItem.CacheState cacheState;

                    if (player != null) {
                        if (player.isPlayingFromCache()) {
                            cacheState = CacheItem.CacheState.PLAYING;
                        } else if (player.isStreaming()) {
                            cacheState = CacheItem.CacheState.STREAMING;
                        } else {
                            if (!player.isCacheAttached()) {
                                player.attachCache(cacheService.getCache());
                            }

                            cacheState = CacheItem.CacheState.PLAYING;
                        }
                    } else {
                        cacheState = !useWifiLock || cacheService.isCached(source)
                                ? CacheItem.CacheState.PLAYING
                                : CacheItem.CacheState.STREAMING;
                    }

                    cacheService.setStatus(source, cacheState);
                } else if (playbackState == PlaybackState.Paused) {
                    if (player != null
                            && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)) {
                        int pos = player.getCurrentPosition();

                        // A paused item stores its position along with the status, so a later play
                        // can continue from it.
                        cacheService.setProgressWithStatus(source, pos, CacheItem.CacheState.PAUSED);
                    } else {
                        cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                    }
                }
            }
        }

        broadcastState(state);
    }

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private final float duckVolume = DUCK_VOLUME;

    /**
     * Integer focus levels stored in focusState, from no focus up to full focus.
     */
    static final class FocusState {
        public static final int NO_FOCUS = 1;
        public static final int DUCKED = 2;
        public static final int FOCUSED = 3;

        private static final int[] VALUES = new int[]{NO_FOCUS, DUCKED, FOCUSED};
    }

    /**
     * Built once and reused for the player's attributes and for the focus request.
     */
    final AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }

        return audioAttributes;
    }

    /**
     * Built once so the request passed to abandonFocus is the same object used to request focus,
     * as Android O requires. Because playback pauses when ducked, the system notifies the app
     * through the focus listener instead of ducking it automatically.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return audioFocusRequest;
    }

    /**
     * Like pausePlayback, but never loads anything from Stopped, and Paused or Stopped states are
     * left unchanged.
     */
    final void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            if (player == null || !player.canPerform(PlayerController.Action.PAUSE)) {
                return;
            }

            setPlaybackState(PlaybackState.Paused);
            player.pause();

            if (cacheService != null && currentItem != null
                    && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)) {
                cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
            }

            releasePlayer(false);
            updateAudioFocus();
        } else if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
            releasePlayer(false);
            updateAudioFocus();
        }
    }

    /**
     * Within the first 2.5 s, or for a live stream, goes to the previous track; later it restarts
     * the current track at 0, and also resumes it if paused. Example: at 1800 ms it moves back a
     * track, at 4000 ms it seeks to 0. A prepare in progress is reset to Stopped first, which
     * leads to the previous-track branch at the end.
     */
    final void rewind() {
        if (playbackState == PlaybackState.Preparing && player != null) {
            player.forceReset();
            playbackState = PlaybackState.Stopped;
        }

        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused) {
            if (playlist != null
                    && (isCurrentItemStream()
                    || player == null
                    || player.getCurrentPosition() < 2500)) {
                playlist.previous();

                // When previous() lands on an item equal to the current one, the player seeks to 0
                // and refreshNowPlaying keeps the loaded source instead of reloading.
                boolean sameTrack = AudioItem.isSameItem(
                        currentItem,
                        playlist.getCurrentItem()
                );

                if (sameTrack && !isCurrentItemStream() && player != null
                        && player.canPerform(PlayerController.Action.SEEK_TO)) {
                    player.seekTo(0);
                    broadcastPosition(0);
                }

                refreshNowPlaying(sameTrack);
                return;
            }

            if (player != null && player.canPerform(PlayerController.Action.SEEK_TO)) {
                player.seekTo(0);
                broadcastPosition(0);
            }

            if (playbackState != PlaybackState.Paused) {
                return;
            }

            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);

            String title = getDisplayTitle()
                    + " (" + getString(R.string.audio_notification_playing) + ")";

            showForegroundNotification(title, null);
            applyPlayerSettings();
        } else if (playlist != null) {
            playlist.previous();
            notifyTrackChanged();
        }
    }

    /**
     * A prepare in progress is reset first. Outside Playing or Paused it advances through
     * playNextOrError; otherwise it advances, seeks to 0 when the new track is the same item, and
     * refreshes.
     */
    final void skip() {
        if (playbackState == PlaybackState.Preparing && player != null) {
            player.forceReset();
            playbackState = PlaybackState.Stopped;
        }

        if (playlist == null || (playbackState != PlaybackState.Playing
                && playbackState != PlaybackState.Paused)) {
            playNextOrError();
            return;
        }

        playlist.next(Playlist.Trigger.MANUAL);
        boolean sameTrack = AudioItem.isSameItem(currentItem, playlist.getCurrentItem());

        if (sameTrack && !isCurrentItemStream() && player != null
                && player.canPerform(PlayerController.Action.SEEK_TO)) {
            player.seekTo(0);
            broadcastPosition(0);
        }

        refreshNowPlaying(sameTrack);
    }

    /**
     * Does nothing when already Stopped. Otherwise it cancels background work, clears saved
     * progress, releases the player and focus, stops the service, and broadcasts the no-track
     * text.
     */
    final void stop() {
        if (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused
                || playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Stopped);

            cancelLookup();
            cancelResolveTask();
            cancelFetch();

            if (cacheService != null && currentItem != null) {
                cacheService.setProgress(currentItem.uri, 0);
            }

            releasePlayer(true);
            updateAudioFocus();

            stopSelf();
            broadcastNowPlayingText();
        } else {
            return;
        }
    }

    /**
     * Abandons focus only when it is held and the helper confirms; NO_FOCUS then prevents a second
     * abandon.
     */
    @SuppressWarnings("deprecation")
    void updateAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED
                    && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else if (focusState == FocusState.FOCUSED
                && audioFocusHelper != null
                && audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /**
     * Overwrites delayedLookup without removing an earlier runnable, so callers such as
     * lookupCallback cancel the previous one first. A null source or a non-positive delay
     * schedules nothing.
     */
    protected void scheduleDelayedLookup(final String source, long delayMs) {
        if (source == null) {
            return;
        }

        if (delayMs > 0L) {
            delayedLookup = new Runnable() {
                @Override
                public void run() {
                    lookupTrackMetadata(source);
                }
            };

            handler.postDelayed(delayedLookup, delayMs);
        }
    }

    protected void cancelScheduledLookup() {
        if (delayedLookup != null) {
            handler.removeCallbacks(delayedLookup);
            delayedLookup = null;
        }
    }

    /**
     * A playlist that is not the same as the installed one stops and fully releases the player
     * before it is installed; the new playlist takes over the current playbackState.
     */
    final void setPlaylist(Playlist newPlaylist) {
        if (playlist != null) {
            if (!playlist.isSameAs(newPlaylist)) {
                setPlaybackState(PlaybackState.Stopped);
                releasePlayer(true);
                updateAudioFocus();
            }
        }

        playlist = newPlaylist;

        if (playlist != null) {
            playlist.state = playbackState;
        }
    }

    /**
     * Restores full volume and restarts playback only when playing or paused by focus loss; a user
     * pause stays paused.
     */
    @Override
    public final void onFocusGained() {
        focusState = FocusState.FOCUSED;

        if (playbackState == PlaybackState.Playing || pausedByFocus) {
            applyPlayerSettings();
        }
    }

    /**
     * Transient loss that allows ducking lowers the volume; other losses pause through
     * applyPlayerSettings. Both apply only while the player is playing.
     */
    @Override
    public final void onFocusLost(boolean canDuck) {
        focusState = canDuck ? FocusState.DUCKED : FocusState.NO_FOCUS;

        if (player != null && player.isPlaying()) {
            applyPlayerSettings();
        }
    }

    /**
     * Ignored while preparing. The URL comes from the intent's data, and the title and description
     * from extras.
     */
    final void playFromUrlIntent(Intent intent) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused || playbackState == PlaybackState.Stopped) {
            String url = intent.getData().toString();
            String title = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TITLE");
            String description = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.DESCRIPTION");

            requestAudioFocus();
            playUri(url, title, description);
        }
    }

    /**
     * Accepts any non-null source except the one most recently blocked by a fetch error.
     */
    final boolean isAllowedSource(String source) {
        if (source != null && source.equals(blockedSource)) {
            return false;
        }

        return source != null;
    }

    /**
     * Starts a metadata lookup unless one for the same text, ignoring case, is already running. A
     * lookup for different text detaches and cancels the running one and resets retryCount. The
     * timeout is 15 s on Wi-Fi and 240 s on mobile, and nothing starts once the retry budget is
     * spent.
     */
    protected void lookupTrackMetadata(String text) {
        if (text == null) {
            return;
        }

        boolean startNewLookup = false;

        if (lookupTask != null) {
            startNewLookup = !text.equalsIgnoreCase(lookupTask.getQuery());

            if (startNewLookup) {
                lookupTask.callback = null;
                lookupTask.cancel(true);
                lookupTask = null;

                retryCount = 0;
            }
        } else {
            startNewLookup = true;
        }

        if (startNewLookup) {
            // If this is a different station than the last one, we haven't
            // failed to get a match yet.
            if (!text.equalsIgnoreCase(lastLookupText)) {
                retryCount = 0;
            }

            lastLookupText = text;

            int maxRetries = getMaxRetries(this);

            if (retryCount < maxRetries) {
                long timeout = NetworkChecker.isOnWifi(this)
                        ? 15000L : 240000L;

                lookupTask = new MetadataLookupTask(lookupCallback, timeout);
                lookupTask.execute(text);
            }
        }
    }

    /**
     * Broadcasts a seek position with the current URI, or "" when there is no item.
     */
    private void broadcastPosition(int position) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev891087.app1017944.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.SEEK_POSITION", position);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.FILE", currentItem != null ? currentItem.uri : "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always leaves the foreground, cancels every background task and re-fetch, and releases the
     * Wi-Fi lock. With full set, the MediaPlayer is also stopped, reset and released, and player
     * becomes null, so the next load creates a new controller.
     */
    private void releasePlayer(boolean full) {
        stopForeground(true);
        cancelScheduledLookup();
        cancelLookup();
        cancelRetryRunnable();
        cancelFetch();

        if (full && player != null) {
            if (player.isPlaying()
                    && player.canPerform(PlayerController.Action.STOP)) {
                player.stop();
            }

            if (player.canPerform(PlayerController.Action.RESET)) {
                player.reset();
            }

            player.release();
            player = null;
        }

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Handles a PLAY request. If the intent names a playlist other than the installed one, it
     * needs a manager prefix and a load PendingIntent; it shows a loading notification, parks the
     * intent, registers the playlist receiver and sends the load request. The replay later finds
     * the ids equal and takes the second path, which picks a track, seek and resume behaviour from
     * the current state.
     */
    void handlePlayIntent(Intent intent) {
        String playlistId = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_ID");

        if (playlistId != null && (playlist == null
                || !playlistId.equals(playlist.id))) {
            String prefix = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_MANAGER_PREFIX");
            PendingIntent intentToSend = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.PLAYLIST_LOAD_INTENT");

            if (prefix == null || intentToSend == null) {
                return;
            }

            String title = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TITLE");

            if (title == null) {
                // Without a title, the notification shows only the loading label in parentheses.
                title = "(" + getString(R.string.audio_notification_loading) + ")";
            } else {
                title += " (" + getString(R.string.audio_notification_loading) + ")";
            }

            showForegroundNotification(title, null);

            int newType = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", -1);

            if (newType != -1) {
                playerType = newType;
                setCacheEnabled(newType == 2);
            }

            pendingPlaylistIntent = intent;

            if (prefix != null) {
                // A request with a different prefix replaces the receiver so replies for the new
                // manager are accepted.
                if (playlistReceiver != null && !prefix.equals(playlistPrefix)) {
                    unregisterPlaylistReceiver();
                }

                if (playlistReceiver == null) {
                    IntentFilter filter = new IntentFilter(
                            prefix + "broadcast.PLAYLIST_LOADED"
                    );

                    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
                    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistReceiver = new PlaylistManagerReceiver();

                    if (playlistReceiver != null) {
                        localBroadcastManager.registerReceiver(playlistReceiver, filter);
                        playlistPrefix = prefix;
                    }
                }
            }

            try {
                // The outcome of the load arrives later through PlaylistManagerReceiver.
                intentToSend.send();
            } catch (PendingIntent.CanceledException e) {
            }
            return;
        }

        // The old item's position is saved before a new track or seek replaces it.
        if (cacheService != null && currentItem != null
                && isPlayerBusy()
                && player.canPerform(PlayerController.Action.GET_CURRENT_POSITION)
                && cacheService.containsItem(currentItem.uri)) {
            cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
        }

        int index = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", -1);
        int pos = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.SEEK_TO", 0);
        int newType = intent.getIntExtra("com.mivorio.dev891087.app1017944.extra.PLAYER_TYPE", -1);

        if (newType != -1) {
            playerType = newType;
            setCacheEnabled(newType == 2);
        }

        // A seek of 0 or less sets no pending seek.
        if (pos > 0) {
            pendingSeekMs = pos;
        }

        requestAudioFocus();
        errorPending = false;
        retryPending = false;

        // A prepare for any source other than the playlist's current item is abandoned, and the
        // state is set to Stopped without a broadcast so the branches below reload.
        if (playbackState == PlaybackState.Preparing && player != null) {
            boolean ready = false;
            if (playlist != null && playlist.getCurrentItem() != null
                    && pendingSource != null
                    && pendingSource.length() != 0) {
                ready = AudioItem.normalizeSource(pendingSource)
                        .equals(AudioItem.normalizeSource(playlist.getCurrentItem().uri));
            }

            if (!ready) {
                player.forceReset();
                playbackState = PlaybackState.Stopped;
            }
        }

        // sameItem needs an index whose item matches the current one; sameTrack is true when no
        // index is given or it is already current. Example: index 3 while index 1 is current,
        // where item 3 matches the current item, gives sameItem true and sameTrack false, so the
        // player seeks to pos.
        boolean sameItem = index != -1
                && playlist != null
                && AudioItem.isSameItem(currentItem, playlist.getItem(index));

        boolean sameTrack = index == -1
                || (playlist != null && playlist.getCurrentIndex() == index);

        // Applied only after both flags are computed, since setTrackIndex changes the playlist's
        // current index.
        if (playlist != null && index != -1) {
            setTrackIndex(index);
        }

        // A paused item resumes when no index is given or the requested index holds the same item.
        if (playbackState == PlaybackState.Paused && currentItem != null
                && (index == -1 || sameItem)) {
            if (sameItem && !sameTrack && !isCurrentItemStream() && player != null
                    && player.canPerform(PlayerController.Action.SEEK_TO) && pos >= 0) {
                player.seekTo(pos);
                broadcastPosition(pos);
            }

            resumePlayback(index != -1, sameItem);
            return;
        }

        if (playbackState == PlaybackState.Playing) {
            // While playing, a request without an index changes nothing.
            if (index != -1) {
                if (sameItem && !sameTrack && !isCurrentItemStream() && player != null
                        && player.canPerform(PlayerController.Action.SEEK_TO) && pos >= 0) {
                    player.seekTo(pos);
                    broadcastPosition(pos);
                }

                refreshNowPlaying(sameItem);

                // Re-broadcasts Playing when refreshNowPlaying kept playback running.
                if (playbackState == PlaybackState.Playing) {
                    setPlaybackState(PlaybackState.Playing);
                }
            }
        } else {
            // Paused with a different target reloads only if the playlist id or current item
            // changed; Stopped and Preparing always select and load a track.
            if (playbackState != PlaybackState.Stopped && playbackState != PlaybackState.Preparing) {
                boolean changed = false;

                if (playlist != null && currentItem != null) {
                    AudioItem item = playlist.getCurrentItem();

                    // && binds tighter than ||: changed when the remembered playlist id differs,
                    // or when the current item differs from the playlist's.
                    if (lastPlaylistId != null && !lastPlaylistId.equals(playlist.id)
                            || !currentItem.equals(item)) {
                        changed = true;
                    }
                }

                if (!changed) {
                    return;
                }
            }

            advanceToFirstTrack();
            notifyTrackChanged();
        }
    }

    /**
     * One id is shared by startForeground, notify and cancel, so all three act on the same
     * notification.
     */
    int getNotificationId() {
        return 1;
    }

    int getPlayerType() {
        return playerType;
    }

    final void updateNotificationText(String text) {
        showNotificationText(text);
    }

    /**
     * Same notification content as showForegroundNotification but with no ticker, posted through
     * notify, so it updates the text without changing foreground status. Nothing is shown without
     * a playlist or when the detail activity class cannot be loaded.
     */
    final void showNotificationText(String text) {
        if (playlist == null) {
            return;
        }

        String activityName = playlist.detailActivityClassName;

        try {
            Class cls = Class.forName(activityName);

            Intent resultIntent = new Intent(this, cls);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (playerType == 2 || activityName.endsWith("_Episode")) {
                resultIntent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            }

            resultIntent.putExtra("fromNotification", true);

            PendingIntent contentIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .setPriority(Notification.PRIORITY_LOW);
            }

            notificationBuilder.setTicker(null);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentIntent(contentIntent);

            notificationManager.notify(getNotificationId(), notificationBuilder.build());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the cache service when enabled and unbinds it when disabled; onStartCommand and
     * handlePlayIntent enable it only for player type 2.
     */
    public final void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;

        if (cacheEnabled) {
            bindCacheService();
        } else {
            unbindCacheService();
        }
    }

    protected final void cancelRetryRunnable() {
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * The returned action strings are the ones onStartCommand dispatches on.
     */
    public String getPauseAction() {
        return "com.mivorio.dev891087.app1017944.audio.action.PAUSE";
    }

    public String getPlayAction() {
        return "com.mivorio.dev891087.app1017944.audio.action.PLAY";
    }

    public String getStopAction() {
        return "com.mivorio.dev891087.app1017944.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev891087.app1017944.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev891087.app1017944.audio.action.REWIND";
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev891087.app1017944.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev891087.app1017944.extra.TRACK_INDEX", index);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when nothing has been cached yet or the id is unknown.
     */
    static Playlist getCachedPlaylist(String id) {
        if (playlistCache != null) {
            return playlistCache.get(id);
        }

        return null;
    }
}
