/*
 * Robolectric tests for podcast B's episode screen, built on the same ScreenRig as the other
 * episode tests. Unlike the A tests, the podcast screen is started once in setUp and stays alive.
 * That lets a test tap other rows or use the podcast screen's context menu while the episode
 * screen is open. Play and pause share one control, R.id.buttons: a click toggles between them and
 * a long press opens the context menu. Checks read the screen's views, the audio service's state
 * and current item, and the cache's saved positions and files.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.row;
import static com.mivorio.dev891087.app1017944.ScreenRig.shown;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Episode screen B, opened by tapping an episode on podcast screen B. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EpisodeBTest {
    /**
     * Name passed to ScreenRig so it sets itself up for podcast B.
     */
    static final String B = "Podcast_1589204175_ca3d30b6ad";
    /**
     * Row 0 plays EP1 and row 1 plays EP2, as the checks on the service's current item show.
     */
    static final String EP1 = "http://podcasts.example.com/b/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/b/ep2.mp3";
    static final String EP3 = "http://podcasts.example.com/b/ep3.mp3";
    ScreenRig rig;
    /**
     * Started once per test; open taps its rows, and followsThePlayer uses its context menu.
     */
    Podcast_1589204175_ca3d30b6ad list;
    Podcast_1589204175_ca3d30b6ad_Episode screen;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(B);
        // Started with an empty intent, as a plain launch of the podcast screen.
        list = rig.start(Podcast_1589204175_ca3d30b6ad.class, new Intent()).get();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps episode i on the podcast screen and starts the episode screen it asks for. */
    void open(int i) {
        // Row i is zero-based; Robolectric only records the started intent, so the test starts the
        // episode screen with it.
        row(list, i).performClick();
        screen = rig.start(Podcast_1589204175_ca3d30b6ad_Episode.class, shadowOf(list).getNextStartedActivity()).get();
    }

    SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    /** Long-presses the controls and selects the entry titled select; returns the titles offered. */
    List<String> contextMenu(int select) {
        // Long-presses the shared control and picks the entry whose title is the string resource
        // select.
        return rig.choose(screen, ScreenRig.contextMenu(screen, R.id.buttons), select);
    }

    /** Episode 2 shows its title, "2 of 3", its description and an empty status. */
    @Test
    public void showsTheEpisode() {
        open(1);
        // Row 1 is the second of the podcast's three episodes.
        assertEquals("City Stories, Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("A night on the last tram.", text(screen, R.id.description_text));
        // Nothing has played yet, so the status line is empty.
        assertEquals("", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
    }

    /** Play streams it (pause button, time and seek bar move, total time); Pause blinks the time; the seek bar seeks; the position is kept. */
    @Test
    public void playPauseAndSeek() {
        open(1);
        // One click on the shared control starts streaming; three seconds of looper time let the
        // position, bar and time update.
        rig.click(screen, R.id.buttons);
        rig.idleFor(Duration.ofSeconds(3));
        assertTrue(rig.audio.isPlaying());
        assertEquals(EP2, rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // The bar counts milliseconds, so 2000 means at least two of the three seconds were
        // reported.
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("1:00", text(screen, R.id.time_total));
        // Any time other than "0:00" shows the time label was updated during playback.
        assertNotEquals("0:00", text(screen, R.id.time_current));

        // A second click on the same control pauses.
        rig.click(screen, R.id.buttons);
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
        // Sampled four times at 500 ms steps; both states must appear, so the check holds
        // whichever phase the blink starts in.
        List<Boolean> visible = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rig.idleFor(Duration.ofMillis(500));
            visible.add(shown(screen, R.id.time_current));
        }
        assertTrue("blinks: " + visible, visible.contains(true) && visible.contains(false));

        // Seeks through the bar's listener as a drag would; both the player and the cache's saved
        // position for EP2 must follow.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        rig.idle();
        assertEquals(30000, rig.audio.getCurrentPosition());
        assertEquals(30000, rig.cache.getProgress(EP2));
    }

    /** The controls' context menu and the options menu: stream, pause, rewind, stop, go to current track, preferences. */
    @Test
    public void menusAct() {
        open(0);
        // Stream, pause, rewind and stop go through the long-press menu, each checked against the
        // service's state.
        contextMenu(R.string.audio_context_menu_stream);
        rig.idleFor(Duration.ofSeconds(3));
        assertTrue(rig.audio.isPlaying());
        contextMenu(R.string.audio_context_menu_pause);
        assertTrue(rig.audio.isPaused());
        contextMenu(R.string.audio_context_menu_rewind);
        assertEquals(0, rig.audio.getCurrentPosition());
        contextMenu(R.string.audio_context_menu_stop);
        assertTrue(rig.audio.isStopped());

        // Streams again so the options menu's rewind and stop act on a playing track;
        // clickMenuItem returns true when the item was handled.
        contextMenu(R.string.audio_context_menu_stream);
        rig.idleFor(Duration.ofSeconds(3));
        assertTrue(rig.clickMenuItem(screen, R.id.rewind));
        // The check allows under a second rather than exactly zero, since playback is still
        // running after the rewind.
        assertTrue(rig.audio.getCurrentPosition() < 1000);
        assertTrue(rig.clickMenuItem(screen, R.id.stop));
        assertTrue(rig.audio.isStopped());

        assertTrue(rig.clickMenuItem(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** In download mode Play downloads first ("Downloading x of y" with the bar), then plays the file; cancel and delete act. */
    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        // 3 * 1024 * 1024 is 3,145,728 bytes; this first, cancelled attempt is served with an
        // extra argument.
        rig.host.serve("/b/ep2.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], 60);
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", PlayerType.DOWNLOAD.name()).commit();
        open(1);
        rig.click(screen, R.id.buttons);
        rig.await("downloading", () -> rig.cache.getStatus(EP2) == CacheItem.CacheState.DOWNLOADING);
        // Cancelled only once the cache reports DOWNLOADING, so the cancel stops a running
        // transfer.
        contextMenu(R.string.audio_context_menu_cancel_download);
        rig.await("cancelled", () -> text(screen, R.id.status_text).equals("Cancelled"));

        // Serves the same path again without the extra argument, for a second download that runs
        // to the end.
        rig.host.serve("/b/ep2.mp3", "audio/mpeg", new byte[3 * 1024 * 1024]);
        // what the screen shows right after each progress broadcast reached it (its receiver comes first)
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ScreenRig.P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before Play so every progress broadcast of the second download is recorded,
        // with " [bar]" added while the progress bar is visible.
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(screen, R.id.status_text) + (shown(screen, R.id.download_progress) ? " [bar]" : ""));
            }
        }, filter);
        rig.click(screen, R.id.buttons);
        rig.await("plays the download", () -> rig.audio.isPlaying());
        assertEquals(EP2, rig.audio.getCurrentItem().uri);
        // Only the first entry is checked; an empty list makes get(0) throw and fails the test.
        assertTrue(progress.toString(), progress.get(0).matches("Downloading .+ of .+ \\[bar\\]"));
        assertTrue(rig.cache.isCached(EP2));
        // The player's source is the cached file path, so the downloaded copy played rather than
        // the stream.
        assertEquals(DataSource.toDataSource(rig.cache.getCachedFilePath(EP2)), shadowOf(rig.audio.player.mediaPlayer).getDataSource());

        // Playback is stopped before the delete entry is chosen.
        contextMenu(R.string.audio_context_menu_stop);
        contextMenu(R.string.audio_context_menu_delete);
        rig.await("deleted", () -> !rig.cache.isCached(EP2));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** The screen follows the player: go to current track, the notification's tap, TRACK_CHANGED shows the new episode, errors show. */
    @Test
    public void followsThePlayer() {
        open(1);
        // The first item of row 0's context menu on the podcast screen starts episode 1 while the
        // episode screen still shows episode 2.
        list.onContextItemSelected(ScreenRig.contextMenu(list, row(list, 0)).getItem(0));
        rig.idleFor(Duration.ofSeconds(1));
        assertEquals(EP1, rig.audio.getCurrentItem().uri);
        // The screen keeps the episode it was opened for when playback starts elsewhere; go to
        // current track switches it.
        assertEquals("City Stories, Episode 2", text(screen, R.id.title_text));

        assertTrue(rig.clickMenuItem(screen, R.id.goto_current_track));
        assertEquals("City Stories, Episode 1", text(screen, R.id.title_text));
        assertEquals("Streaming", text(screen, R.id.status_text));

        // the player's notification opens this screen at the playing track
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] stack = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();
        // The last intent of the notification's stack is the activity its tap brings to the front.
        Intent tap = stack[stack.length - 1];
        assertEquals(Podcast_1589204175_ca3d30b6ad_Episode.class.getName(), tap.getComponent().getClassName());
        Podcast_1589204175_ca3d30b6ad_Episode fromNotification = rig.start(Podcast_1589204175_ca3d30b6ad_Episode.class, tap).get();
        assertEquals("City Stories, Episode 1", text(fromNotification, R.id.title_text));

        // Robolectric's media player throws this IOException when given EP2, so the skip to it
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unreadable"));
        // SKIP moves the player from episode 1 to episode 2; the screen follows the track change,
        // then shows the failure as "Error".
        rig.app.startService(new Intent(ScreenRig.P + "audio.action.SKIP", null, rig.app, AudioService.class));
        rig.idle();
        assertEquals("City Stories, Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("Error", text(screen, R.id.status_text));
    }

    /** While podcast A plays, episode 1 keeps its saved position when A pauses and when its own download ends; the episode the screen follows A's skip to is not shown playing. */
    @Test
    public void anotherPodcastPlayingLeavesThisEpisodeAlone() throws Exception {
        // The shared scenario gets podcast A's screen class, this podcast's EP1 and a supplier
        // that opens row 0 and returns the screen.
        rig.episodeOneWhileAnotherPodcastPlays(Podcast_1589190355_5a056f03d6.class, EP1, () -> {
            open(0);
            return screen;
        });
    }
}
