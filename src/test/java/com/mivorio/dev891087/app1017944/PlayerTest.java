/*
 * Drives AudioService under Robolectric as the screens do: a playlist is handed over through the
 * service's binder, then actions arrive as start intents or fired PendingIntents. Results are read
 * back from the playback state, the shadow MediaPlayer, the posted notification, AudioCacheService
 * and the recorded local broadcasts. setUp starts AudioCacheService and maps its binder in the
 * shadow application, so AudioService's bind to it connects, then creates AudioService and takes
 * the instance from its binder. Start intents and broadcasts post their work to the main looper,
 * so the helpers idle it after each step, and await polls for results from background fetches.
 * host answers the requests of the stream-title tests.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** AudioService driven by intents, its binder and PendingIntents, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix of actions, broadcasts and extras, as in P + "audio.action.PLAY" or P +
     * "broadcast.STATE_CHANGED".
     */
    static final String P = "com.mivorio.dev891087.app1017944.";
    static final String A = "Podcast_1589190355_5a056f03d6";
    /**
     * Must equal the id the manager's LOAD gives the playlist; the load test asserts it after
     * playback starts.
     */
    static final String A_ID = A + "/podcast_playlist_0";
    static final String A_EPISODE = P + A + "_Episode";
    /**
     * Data sources expected for tracks 0 to 2 of podcast A. assertPlaying compares them with the
     * shadow player's source, so they must match podcast A's track file array.
     */
    static final String EP1 = "http://podcasts.example.com/a/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/a/ep2.mp3";
    static final String EP3 = "http://podcasts.example.com/a/ep3.mp3";
    /**
     * The media info provider gives every data source this length, so idling the looper for
     * DURATION + 10 ms runs a track past its end.
     */
    static final int DURATION = 60000;

    Application app;
    PodcastHost host;
    ServiceController<AudioCacheService> cacheController;
    ServiceController<AudioService> controller;
    AudioService service;
    AudioCacheService cache;
    /**
     * Raised on every start, so each start command carries a new start id.
     */
    int startId = 10;
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records for the whole test; last searches its list from the end.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new PodcastHost();
        // Every data source gets 60000 ms of length and a preparation delay of 0, so prepare
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded.
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // the cache service the player binds to (player type 2)
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The cache service gets create and a start command before its binder is taken.
        cacheController = Robolectric.buildService(AudioCacheService.class, cacheStart).create().startCommand(0, 1);
        IBinder cacheBinder = cacheController.get().onBind(cacheStart);
        // ServiceBinder exposes its service through serviceReference; the cast is unchecked, hence
        // the suppression on setUp.
        cache = ((ServiceBinder<AudioCacheService>) cacheBinder).serviceReference.get();
        // Makes bindService for AudioCacheService connect to this binder. With player type 2,
        // AudioService then reaches the same cache instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheBinder);

        // AudioService is only created here; each test sends its own start commands through
        // controller.
        controller = Robolectric.buildService(AudioService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, AudioService.class));
        service = ((ServiceBinder<AudioService>) binder).serviceReference.get();
    }

    @After
    public void tearDown() {
        // AudioService is destroyed before the cache service it binds to.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        cacheController.destroy();
        host.close();
    }

    /** Podcast A's playlist as its screen builds it from the track arrays. */
    Playlist podcastA() {
        // Built from the same four arrays that the manager's EXPAND reads, so EP1 to EP3 are items
        // 0 to 2.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = A_ID;
        builder.detailActivityClassName = A_EPISODE;
        builder.addTracks(app, R.array.Podcast_1589190355_5a056f03d6_track_files, R.array.Podcast_1589190355_5a056f03d6_track_titles,
            R.array.Podcast_1589190355_5a056f03d6_track_descriptions, R.array.Podcast_1589190355_5a056f03d6_track_types);
        return builder.build();
    }

    /** What the podcast screen does before it sends PLAY (playTrackAt). */
    void bind(Playlist playlist) {
        // The playlist, player type 2 and the enabled cache together select the cache-backed
        // player; idling lets the posted work finish before PLAY arrives.
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setCacheEnabled(true);
        idle();
    }

    static Intent intent(String action) {
        // An explicit intent to AudioService with action P + "audio.action." + action, e.g. P +
        // "audio.action.SKIP".
        return new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class);
    }

    static Intent play(int track) {
        // TRACK_INDEX counts from zero, so play(1) plays EP2.
        return intent("PLAY").putExtra(P + "extra.TRACK_INDEX", track);
    }

    void start(Intent intent) {
        // withIntent swaps in this intent before startCommand, so onStartCommand receives it.
        controller.withIntent(intent).startCommand(0, startId++);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowMediaPlayer player() {
        // service.player is null after STOP, so calling this then throws.
        return shadowOf(service.player.mediaPlayer);
    }

    /**
     * Returns the newest broadcast of that name, or null if none was sent; broadcasts of other
     * kinds sent later don't hide it.
     */
    Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + broadcast))
                return broadcasts.get(i);
        return null;
    }

    void assertPlaying(String uri, int track) {
        // Requires four things to agree: the service's state, the shadow player's state, its data
        // source and the playlist's current index.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(toDataSource(uri), player().getDataSource());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
    }

    /** Runs the main looper until condition holds (background tasks post their results to it). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** PLAY of a track of the playlist the screen handed over through the binder. */
    @Test
    public void playTrackOfBoundPlaylist() {
        bind(podcastA());
        start(play(1));

        assertPlaying(EP2, 1);
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertNotNull(last("NOW_PLAYING_TEXT_CHANGED"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        // The notification text joins the playing item's title with its state in parentheses.
        assertEquals("Morning Garden, Episode 2 (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent is a PendingIntent over a stack of intents; the last one opens the
        // episode screen at the playing track.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent opens = stack[stack.length - 1];
        assertEquals(A_EPISODE, opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("TRACK_INDEX", -1));
    }

    /** PLAY for a playlist the service doesn't hold fires its load intent and plays once the manager loaded it. */
    @Test
    public void playOfUnknownPlaylistLoadsItFirst() throws Exception {
        Playlist saved = podcastA();
        // Writes the playlist where the manager's LOAD will look for it.
        new Playlist.PlaylistStorage(saved).write(app, A + "_playlist.json");
        Intent loadIntent = Podcast_1589190355_5a056f03d6_PlaylistManager.createLoadIntent(app, A + "_playlist.json");
        // the intent that the screens hand to the cache for the autoplay after a download
        Podcast_1589190355_5a056f03d6.createPlayPendingIntent(app, saved, 1, null, 5).send();
        // Sending the PendingIntent only records a started service in the shadow; start delivers
        // that intent to AudioService.
        start(shadowOf(app).getNextStartedService());
        // PLAY set no playlist, so the service can't play yet.
        assertNull(service.getPlaylist());

        Intent fired;
        // Skips other started services until one whose class ends in _PlaylistManager; running out
        // of started services fails the test.
        do {
            fired = shadowOf(app).getNextStartedService();
            assertNotNull("PLAYLIST_LOAD_INTENT not fired", fired);
        } while (!fired.getComponent().getClassName().endsWith("_PlaylistManager"));
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // fired intent must match what createLoadIntent builds.
        assertTrue(fired.filterEquals(loadIntent));

        Podcast_1589190355_5a056f03d6_PlaylistManager manager =
            Robolectric.buildIntentService(Podcast_1589190355_5a056f03d6_PlaylistManager.class, fired).create().get();
        // Runs the LOAD directly on the built instance; its broadcast reaches AudioService once
        // the looper is idled.
        manager.onHandleIntent(fired);
        idle();
        idle();

        assertEquals(A_ID, service.getPlaylist().id);
        assertPlaying(EP2, 1);
    }

    /** A service destroyed while it waits for the playlist leaves nothing behind to act on its PLAYLIST_LOADED. */
    @Test
    public void destroyedServiceIgnoresTheLatePlaylist() throws Exception {
        Playlist saved = podcastA();
        new Playlist.PlaylistStorage(saved).write(app, A + "_playlist.json");
        Podcast_1589190355_5a056f03d6.createPlayPendingIntent(app, saved, 1, null, 5).send();
        start(shadowOf(app).getNextStartedService());
        // The service is destroyed while it still waits for the playlist, before the manager has
        // loaded it.
        controller.destroy();

        Intent load = Podcast_1589190355_5a056f03d6_PlaylistManager.createLoadIntent(app, A + "_playlist.json");
        // The manager loads the file and broadcasts as usual.
        Robolectric.buildIntentService(Podcast_1589190355_5a056f03d6_PlaylistManager.class, load).create().handleIntent();
        idle();
        // The destroyed service neither takes the playlist nor creates a player.
        assertNull(service.getPlaylist());
        assertNull(service.player);
    }

    /** The transport intents. */
    @Test
    public void transportIntents() {
        bind(podcastA());
        // SEEK_TO sets the start position to 3000 ms, which the service then reports.
        start(play(0).putExtra(P + "extra.SEEK_TO", 3000));
        assertPlaying(EP1, 0);
        assertEquals(3000, service.getCurrentPosition());

        start(intent("PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        // PLAY_IF_PAUSED is given the paused item itself, so it resumes that same track.
        start(intent("PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", service.getCurrentItem()));
        assertPlaying(EP1, 0);

        // past 2.5 s REWIND restarts the track
        start(intent("REWIND"));
        assertPlaying(EP1, 0);
        // 3000 ms is past the 2500 ms limit, so REWIND seeks to 0 and announces it in
        // POSITION_CHANGED.
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(0, service.getCurrentPosition());

        // SKIP starts track 1 at 0 ms, so the next REWIND falls within 2.5 s.
        start(intent("SKIP"));
        assertPlaying(EP2, 1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));

        // within 2.5 s REWIND goes to the previous track
        start(intent("REWIND"));
        assertPlaying(EP1, 0);

        start(intent("PAUSE_IF_PLAYING"));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        start(intent("STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // STOP releases the player, leaving service.player null.
        assertNull(service.player);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        String broken = "http://podcasts.example.com/broken.mp3";
        // setDataSource for this URL throws the IOException, so the URL action fails and stops.
        ShadowMediaPlayer.addException(toDataSource(broken), new java.io.IOException("unreadable"));
        start(intent("URL").setData(android.net.Uri.parse(broken)).putExtra(P + "extra.TITLE", "Broken"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(app.getString(R.string.error_accessing_audio_file), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /** At a track's end the service moves on as the repeat mode says. */
    @Test
    public void trackEndAdvancesByRepeatMode() {
        bind(podcastA());
        start(play(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        idle();
        assertPlaying(EP3, 2);

        // ALL_TRACKS wraps from the last track, index 2, to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        idle();
        assertPlaying(EP1, 0);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK is applied by looping the media player itself, so the end of the track leaves
        // track 0 playing.
        assertTrue(service.player.mediaPlayer.isLooping());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        assertPlaying(EP1, 0);

        // With OFF, the end of the last track, index 2, stops playback instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(play(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    /** Focus loss pauses and its return resumes; ducking lowers the volume; unplugged headphones pause. */
    @Test
    public void audioFocusAndNoisyAudio() {
        bind(podcastA());
        start(play(0));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its focus request; calling it directly simulates
        // the system's focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;

        // Ducking lowers the volume to 0.1 and keeps playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player().getLeftVolume(), 0.001f);
        assertPlaying(EP1, 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player().getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(EP1, 0);

        // Sent as a global broadcast, as the system sends it, not through LocalBroadcastManager;
        // idle delivers it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    /** A downloaded episode plays from its file; positions and states go to AudioCacheService. */
    @Test
    public void cachedEpisodePlaysFromItsFileAndSavesPosition() throws Exception {
        AudioCacheMap map = cache.getCache();
        // The file only needs to exist at the path the map gives EP1, because the shadow player
        // records its data source without reading it.
        File file = new File(map.createFilePath(EP1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With EP1 marked cached at this path, the service plays the file instead of the URL.
        map.setFilePath(EP1, file.getPath());
        map.setCached(EP1, true);

        bind(podcastA());
        start(play(0).putExtra(P + "extra.SEEK_TO", 4000));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(toDataSource(file.getPath()), player().getDataSource());
        // The cache service tracks the playing state of each URL.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(EP1));

        start(intent("PAUSE"));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(EP1));
        // The looper was never advanced, so the position saved on pause is still the 4000 ms from
        // SEEK_TO.
        assertEquals(4000, cache.getProgress(EP1));

        start(intent("STOP"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(EP1));
        // STOP resets the saved progress to 0.
        assertEquals(0, cache.getProgress(EP1));
    }

    static byte[] id3Title(String title) throws Exception {
        byte[] text = title.getBytes(StandardCharsets.ISO_8859_1);
        // The frame body is the encoding byte plus the text; "Night Shift" has 11 bytes, so frame
        // is 12.
        int frame = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 10-byte ID3v2.3 header whose last byte is the tag size, frame + 10, which counts the
        // frame header and body; for "Night Shift" that is 22. Sizes occupy a single byte, so only
        // short titles fit.
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (frame + 10)});
        // TIT2 frame header with its size in the last size byte and two zero flag bytes, followed
        // by the text encoding byte 0 (ISO-8859-1) that frame counts.
        out.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte) frame, 0, 0, 0});
        out.write(text);
        // Zero bytes follow the tag, so the served body is longer than the tag itself.
        out.write(new byte[4096]);
        return out.toByteArray();
    }

    /** A stream that fails to prepare while its title is fetched: after STOP neither fetch acts on the service. */
    @Test
    public void streamErrorWhileFetchingLeavesNoFetchAfterStop() throws Exception {
        // A negative preparation delay keeps the shadow player from finishing prepare on its own,
        // so the stream is still preparing when the error is injected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, -1));
        // The status page line ends with the song text. The test below waits until the service has
        // requested /7.html.
        host.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Some Artist - Some Song</body></html>".getBytes("UTF-8"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "Radio");
        builder.detailActivityClassName = A_EPISODE;
        // One STREAM item titled Radio One, with no descriptions.
        builder.addTracks(new String[] {"http://radio.example.com:8000/live1"}, new String[] {"Radio One"}, null, new String[] {"STREAM"});
        bind(builder.build());
        // the main looper stays still until STOP, so no fetch answer is handed over before it
        service.onStartCommand(play(0), 0, startId++);
        // The injected error ends the prepare while the title fetch is still under way.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        // the first fetch answered, its result not yet handed to the main thread
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s until the status page has been requested.
        while (host.requestCount("/7.html") < 1 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // A further 300 ms before STOP is sent.
        Thread.sleep(300);
        service.onStartCommand(intent("STOP"), 0, startId++);
        // Fifty rounds of 20 ms of real time and 5 s of looper time flush whatever the fetches
        // post after STOP, including work scheduled with a delay.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // No broadcast may carry the status page title, whether it was sent before STOP or after
        // it.
        for (Intent i : broadcasts)
            assertTrue("stale title", !"Some Artist - Some Song".equals(i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")));
    }

    /** A stream's title from its host's SHOUTcast status page, else from the stream; tags for untitled items. */
    @Test
    public void streamTitleFromStatusPageElseFromStream() throws Exception {
        String live1 = "http://radio.example.com:8000/live1";
        String live2 = "http://radio.example.com:8000/live2";
        // /live1 serves an ID3 tag titled Night Shift, and /7.html is not served yet, so the first
        // title must come from the stream.
        host.serve("/live1", "audio/mpeg", id3Title("Night Shift"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "Radio");
        builder.detailActivityClassName = A_EPISODE;
        builder.addTracks(new String[] {live1, live2}, new String[] {"Radio One", "Radio Two"}, null, new String[] {"STREAM", "STREAM"});
        bind(builder.build());

        // no status page: the title carried in the stream
        start(play(0));
        // await is needed because the title arrives from a background fetch that posts its result
        // to the main looper.
        await("in-stream title", () -> "Night Shift".equals(service.getCurrentItem().title));
        assertEquals("Night Shift", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        // Once the status page is served, live2, which has no handler of its own, takes its title
        // from it.
        host.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Some Artist - Some Song</body></html>".getBytes("UTF-8"));
        start(intent("SKIP"));
        await("status page title", () -> "Some Artist - Some Song".equals(service.getCurrentItem().title));
        assertPlaying(live2, 1);

        // an item without a title: its embedded tags
        String tagged = "http://podcasts.example.com/a/tagged.mp3";
        // The shadow retriever reports this title for tagged, and the URL action sends no TITLE
        // extra.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        start(intent("URL").setData(android.net.Uri.parse(tagged)));
        await("tag title", () -> "Tagged Title".equals(service.getCurrentItem().title));
    }
}
