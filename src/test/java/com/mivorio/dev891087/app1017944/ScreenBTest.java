/*
 * Exercises podcast screen B under Robolectric the way a user reaches it: by tapping its dashboard
 * tile and starting the intent that tap produced, with any extras merged in. Each test gets a
 * fresh ScreenRig for B. It keeps the controller and activity in fields, so longPress and the
 * lifecycle round trips act on the screen last opened. Checks go through the audio service, the
 * manager action names the rig recorded, the cache and the row texts. Playback time moves forward
 * only through idleFor.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.contextMenu;
import static com.mivorio.dev891087.app1017944.ScreenRig.row;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Podcast screen B, opened from its dashboard tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreenBTest {
    /**
     * The class-name suffix of screen B and the prefix of its saved playlist file; EP1 to EP3 are
     * the URLs of tracks 0 to 2.
     */
    static final String B = "Podcast_1589204175_ca3d30b6ad";
    static final String EP1 = "http://podcasts.example.com/b/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/b/ep2.mp3";
    static final String EP3 = "http://podcasts.example.com/b/ep3.mp3";
    ScreenRig rig;
    /**
     * Set on every open, so a test that opens twice drives the second screen.
     */
    ActivityController<Podcast_1589204175_ca3d30b6ad> controller;
    Podcast_1589204175_ca3d30b6ad screen;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(B);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps tile 1 (podcast B) on the dashboard and starts what it asks for, with these extras. */
    Podcast_1589204175_ca3d30b6ad open(Intent extras) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        row(dashboard, 1).performClick();
        // putExtras merges the given extras into the tile's intent, so AutoPlayTrack arrives along
        // with what the dashboard built.
        Intent intent = shadowOf(dashboard).getNextStartedActivity().putExtras(extras);
        controller = rig.start(Podcast_1589204175_ca3d30b6ad.class, intent);
        return screen = controller.get();
    }

    /** Long-presses row i and selects the entry titled select; the titles offered. */
    List<String> longPress(int i, int select) {
        return rig.choose(screen, contextMenu(screen, row(screen, i)), select);
    }

    void assertPlaying(String uri) {
        // Checks both that the service plays and that the current item's uri is the expected
        // episode, since the playing state alone does not name the track.
        assertTrue(rig.audio.isPlaying());
        assertEquals(uri, rig.audio.getCurrentItem().uri);
    }

    /** First start LOAD (not found) -> EXPAND -> saved; the list shows the arrays' tracks; the next start loads the file. */
    @Test
    public void episodeListExpandsOnceThenLoads() {
        open(new Intent());
        // On the first start the manager must see exactly LOAD and then EXPAND, in that order.
        assertEquals("[LOAD, EXPAND]", rig.managerActions().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("City Stories, Episode 2", text(row(screen, 1), R.id.title_text));
        assertTrue(new File(rig.app.getFilesDir(), B + "_playlist.json").exists());

        // Destroying the screen, draining the looper and clearing the record leave the second open
        // with only its own actions. That open must start with LOAD and, now that the file exists,
        // send no EXPAND.
        controller.pause().stop().destroy();
        rig.idle();
        rig.delivered.clear();
        open(new Intent());
        assertEquals("LOAD", rig.managerActions().get(0));
        assertFalse(rig.managerActions().contains("EXPAND"));
        assertEquals("City Stories, Episode 3", text(row(screen, 2), R.id.title_text));
    }

    /** Tapping episode 2 opens B's episode screen at track index 1. */
    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        open(new Intent());
        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589204175_ca3d30b6ad_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // Opening the screen also leaves the manager's static current playlist as B's, with id B +
        // "/podcast_playlist_1".
        assertEquals(B + "/podcast_playlist_1", Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist().id);
    }

    /** Long-press Stream plays a remote episode, the row follows (streaming, paused); Pause, Rewind and Stop act on it. */
    @Test
    public void longPressMenuStreamsPausesRewindsStops() {
        open(new Intent());
        // The menu offered before streaming has no Pause; after five seconds of idle time the
        // player must be playing EP1, and row 0 must show the streaming status.
        List<String> offered = longPress(0, R.string.audio_context_menu_stream);
        assertFalse(offered.contains(screen.getString(R.string.audio_context_menu_pause)));
        rig.idleFor(Duration.ofSeconds(5));
        assertPlaying(EP1);
        assertEquals(screen.getString(R.string.status_streaming), text(row(screen, 0), R.id.status_text));

        longPress(0, R.string.audio_context_menu_pause);
        assertTrue(rig.audio.isPaused());
        assertEquals(screen.getString(R.string.status_paused), text(row(screen, 0), R.id.status_text));

        // The five seconds idled earlier have moved the position past 0, so Rewind has an effect
        // to check.
        assertTrue(rig.audio.getCurrentPosition() > 0);
        longPress(0, R.string.audio_context_menu_rewind);
        assertEquals(0, rig.audio.getCurrentPosition());

        longPress(0, R.string.audio_context_menu_stop);
        assertTrue(rig.audio.isStopped());
    }

    /** The transport buttons of audio_main act on the service; the repeat indicator cycles it one, all, off. */
    @Test
    public void transportButtonsDriveTheService() {
        open(new Intent());
        rig.click(screen, R.id.play);
        // Idling for one second lets playback start before the first check.
        rig.idleFor(Duration.ofSeconds(1));
        assertPlaying(EP1);
        rig.click(screen, R.id.next);
        assertPlaying(EP2);
        rig.click(screen, R.id.pause);
        assertTrue(rig.audio.isPaused());
        // prev while paused is checked only by the current item moving back to EP1, not by the
        // playing state.
        rig.click(screen, R.id.prev);
        assertEquals(EP1, rig.audio.getCurrentItem().uri);
        rig.click(screen, R.id.stop);
        assertTrue(rig.audio.isStopped());
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        // each further tap goes on from the mode it finds: all tracks, then off
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        rig.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);
    }

    /** The options menu: repeat off/one/all, refresh re-expands, go to the current track, stop, preferences. */
    @Test
    public void optionsMenuActs() {
        open(new Intent());
        // Every menu click must report true as well as changing the service.
        assertTrue(rig.clickMenuItem(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
        assertTrue(rig.clickMenuItem(screen, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
        assertTrue(rig.clickMenuItem(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);

        rig.delivered.clear();
        assertTrue(rig.clickMenuItem(screen, R.id.refresh));
        // After the record is cleared, refresh must send exactly one action, EXPAND.
        assertEquals("[EXPAND]", rig.managerActions().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Streaming track 2 first makes goto_current_track open the episode screen at TRACK_INDEX
        // 2.
        longPress(2, R.string.audio_context_menu_stream);
        rig.idleFor(Duration.ofSeconds(1));
        assertTrue(rig.clickMenuItem(screen, R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1589204175_ca3d30b6ad_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertTrue(rig.clickMenuItem(screen, R.id.stop));
        assertTrue(rig.audio.isStopped());

        assertTrue(rig.clickMenuItem(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A start intent with AutoPlayTrack plays that track; a player error shows in the status line. */
    @Test
    public void autoPlayTrackPlaysAndErrorsShow() {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        rig.idleFor(Duration.ofSeconds(1));
        assertPlaying(EP3);

        // Registers an IOException for EP1's data source, so streaming row 0 fails and the
        // screen's error string must appear in track_title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("unreadable"));
        longPress(0, R.string.audio_context_menu_stream);
        assertEquals(screen.getString(R.string.error_accessing_audio_file), text(screen, R.id.track_title));
    }

    /** With auto-download on Wi-Fi, the background sync starts a queued download and resets a stale playing mark. */
    @Test
    public void cacheSyncStartsQueuedDownloadsOnWifi() throws Exception {
        // Serves a 4096-byte body for ep2; the request count of 1 checked below means the sync
        // fetched it exactly once.
        rig.host.serve("/b/ep2.mp3", "audio/mpeg", new byte[4096]);
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("auto_download", true).commit();
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(new Intent());
        rig.cache.setStatus(EP2, CacheItem.CacheState.QUEUED);
        rig.cache.setStatus(EP3, CacheItem.CacheState.PLAYING);

        // The full lifecycle round trip triggers the sync that runs on return to the screen; await
        // waits for EP2 to be cached, since the download finishes later.
        controller.pause().stop().restart().start().resume();
        rig.await("ep2 downloaded", () -> rig.cache.isCached(EP2));
        assertEquals(1, rig.host.requestCount("/b/ep2.mp3"));
        // The same sync resets EP3's leftover PLAYING mark to STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, rig.cache.getStatus(EP3));
    }

    /** The screen stops while its syncs are inside their pass: none crashes, and a downloaded episode stays downloaded. */
    @Test
    public void stopDuringTheSyncKeepsDownloads() throws Exception {
        // The supplier opens B through the dashboard and returns the resulting controller for the
        // rig routine to drive.
        rig.stopDuringSyncKeepsDownload(EP1, EP2, () -> {
            open(new Intent());
            return controller;
        });
    }
}
