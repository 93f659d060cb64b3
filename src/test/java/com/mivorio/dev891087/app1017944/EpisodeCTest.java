/*
 * Robolectric tests for podcast C's episode screen, opened from podcast screen C through
 * ScreenCTest.row and the intent a tap records. The podcast field keeps the podcast screen
 * reachable, so later taps and its next button act on the same player. The helpers return each new
 * episode screen instead of storing it, which lets a test hold two screens at once. Besides views
 * and player state, tests read the context menu's titles as a list string such as "[Pause, Stop,
 * Rewind]" to check which actions each state offers.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.contextMenu;
import static com.mivorio.dev891087.app1017944.ScreenRig.shown;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Episode screen C, opened from podcast screen C as a tap on an episode opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EpisodeCTest {
    /**
     * Name handed to ScreenRig so it sets itself up for podcast C.
     */
    static final String C = "Podcast_1589206177_1add2e0933";
    /**
     * Track URLs; tapping row 1 opens the screen for EP2.
     */
    static final String EP1 = "http://podcasts.example.com/c/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/c/ep2.mp3";
    ScreenRig rig;
    /**
     * Set by open or directly by a test; tap and followsThePlayer use it, so it must be set before
     * tap is called.
     */
    Podcast_1589206177_1add2e0933 podcast;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(C);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Podcast screen C, then a tap on episode position+1. */
    Podcast_1589206177_1add2e0933_Episode open(int position) {
        // Starts a new podcast screen on every call, replacing the one in podcast.
        podcast = rig.start(Podcast_1589206177_1add2e0933.class, new Intent()).get();
        return tap(position);
    }

    Podcast_1589206177_1add2e0933_Episode tap(int position) {
        // Rows come from ScreenCTest's helper; position is zero-based, so 1 opens the second
        // episode.
        ScreenCTest.row(podcast, position).performClick();
        return rig.start(Podcast_1589206177_1add2e0933_Episode.class, shadowOf(podcast).getNextStartedActivity()).get();
    }

    /** The titles of the play/pause controls' context menu. */
    static String titles(Podcast_1589206177_1add2e0933_Episode screen) {
        // Titles in menu order, turned into a string like "[Stream]" so a test compares them with
        // one equals.
        return ScreenRig.titles(contextMenu(screen, R.id.buttons)).toString();
    }

    /** Title, "2 of 3", description and status of the tapped episode. */
    @Test
    public void showsTheEpisode() {
        Podcast_1589206177_1add2e0933_Episode screen = open(1);
        assertEquals("Night Sky, Episode 2", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("The Moon through the seasons.", text(screen, R.id.description_text));
        assertEquals("", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
    }

    /** The bar starts at the saved position; Play plays from there (status, pause button, time and bar move), Pause blinks the time, the bar seeks. */
    @Test
    public void playPauseAndSeek() {
        podcast = rig.start(Podcast_1589206177_1add2e0933.class, new Intent()).get();
        // Saved before the tap, so the screen opens with the bar at 42000 and the time at "0:42".
        rig.cache.setProgressWithStatus(EP2, 42000, CacheItem.CacheState.STOPPED);
        Podcast_1589206177_1add2e0933_Episode screen = tap(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(42000, seekBar.getProgress());
        assertEquals("0:42", text(screen, R.id.time_current));

        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getPlaybackState());
        // The stream resumes at the saved 42000 ms or later.
        assertTrue(rig.audio.getCurrentPosition() >= 42000);
        // The data source is the URL itself, so the episode streamed rather than played from a
        // file.
        assertEquals(toDataSource(EP2), shadowOf(rig.audio.player.mediaPlayer).getDataSource());
        assertEquals("Streaming", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        rig.idleFor(Duration.ofMillis(3000));
        // Three seconds from at least 42000 must reach 44000, leaving a second of slack for
        // updates.
        assertTrue(seekBar.getProgress() >= 44000);
        // The time label is formatted from the bar's own progress, so the two stay in step.
        assertEquals(TextFormatter.formatTime(seekBar.getProgress()), text(screen, R.id.time_current));

        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
        boolean visible = shown(screen, R.id.time_current);
        rig.idleFor(Duration.ofMillis(500));
        // After 500 ms the blink must have flipped the visibility it had at pause.
        assertEquals(!visible, shown(screen, R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        rig.idle();
        assertEquals(30000, rig.audio.getCurrentPosition());
        // The seek also saves 30000 ms as EP2's position in the cache.
        assertEquals(30000, rig.cache.getProgress(EP2));
    }

    /** The controls' context menu and the options menu: stream, pause, stop, rewind, go to current track, preferences. */
    @Test
    public void menusAct() {
        Podcast_1589206177_1add2e0933_Episode screen = open(1);
        // A stopped episode offers only Stream.
        assertEquals("[Stream]", titles(screen));
        rig.choose(screen, contextMenu(screen, R.id.buttons), R.string.audio_context_menu_stream);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getPlaybackState());
        // Three seconds of looper time pass before the titles are read again, now the set for a
        // playing episode.
        rig.idleFor(Duration.ofMillis(3000));
        assertEquals("[Pause, Stop, Rewind]", titles(screen));
        rig.choose(screen, contextMenu(screen, R.id.buttons), R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());

        // Rewind from the options menu resets both the position and the time label to zero.
        rig.clickMenuItem(screen, R.id.rewind);
        assertEquals(0, rig.audio.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        // back on the list the user opens episode 1, then goes to the current one
        Podcast_1589206177_1add2e0933_Episode other = tap(0);
        // Row 0 opens episode 1 while episode 2 stays loaded in the player.
        assertEquals("1 of 3", text(other, R.id.track_text));
        rig.clickMenuItem(other, R.id.goto_current_track);
        // Go to current track switches this second screen to the player's episode, episode 2.
        assertEquals("2 of 3", text(other, R.id.track_text));
        // Stop from the second screen acts on the same player.
        rig.clickMenuItem(other, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getPlaybackState());

        rig.clickMenuItem(other, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    /** In download play mode Play downloads first, shows its progress, then plays the file; delete acts. */
    @Test
    public void downloadFirstThenPlay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", "DOWNLOAD").commit();
        // past the downloader's 2 MB progress step
        rig.host.serve("/c/ep2.mp3", "audio/mpeg", new byte[6 << 20]);
        // 6 << 20 is 6,291,456 bytes, shown as "6.29 MB"; 4.19 MB is 4,194,304 bytes, 4 << 20, the
        // second multiple of 2 << 20.
        Podcast_1589206177_1add2e0933_Episode screen = open(1);
        List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s + (shown(screen, R.id.download_progress) ? " [bar]" : ""));
            }
        });
        rig.click(screen, R.id.play);
        rig.await("playing", () -> rig.audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertTrue(shown.toString(), shown.contains("Downloading 4.19 MB of 6.29 MB [bar]"));
        // "Downloaded" must come after that progress entry; a missing "Downloaded" gives indexOf
        // -1 and fails too.
        assertTrue(shown.toString(), shown.indexOf("Downloaded") > shown.indexOf("Downloading 4.19 MB of 6.29 MB [bar]"));
        // The source is the cached file path, so playback used the download.
        assertEquals(toDataSource(rig.cache.getCachedFilePath(EP2)), shadowOf(rig.audio.player.mediaPlayer).getDataSource());

        // Delete is chosen straight from playback; the test waits for the toast, then checks the
        // cached copy is gone.
        rig.choose(screen, contextMenu(screen, R.id.buttons), R.string.audio_context_menu_delete);
        rig.await("deleted", () -> ShadowToast.showedToast(screen.getString(R.string.downloaded_file_deleted)));
        assertEquals(false, rig.cache.isCached(EP2));
    }

    /** Cancel download from the context menu stops a running download and drops its partial file. */
    @Test
    public void cancelDownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", "DOWNLOAD").commit();
        // 3 << 20 is 3,145,728 bytes.
        rig.host.serve("/c/ep2.mp3", "audio/mpeg", new byte[3 << 20], 20);
        Podcast_1589206177_1add2e0933_Episode screen = open(1);
        rig.click(screen, R.id.play);
        // Path of the cached copy, which exists while the download is writing it.
        File partial = new File(rig.cache.getCachedFilePath(EP2));
        // Waits until bytes are on disk and the menu offers only Cancel download, so the cancel
        // hits a running transfer.
        rig.await("downloading", () -> partial.exists() && titles(screen).equals("[Cancel download]"));
        rig.choose(screen, contextMenu(screen, R.id.buttons), R.string.audio_context_menu_cancel_download);
        // The cancel must both set the status and remove the partial file; the cache then reports
        // CANCELLED.
        rig.await("cancelled", () -> "Cancelled".equals(text(screen, R.id.status_text)) && !partial.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, rig.cache.getStatus(EP2));
    }

    /** The screen follows the player's track changes, states and errors; the notification opens it at the playing track. */
    @Test
    public void followsThePlayer() {
        Podcast_1589206177_1add2e0933_Episode screen = open(1);
        // Play then pause, so the later "Streaming" status shows the skip restarted playback.
        rig.click(screen, R.id.play);
        rig.click(screen, R.id.pause);
        assertEquals("Paused", text(screen, R.id.status_text));

        // Next on the podcast screen, still alive behind the episode screen, moves the player from
        // episode 2 to episode 3, and the open screen follows.
        podcast.findViewById(R.id.next).performClick();
        rig.idle();
        assertEquals("3 of 3", text(screen, R.id.track_text));
        assertEquals("Night Sky, Episode 3", text(screen, R.id.title_text));
        assertEquals("Streaming", text(screen, R.id.status_text));

        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted, whatever its id.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The last intent of the stack is the activity the tap brings to the front.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Podcast_1589206177_1add2e0933_Episode opened = rig.start(Podcast_1589206177_1add2e0933_Episode.class, stack[stack.length - 1]).get();
        assertEquals("3 of 3", text(opened, R.id.track_text));

        // Fires the media player's error listener as a playback failure would; the open screen
        // shows "Error".
        shadowOf(rig.audio.player.mediaPlayer).invokeErrorListener(1, 0);
        rig.idle();
        assertEquals("Error", text(screen, R.id.status_text));
    }

    /** While podcast A plays, episode 1 keeps its saved position when A pauses and when its own download ends; the episode the screen follows A's skip to is not shown playing. */
    @Test
    public void anotherPodcastPlayingLeavesThisEpisodeAlone() throws Exception {
        // The shared scenario gets podcast A's screen class, this podcast's EP1 and open(0) as the
        // supplier of the episode screen.
        rig.episodeOneWhileAnotherPodcastPlays(Podcast_1589190355_5a056f03d6.class, EP1, () -> open(0));
    }
}
