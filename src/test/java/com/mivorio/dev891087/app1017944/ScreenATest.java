/*
 * Exercises podcast screen A from end to end under Robolectric through a ScreenRig built for A,
 * created new in setUp and closed in tearDown. Tests start the dashboard or the screen through the
 * rig and act through rows, context menus, buttons and options. They then check the audio service,
 * the playlist manager intents the rig recorded in delivered, the cache and the row texts.
 * rig.host serves episode bytes for downloads, and the fixed 480x800 dp qualifier keeps the layout
 * the same from test to test.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.contextMenu;
import static com.mivorio.dev891087.app1017944.ScreenRig.row;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static com.mivorio.dev891087.app1017944.ScreenRig.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** Podcast screen A, started as the dashboard starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenATest {
    /**
     * The class-name suffix of screen A, also the prefix of its manager action names and of its
     * saved playlist file.
     */
    static final String A = "Podcast_1589190355_5a056f03d6";
    static final String PM = ScreenRig.P + A + ".PlaylistManager.action.";

    ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(A);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Starts A through the rig with the given intent and returns the created activity.
     */
    Podcast_1589190355_5a056f03d6 open(Intent intent) {
        return rig.start(Podcast_1589190355_5a056f03d6.class, intent).get();
    }

    /** The dashboard tile opens A; first start LOAD (not found) -> EXPAND -> SAVE; the next start loads the file; tapping row 2 opens its episode screen. */
    @Test
    public void p1p2_episodeListFromArraysThenFromFile() {
        // the dashboard's tile for A
        Dashboard_000 dashboard = rig.start(Dashboard_000.class, new Intent()).get();
        // The tile's position is A's index in the dashboard's class-name array, so the test still
        // finds A if the tiles are reordered.
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(ScreenRig.P + A);
        row(dashboard, tile).performClick();
        Intent fromTile = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ScreenRig.P + A, fromTile.getComponent().getClassName());

        // The first start has no saved playlist: the manager gets LOAD, finds nothing, and is then
        // sent EXPAND with the save flag, which leaves A's playlist JSON in the files directory.
        ActivityController<Podcast_1589190355_5a056f03d6> first = rig.start(Podcast_1589190355_5a056f03d6.class, fromTile);
        Podcast_1589190355_5a056f03d6 screen = first.get();
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.LOAD"));
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND"));
        assertTrue(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND").getBooleanExtra(ScreenRig.P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        assertTrue(new File(rig.app.getFilesDir(), A + "_playlist.json").exists());
        String[] titles = rig.app.getResources().getStringArray(R.array.Podcast_1589190355_5a056f03d6_track_titles);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The rows must show the array titles in array order.
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(screen, i), R.id.title_text));

        // Row 1 holds the second episode, so the episode screen must get TRACK_INDEX 1.
        row(screen, 1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenRig.P + A + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // the next start: LOAD finds the file, no EXPAND
        first.pause().stop().destroy();
        rig.delivered.clear();
        screen = open(new Intent());
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.LOAD"));
        assertNull(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND"));
        assertEquals(titles[2], text(row(screen, 2), R.id.title_text));
    }

    static final String EP1 = "http://podcasts.example.com/a/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/a/ep2.mp3";

    /**
     * Checks both the playback state and the playlist index, since a playing service on the wrong
     * track would pass the state check alone.
     */
    void assertPlaying(int track) {
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getPlaybackState());
        assertEquals(track, rig.audio.getPlaylist().getCurrentIndex());
    }

    /** The long-press menu of a remote episode offers Stream; then Pause, Stop, Rewind act on the current track; rows follow. */
    @Test
    public void p3_contextMenuFollowsTheEpisodeState() {
        Podcast_1589190355_5a056f03d6 screen = open(new Intent());
        Menu menu = contextMenu(screen, row(screen, 1));
        // Before anything has played, the menu of a remote episode offers only Stream.
        assertEquals(Arrays.asList("Stream"), titles(menu));
        rig.choose(screen, menu, "Stream");
        assertPlaying(1);
        assertEquals("Streaming", text(row(screen, 1), R.id.status_text));

        menu = contextMenu(screen, row(screen, 1));
        assertTrue(titles(menu).containsAll(Arrays.asList("Pause", "Stop")));
        rig.choose(screen, menu, "Pause");
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());
        assertEquals("Paused", text(row(screen, 1), R.id.status_text));

        // Seeking to 5000 ms gives Rewind something to undo; the menu of the paused track then
        // offers Stream, Stop and Rewind in that order.
        rig.audio.seekTo(5000);
        menu = contextMenu(screen, row(screen, 1));
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), titles(menu));
        rig.choose(screen, menu, "Rewind");
        assertEquals(0, rig.audio.getCurrentPosition());
        // Stop is chosen from a freshly opened menu, because the entries follow the current
        // playback state.
        rig.choose(screen, contextMenu(screen, row(screen, 1)), "Stop");
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getPlaybackState());
    }

    /** The transport buttons, each labelled on one line, act on the service; the repeat indicator cycles it one, all, off. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void p4_transportButtons() {
        Podcast_1589190355_5a056f03d6 screen = open(new Intent());
        // Every transport label must fit on one line; native graphics mode measures real text,
        // which the line count depends on.
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertEquals(1, ((TextView) screen.findViewById(id)).getLineCount());
        // Play with no track chosen starts track 0; next and prev then move the index by one each.
        rig.click(screen, R.id.play);
        assertPlaying(0);
        rig.click(screen, R.id.next);
        assertPlaying(1);
        rig.click(screen, R.id.prev);
        assertPlaying(0);
        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());
        rig.click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getPlaybackState());
        // The repeat mode starts at OFF, so the first tap sets ONE_TRACK.
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        // each further tap goes on from the mode it finds: all tracks, then off
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);
    }

    /** The options menu: repeat modes reach the service, refresh re-expands, go to current track, stop, preferences. */
    @Test
    public void p5_optionsMenu() {
        Podcast_1589190355_5a056f03d6 screen = open(new Intent());
        // Playing first gives goto_current_track a current track, index 0, to open later in this
        // test.
        rig.click(screen, R.id.play);
        rig.clickMenuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        rig.clickMenuItem(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        rig.clickMenuItem(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);

        rig.delivered.clear();
        // Refresh sends EXPAND again, and the list must still hold the same three tracks.
        rig.clickMenuItem(screen, R.id.refresh);
        assertNotNull(rig.lastDelivered(A + ".PlaylistManager.action.EXPAND"));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        rig.clickMenuItem(screen, R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScreenRig.P + A + "_Episode", episode.getComponent().getClassName());
        // The episode screen opens at the track playing since Play above, index 0.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        rig.clickMenuItem(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getPlaybackState());

        rig.clickMenuItem(screen, R.id.preferences);
        Intent preferences = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
    }

    /** AutoPlayTrack plays that track; rows follow the player and the cache; player errors show. */
    @Test
    public void p6_rowsFollowPlayerAndCache() throws Exception {
        // The AutoPlayTrack extra makes the screen play track 2 when it starts, with no tap
        // needed.
        Podcast_1589190355_5a056f03d6 screen = open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
        assertEquals("Streaming", text(row(screen, 2), R.id.status_text));

        // A 2048-byte body for ep1 lets downloadFile finish; await waits for row 0 to show
        // Downloaded, because the row changes after the call returns rather than during it.
        rig.host.serve("/a/ep1.mp3", "audio/mpeg", new byte[2048]);
        rig.cache.downloadFile(EP1, false);
        rig.await("downloaded", () -> "Downloaded".equals(text(row(screen, 0), R.id.status_text)));

        // The ERROR broadcast carries its message in the extra; once the main looper idles, the
        // screen shows that message in track_title.
        Intent error = new Intent(ScreenRig.P + "broadcast.ERROR").putExtra(ScreenRig.P + "extra.ERROR_MESSAGE", "Unreadable");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        rig.idle();
        assertEquals("Unreadable", text(screen, R.id.track_title));
    }

    /** On Wi-Fi with auto-download on, the sync on return to the screen starts a queued download, keeps it downloaded on the next return and resets a stale playing mark. */
    @Test
    public void p7_cacheSyncStartsQueuedDownloads() throws Exception {
        // Turns auto_download on but reports a mobile network first, so the first sync may reset
        // marks but must start no download.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_download", true).commit();
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        rig.host.serve("/a/ep1.mp3", "audio/mpeg", new byte[2048]);
        ActivityController<Podcast_1589190355_5a056f03d6> c = rig.start(Podcast_1589190355_5a056f03d6.class, new Intent());
        // Marks set after the first start: EP1 is queued for download, and EP2 is left as if still
        // playing, which a sync resets to STOPPED.
        rig.cache.setStatus(EP1, CacheItem.CacheState.QUEUED);
        rig.cache.setStatus(EP2, CacheItem.CacheState.PLAYING);

        // off Wi-Fi the sync downloads nothing
        c.pause().stop().restart().resume();
        // The reset shows that the sync ran; idle then drains the remaining work so that no
        // FileDownloader start can arrive after the check below.
        rig.await("stale mark reset", () -> rig.cache.getStatus(EP2) == CacheItem.CacheState.STOPPED);
        rig.idle();
        for (Intent i : rig.delivered)
            assertNotEquals(FileDownloader.class.getName(), i.getComponent().getClassName());

        // On Wi-Fi the same round trip must download the queued EP1. EP2 is marked PLAYING again
        // so that its reset still shows the sync ran.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        rig.cache.setStatus(EP2, CacheItem.CacheState.PLAYING);
        c.pause().stop().restart().resume();
        rig.await("queued episode downloaded", () -> rig.cache.getStatus(EP1) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(CacheItem.CacheState.STOPPED, rig.cache.getStatus(EP2));

        // the next start's sync keeps the download, and Play plays its file
        rig.cache.setStatus(EP2, CacheItem.CacheState.PLAYING);
        c.pause().stop().restart().resume();
        rig.await("synced", () -> rig.cache.getStatus(EP2) == CacheItem.CacheState.STOPPED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, rig.cache.getStatus(EP1));
        assertTrue(rig.cache.isCached(EP1));
        rig.click(c.get(), R.id.play);
        // Play must hand the player the cached file's path rather than the remote URL.
        assertEquals(toDataSource(rig.cache.getCachedFilePath(EP1)), shadowOf(rig.audio.player.mediaPlayer).getDataSource());
    }

    /** The screen stops while its syncs are inside their pass: none crashes, and a downloaded episode stays downloaded. */
    @Test
    public void p7_stopDuringTheSyncKeepsDownloads() throws Exception {
        // The supplier starts this screen for the shared rig routine, which screen B's test uses
        // with its own supplier.
        rig.stopDuringSyncKeepsDownload(EP1, EP2, () -> rig.start(Podcast_1589190355_5a056f03d6.class, new Intent()));
    }

    /** The app bar shows each screen's title; its Up goes from the podcast screen to the dashboard, from the episode screen to the podcast screen. */
    @Test
    public void upReturnsToTheParent() {
        Podcast_1589190355_5a056f03d6 screen = open(new Intent());
        // The toolbar of both the podcast screen and the episode screen shows the podcast title.
        assertEquals("Morning Garden", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Up from the podcast screen must start the dashboard, and Up from the episode screen must
        // start screen A.
        rig.up(screen);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());

        Podcast_1589190355_5a056f03d6_Episode episode = rig.start(Podcast_1589190355_5a056f03d6_Episode.class, new Intent().putExtra("TRACK_INDEX", 1)).get();
        assertEquals("Morning Garden", ((Toolbar) episode.findViewById(R.id.toolbar)).getTitle().toString());
        rig.up(episode);
        assertEquals(ScreenRig.P + A, shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
