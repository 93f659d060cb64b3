/*
 * Robolectric tests for podcast A's episode screen, each reaching it the way a user does.
 * ScreenRig opens the podcast screen, the test taps a row, and the intent that tap recorded starts
 * the episode screen. A new rig is built for every test around podcast A, and the test reads its
 * cache, audio service, host and app alongside the screen. Tests drive the screen through clicks,
 * menus and broadcasts, then check both the views and the player state. They advance the main
 * looper by fixed amounts so timed updates, such as the moving seek bar and the blinking time, get
 * to run.
 */
package com.mivorio.dev891087.app1017944;

import static com.mivorio.dev891087.app1017944.ScreenRig.contextMenu;
import static com.mivorio.dev891087.app1017944.ScreenRig.row;
import static com.mivorio.dev891087.app1017944.ScreenRig.shown;
import static com.mivorio.dev891087.app1017944.ScreenRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Episode screen A, started as podcast screen A starts it (tap on a row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EpisodeATest {
    /**
     * Name handed to ScreenRig so the rig sets itself up for podcast A; it is the podcast screen's
     * class name written out.
     */
    static final String A = "Podcast_1589190355_5a056f03d6";
    /**
     * Track URLs; the episode screen opened at row 1 plays EP2, so the cache and download checks
     * key on it.
     */
    static final String EP1 = "http://podcasts.example.com/a/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/a/ep2.mp3";

    ScreenRig rig;
    /**
     * Set by openEpisode; followsThePlayer replaces it with the screen opened from the
     * notification.
     */
    Podcast_1589190355_5a056f03d6_Episode screen;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(A);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so the rig is closed on every path.
        rig.close();
    }

    /** Opens podcast screen A, taps row `track` and starts the episode screen with the intent that tap started. */
    void openEpisode(int track) {
        ActivityController<Podcast_1589190355_5a056f03d6> list = rig.start(Podcast_1589190355_5a056f03d6.class, new Intent());
        // Rows are zero-based, so track 1 is the second episode, which is why showsTheEpisode
        // expects "2 of 3".
        row(list.get(), track).performClick();
        // Robolectric records a started intent instead of launching the activity, so the test
        // takes the intent and starts the episode screen itself.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The podcast screen is paused and stopped, as it would be once the episode screen covers
        // it, before the next activity starts.
        list.pause().stop();
        screen = rig.start(Podcast_1589190355_5a056f03d6_Episode.class, intent).get();
    }

    /** The episode's title, "2 of 3", description and status line. */
    @Test
    public void showsTheEpisode() {
        openEpisode(1);
        // Titles and descriptions come from podcast A's string arrays, indexed like the rows, so
        // index 1 matches the tapped row.
        String[] titles = rig.app.getResources().getStringArray(R.array.Podcast_1589190355_5a056f03d6_track_titles);
        String[] descriptions = rig.app.getResources().getStringArray(R.array.Podcast_1589190355_5a056f03d6_track_descriptions);
        assertEquals(titles[1], text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals(descriptions[1], text(screen, R.id.description_text));
        assertTrue(shown(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
    }

    /** The seek bar starts at the saved position; Play plays, time and bar move; Pause pauses and the time blinks; the bar seeks. */
    @Test
    public void playPauseAndSeekBar() {
        // The cache file is chosen and the looper idled before the position is saved, so EP2 holds
        // 5000 ms when the screen opens, shown as "0:05".
        rig.cache.setCurrentCache("audio_cache.dat");
        rig.idle();
        rig.cache.setProgress(EP2, 5000);
        openEpisode(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("0:05", text(screen, R.id.time_current));

        rig.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getPlaybackState());
        assertEquals(1, rig.audio.getPlaylist().getCurrentIndex());
        // At least 5000 because playback resumes from the saved position and may already have
        // moved on.
        assertTrue(rig.audio.getCurrentPosition() >= 5000);
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Streaming", text(screen, R.id.status_text));
        int before = seekBar.getProgress();
        // Three seconds of main-looper time must move the bar, which counts milliseconds, by at
        // least 2000, leaving a second of slack for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seekBar.getProgress() >= before + 2000);
        // "1:00" is the length the stream reports, a 60 s track.
        assertEquals("1:00", text(screen, R.id.time_total));

        rig.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());
        assertEquals("Paused", text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.play));
        // Visibility is read at pause time; whichever phase the blink starts in, it must have
        // flipped 500 ms later.
        int visibility = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, screen.findViewById(R.id.time_current).getVisibility());

        // Calls the bar's listener with fromUser true, as a drag would; 30000 lands the player at
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        rig.idle();
        assertEquals(30000, rig.audio.getCurrentPosition());
    }

    /** The controls' context menu and the options menu: stream, pause, rewind, stop, go to current track, preferences, delete. */
    @Test
    public void contextAndOptionsMenus() throws Exception {
        openEpisode(1);
        // Long-presses the play control; rig.choose then picks items from the returned menu by
        // title.
        Menu menu = contextMenu(screen, R.id.play);
        rig.choose(screen, menu, "Stream");
        assertEquals(AudioService.PlaybackState.Playing, rig.audio.getPlaybackState());
        rig.choose(screen, contextMenu(screen, R.id.play), "Pause");
        assertEquals(AudioService.PlaybackState.Paused, rig.audio.getPlaybackState());

        // Seeks on the service directly so rewind has a non-zero position to reset.
        rig.audio.seekTo(20000);
        rig.clickMenuItem(screen, R.id.rewind);
        assertEquals(0, rig.audio.getCurrentPosition());
        rig.clickMenuItem(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, rig.audio.getPlaybackState());

        // the player moved on to track 3; go to current track shows it
        rig.audio.getPlaylist().setCurrentIndex(2);
        // Index 2 is zero-based, so the screen, opened on the second track, jumps to the third.
        rig.clickMenuItem(screen, R.id.goto_current_track);
        assertEquals("3 of 3", text(screen, R.id.track_text));

        rig.clickMenuItem(screen, R.id.preferences);
        // Robolectric records the preferences intent; only its target class is checked.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** In download play mode Play downloads first ("Downloading x of y", progress bar), then plays the file; then delete. */
    @Test
    public void downloadFirstThenPlay() throws Exception {
        // The play mode is stored under "play_mode" as the enum name and committed synchronously
        // before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", PlayerType.DOWNLOAD.name()).commit();
        // progress is broadcast every 2 MB
        rig.host.serve("/a/ep2.mp3", "audio/mpeg", new byte[48 * PodcastHost.CHUNK], 40);
        openEpisode(1);

        // what the screen shows at each progress broadcast (its receiver runs first)
        List<String> shownAtProgress = new ArrayList<>();
        // Registered after the screen has opened, so each entry records the status and bar as the
        // screen left them after that broadcast.
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownAtProgress.add(text(screen, R.id.status_text) + (shown(screen, R.id.download_progress) ? " +bar" : ""));
            }
        }, progressFilter());
        rig.click(screen, R.id.play);
        // In download mode the file must finish downloading before playback reports Playing.
        rig.await("played from the file", () -> rig.audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        // The player's source is the cached file path, not the URL, so the downloaded copy is what
        // played.
        assertEquals(toDataSource(rig.cache.getCachedFilePath(EP2)), shadowOf(rig.audio.player.mediaPlayer).getDataSource());
        assertFalse(shown(screen, R.id.download_progress));
        // Only the first broadcast is checked; if none arrived, get(0) throws and the test fails,
        // and the message lists all entries.
        assertTrue(shownAtProgress.toString(), shownAtProgress.get(0).matches("Downloading .+ of .+ \\+bar"));

        // Playback is stopped before the delete entry is chosen.
        rig.choose(screen, contextMenu(screen, R.id.play), "Stop");
        rig.choose(screen, contextMenu(screen, R.id.play), "Delete download");
        rig.await("deleted", () -> !rig.cache.isCached(EP2));
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals(rig.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Filter for the downloader's progress broadcast, named with the app's prefix; an intent
     * matches only if each of its categories is in the filter, so the default category is added.
     */
    static IntentFilter progressFilter() {
        IntentFilter filter = new IntentFilter(ScreenRig.P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Cancel download from the context menu. */
    @Test
    public void cancelDownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", PlayerType.DOWNLOAD.name()).commit();
        rig.host.serve("/a/ep2.mp3", "audio/mpeg", new byte[20 * PodcastHost.CHUNK], 300);
        openEpisode(1);
        rig.click(screen, R.id.play);
        // Waiting for DOWNLOADING makes the cancel hit a running transfer, not one not yet
        // started.
        rig.await("downloading", () -> rig.cache.getStatus(EP2) == CacheItem.CacheState.DOWNLOADING);
        rig.choose(screen, contextMenu(screen, R.id.play), "Cancel download");
        rig.await("cancelled", () -> "Cancelled".equals(text(screen, R.id.status_text)));
        // After the cancel, no cached copy of EP2 remains.
        assertFalse(rig.cache.isCached(EP2));
    }

    /** The screen follows the player's track changes and errors; the notification opens it at the playing track. */
    @Test
    public void followsThePlayer() {
        openEpisode(1);
        rig.click(screen, R.id.play);
        // SKIP goes straight to the audio service and moves the player from track 2 to track 3;
        // the screen follows without any input of its own.
        rig.audio.startService(new Intent(ScreenRig.P + "audio.action.SKIP", null, rig.app, AudioService.class));
        rig.idle();
        assertEquals("3 of 3", text(screen, R.id.track_text));
        assertEquals(rig.app.getResources().getStringArray(R.array.Podcast_1589190355_5a056f03d6_track_titles)[2], text(screen, R.id.title_text));

        // The error broadcast carries a message, yet the status line shows "Error" rather than the
        // message text.
        LocalBroadcastManager.getInstance(rig.app).sendBroadcast(new Intent(ScreenRig.P + "broadcast.ERROR")
            .putExtra(ScreenRig.P + "extra.ERROR_MESSAGE", "Unreadable"));
        rig.idle();
        assertEquals("Error", text(screen, R.id.status_text));

        // the player's notification opens this screen at the playing track
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1; the last intent of its content intent's stack is the activity a tap
        // brings to the front.
        Intent[] stack = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();
        // Replaces screen so the check reads the activity the notification opened.
        screen = rig.start(Podcast_1589190355_5a056f03d6_Episode.class, stack[stack.length - 1]).get();
        assertEquals("3 of 3", text(screen, R.id.track_text));
    }

    /** While podcast B plays, episode 1 keeps its saved position when B pauses and when its own download ends; the episode the screen follows B's skip to is not shown playing. */
    @Test
    public void anotherPodcastPlayingLeavesThisEpisodeAlone() throws Exception {
        // The shared scenario gets podcast B's screen class, this podcast's first track and a
        // supplier; openEpisode(0) sets screen, which the supplier then returns.
        rig.episodeOneWhileAnotherPodcastPlays(Podcast_1589204175_ca3d30b6ad.class, EP1, () -> {
            openEpisode(0);
            return screen;
        });
    }
}
