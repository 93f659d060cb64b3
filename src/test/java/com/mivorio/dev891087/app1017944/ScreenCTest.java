/*
 * Robolectric tests of the podcast screen Podcast_1589206177_1add2e0933, started the way the
 * dashboard starts it. Each test gets a fresh ScreenRig that binds the real audio and cache
 * services, and openController taps the dashboard tile and launches the intent that tap recorded.
 * Tests drive rows, context menus, the app bar's menu and the transport buttons through the rig.
 * They then check the AudioService's state, its playlist and the playlist-manager intents the rig
 * delivered. Every rig helper idles after acting, so assertions already see the effects of any
 * service intents.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.contextMenu;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static com.mivorio.dev891087.app1017944.ScreenRig.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

/** Podcast screen C, opened from the dashboard with the services bound as it binds them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenCTest {
    /**
     * The podcast id handed to the rig; the rig builds from it the playlist-manager class name,
     * the cache index file name and the manager's action prefix, and the saved playlist is C +
     * "_playlist.json".
     */
    static final String C = "Podcast_1589206177_1add2e0933";
    /**
     * Episode URLs whose paths ("/c/ep1.mp3", "/c/ep3.mp3") the rig's local host serves when a
     * test downloads them.
     */
    static final String EP1 = "http://podcasts.example.com/c/ep1.mp3";
    static final String EP3 = "http://podcasts.example.com/c/ep3.mp3";
    ScreenRig rig;

    @Before
    public void setUp() throws Exception {
        // A new rig per test clears the static cache maps and the manager's current playlist, so
        // every test starts like a fresh process.
        rig = new ScreenRig(C);
    }

    @After
    public void tearDown() {
        // Destroys the screens and services and closes the host, so nothing carries over into the
        // next test.
        rig.close();
    }

    /** Taps the dashboard's tile for C and starts what it started. */
    ActivityController<Podcast_1589206177_1add2e0933> openController() {
        Dashboard_000 dashboard = rig.start(Dashboard_000.class, new Intent()).get();
        // Row 2 is the dashboard's third tile (positions are zero-based), the one that starts C.
        ScreenRig.row(dashboard, 2).performClick();
        // Starting the recorded intent keeps whatever extras the dashboard put on it; rig.start
        // only replaces its component.
        return rig.start(Podcast_1589206177_1add2e0933.class, shadowOf(dashboard).getNextStartedActivity());
    }

    Podcast_1589206177_1add2e0933 open() {
        return openController().get();
    }

    /** Long-press on a row: the context menu its state allows, by title. */
    static List<String> longPress(Podcast_1589206177_1add2e0933 screen, int position) {
        // Builds the menu as Android does for a long press, so the titles reflect the row's
        // current cache and playback state.
        return titles(contextMenu(screen, row(screen, position)));
    }

    void assertState(AudioService.PlaybackState state, int track) {
        // Checks the state together with the zero-based playlist index, so track 1 is "Episode 2".
        assertEquals(state, rig.audio.getPlaybackState());
        assertEquals(track, rig.audio.getPlaylist().getCurrentIndex());
    }

    /** The row at this position after a layout pass of the list at the screen's size. */
    static View row(Podcast_1589206177_1add2e0933 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures at 480x800, matching the @Config qualifiers; without this pass the RecyclerView
        // binds no view holders and ScreenRig.row finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ScreenRig.row(screen, position);
    }

    /** First start LOAD (not found), EXPAND, SAVE; the list shows the episodes; the next start loads the file. */
    @Test
    public void listComesFromTheArraysThenFromTheSavedFile() {
        Podcast_1589206177_1add2e0933 screen = open();
        assertEquals("Night Sky, Episode 2", text(row(screen, 1), R.id.title_text));
        // Three episodes come from the arrays on the first start.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(rig.app.getFileStreamPath(C + "_playlist.json").exists());
        // LOAD found no saved file, so EXPAND built the playlist; the save produced the file
        // checked just above.
        assertEquals("[LOAD, EXPAND]", rig.managerActions().toString());
        assertEquals(C + "/podcast_playlist_2", rig.audio.getPlaylist().id);

        // Clearing the delivered intents makes managerActions report only the second start.
        rig.delivered.clear();
        ActivityController<Podcast_1589206177_1add2e0933> again = openController();
        assertEquals("LOAD", rig.managerActions().get(0));
        assertFalse(rig.managerActions().contains("EXPAND"));
        // The second start still lists all three episodes even though no EXPAND ran, so the list
        // came from the saved file.
        assertEquals("Night Sky, Episode 3", text(row(again.get(), 2), R.id.title_text));
    }

    /** Tapping episode 2 opens C's episode screen at track 2. */
    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        Podcast_1589206177_1add2e0933 screen = open();
        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589206177_1add2e0933_Episode.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching position 1.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    /** Long-press offers Stream on a remote episode; Stream plays it, Pause, Rewind and Stop act on it. */
    @Test
    public void longPressMenuActsOnTheEpisode() {
        Podcast_1589206177_1add2e0933 screen = open();
        // An episode that is neither cached nor playing offers only Stream.
        assertEquals("[Stream]", longPress(screen, 1).toString());

        rig.choose(screen, contextMenu(screen, row(screen, 1)), R.string.audio_context_menu_stream);
        assertState(AudioService.PlaybackState.Playing, 1);
        // Five seconds of playback (each source lasts 60 s) give Rewind something to undo; while
        // playing, the menu offers Pause, Stop and Rewind.
        rig.idleFor(Duration.ofMillis(5000));
        assertEquals("[Pause, Stop, Rewind]", longPress(screen, 1).toString());

        rig.choose(screen, contextMenu(screen, row(screen, 1)), R.string.audio_context_menu_rewind);
        // Rewind takes the position from about 5000 ms back below 1000 ms.
        assertTrue(rig.audio.getCurrentPosition() < 1000);
        rig.choose(screen, contextMenu(screen, row(screen, 1)), R.string.audio_context_menu_pause);
        assertState(AudioService.PlaybackState.Paused, 1);
        rig.choose(screen, contextMenu(screen, row(screen, 1)), R.string.audio_context_menu_stop);
        assertState(AudioService.PlaybackState.Stopped, 1);
    }

    /** The transport buttons of audio_main act on the service; the repeat indicator cycles it one, all, off. */
    @Test
    public void transportButtonsDriveThePlayer() {
        Podcast_1589206177_1add2e0933 screen = open();
        rig.click(screen, R.id.play);
        // Play with no current track starts at index 0; next and prev then move by one: 0, 1, 2,
        // 1.
        assertState(AudioService.PlaybackState.Playing, 0);
        rig.click(screen, R.id.next);
        assertState(AudioService.PlaybackState.Playing, 1);
        rig.click(screen, R.id.next);
        assertState(AudioService.PlaybackState.Playing, 2);
        rig.click(screen, R.id.prev);
        assertState(AudioService.PlaybackState.Playing, 1);
        rig.click(screen, R.id.pause);
        // Pause and stop keep the current index.
        assertState(AudioService.PlaybackState.Paused, 1);
        rig.click(screen, R.id.stop);
        assertState(AudioService.PlaybackState.Stopped, 1);
        rig.click(screen, R.id.indicator_repeat);
        // The first tap starts from OFF and gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        // each further tap goes on from the mode it finds: all tracks, then off
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);
    }

    /** The options menu: preferences, go to current track, repeat off/one/all, refresh, stop. */
    @Test
    public void optionsMenuActs() {
        Podcast_1589206177_1add2e0933 screen = open();
        // Streaming row 2 makes index 2 the current track that goto_current_track opens.
        rig.choose(screen, contextMenu(screen, row(screen, 2)), R.string.audio_context_menu_stream);

        rig.clickMenuItem(screen, R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589206177_1add2e0933_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        rig.clickMenuItem(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        // Repeating one track is carried out by making the MediaPlayer loop.
        assertTrue(rig.audio.player.mediaPlayer.isLooping());
        rig.clickMenuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        rig.clickMenuItem(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);

        rig.delivered.clear();
        rig.clickMenuItem(screen, R.id.refresh);
        // Refresh rebuilds from the arrays without a LOAD, and the list stays at three tracks.
        assertEquals("[EXPAND]", rig.managerActions().toString());
        assertEquals(3, rig.audio.getPlaylist().size());

        rig.clickMenuItem(screen, R.id.stop);
        // The menu's stop leaves the current index at 2.
        assertState(AudioService.PlaybackState.Stopped, 2);

        rig.clickMenuItem(screen, R.id.preferences);
        Intent prefs = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences settings = rig.start(PodcastPreferences.class, prefs).get();
        ((android.preference.ListPreference) settings.findPreference("play_mode")).setValue("DOWNLOAD");
        // Setting the ListPreference writes the value that getPlayMode reads back for the screen.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }

    /** Rows and status line follow the player's and the cache's broadcasts. */
    @Test
    public void rowsFollowThePlayerAndTheCache() throws Exception {
        Podcast_1589206177_1add2e0933 screen = open();
        rig.choose(screen, contextMenu(screen, row(screen, 0)), R.string.audio_context_menu_stream);
        // The row's status text follows the player: streaming, then paused.
        assertEquals("Streaming", text(row(screen, 0), R.id.status_text));
        rig.choose(screen, contextMenu(screen, row(screen, 0)), R.string.audio_context_menu_pause);
        assertEquals("Paused", text(row(screen, 0), R.id.status_text));

        // The 4096 zero bytes stand for ep3's audio; downloadFile runs on its own thread, so await
        // polls until the row shows it.
        rig.host.serve("/c/ep3.mp3", "audio/mpeg", new byte[4096]);
        rig.cache.downloadFile(EP3, false);
        rig.await("downloaded", () -> "Downloaded".equals(text(row(screen, 2), R.id.status_text)));

        // A player error (what 1, extra 0) makes the screen show the access-error text in place of
        // the track title.
        shadowOf(rig.audio.player.mediaPlayer).invokeErrorListener(1, 0);
        rig.idle();
        assertEquals(screen.getString(R.string.error_accessing_audio_file), text(screen, R.id.track_title));
    }

    /** A start intent with AutoPlayTrack plays that track. */
    @Test
    public void autoPlayTrackPlaysIt() {
        // Started directly, not through the dashboard; the AutoPlayTrack extra 2 makes index 2
        // play.
        rig.start(Podcast_1589206177_1add2e0933.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertState(AudioService.PlaybackState.Playing, 2);
    }

    /** On Wi-Fi with auto-download on, the sync starts a queued download and resets a stale playing mark. */
    @Test
    public void cacheSyncDownloadsQueuedAndResetsStaleMarks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network plus the auto_download preference lets the sync start
        // downloads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_download", true).commit();
        rig.host.serve("/c/ep1.mp3", "audio/mpeg", new byte[4096]);
        ActivityController<Podcast_1589206177_1add2e0933> screen = openController();
        // The marks are set after the first start, so only the restart's sync finds them.
        rig.cache.setStatus(EP1, CacheItem.CacheState.QUEUED);
        rig.cache.setStatus(EP3, CacheItem.CacheState.PLAYING);

        // Backgrounding and bringing back the screen runs its restart path, which starts the cache
        // sync.
        screen.pause().stop().restart().start().resume();
        rig.await("downloaded", () -> rig.cache.isCached(EP1));
        // Nothing is playing, so the sync turns ep3's stale PLAYING mark into STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, rig.cache.getStatus(EP3));
    }

    /** The screen stops while its syncs are inside their pass: none crashes, and a downloaded episode stays downloaded. */
    @Test
    public void stopDuringTheSyncKeepsDownloads() throws Exception {
        // EP1 plays and EP3 is the one downloaded, while the screen stops during the sync.
        rig.stopDuringSyncKeepsDownload(EP1, EP3, this::openController);
    }
}
