package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** Jobs E1-E5 for episode screen B, opened by tapping an episode on podcast screen B. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EpisodeBTest {
    static final String B = "Podcast_1589204175_ca3d30b6ad";
    static final String EP1 = "http://podcasts.example.com/b/ep1.mp3";
    static final String EP2 = "http://podcasts.example.com/b/ep2.mp3";
    static final String EP3 = "http://podcasts.example.com/b/ep3.mp3";
    ScreenRig rig;
    Podcast_1589204175_ca3d30b6ad list;
    Podcast_1589204175_ca3d30b6ad_Episode screen;

    @Before
    public void setUp() throws Exception {
        rig = new ScreenRig(B);
        list = rig.start(Podcast_1589204175_ca3d30b6ad.class, new Intent()).get();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Taps episode i on the podcast screen and starts the episode screen it asks for. */
    void open(int i) {
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView.performClick();
        screen = rig.start(Podcast_1589204175_ca3d30b6ad_Episode.class, shadowOf(list).getNextStartedActivity()).get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        rig.idle();
    }

    void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        rig.idle();
    }

    /** Long-presses the controls and selects the entry titled select; returns the titles offered. */
    List<String> contextMenu(int select) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.buttons).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int k = 0; k < menu.size(); k++) {
            titles.add(menu.getItem(k).getTitle().toString());
            if (menu.getItem(k).getTitle().toString().equals(screen.getString(select)))
                chosen = menu.getItem(k);
        }
        assertNotNull(screen.getString(select) + " in " + titles, chosen);
        screen.onContextItemSelected(chosen);
        rig.idle();
        return titles;
    }

    void menu(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        rig.idle();
    }

    /** E1: episode 2 shows its title, "2 of 3", its description and an empty status. */
    @Test
    public void showsTheEpisode() {
        open(1);
        assertEquals("City Stories, Episode 2", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("A night on the last tram.", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
        assertTrue(shown(R.id.play));
    }

    /** E2: Play streams it (pause button, time and seek bar move, total time); Pause blinks the time; the seek bar seeks; the position is kept. */
    @Test
    public void playPauseAndSeek() {
        open(1);
        click(R.id.buttons);
        play(Duration.ofSeconds(3));
        assertTrue(rig.audio.isPlaying());
        assertEquals(EP2, rig.audio.getCurrentItem().uri);
        assertEquals("Streaming", text(R.id.status_text));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(seekBar().getProgress() >= 2000);
        assertEquals("1:00", text(R.id.time_total));
        assertNotEquals("0:00", text(R.id.time_current));

        click(R.id.buttons);
        assertTrue(rig.audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));
        List<Boolean> visible = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            play(Duration.ofMillis(500));
            visible.add(shown(R.id.time_current));
        }
        assertTrue("blinks: " + visible, visible.contains(true) && visible.contains(false));

        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        rig.idle();
        assertEquals(30000, rig.audio.getCurrentPosition());
        assertEquals(30000, rig.cache.getProgress(EP2));
    }

    /** E3: the controls' context menu and the options menu: stream, pause, rewind, stop, go to current track, preferences. */
    @Test
    public void menusAct() {
        open(0);
        contextMenu(R.string.audio_context_menu_stream);
        play(Duration.ofSeconds(3));
        assertTrue(rig.audio.isPlaying());
        contextMenu(R.string.audio_context_menu_pause);
        assertTrue(rig.audio.isPaused());
        contextMenu(R.string.audio_context_menu_rewind);
        assertEquals(0, rig.audio.getCurrentPosition());
        contextMenu(R.string.audio_context_menu_stop);
        assertTrue(rig.audio.isStopped());

        contextMenu(R.string.audio_context_menu_stream);
        play(Duration.ofSeconds(3));
        menu(R.id.rewind);
        assertTrue(rig.audio.getCurrentPosition() < 1000);
        menu(R.id.stop);
        assertTrue(rig.audio.isStopped());

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** E4: in download mode Play downloads first ("Downloading x of y" with the bar), then plays the file; cancel and delete act. */
    @Test
    public void downloadModeDownloadsThenPlays() throws Exception {
        rig.host.serve("/b/ep2.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], 60);
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("play_mode", PlayerType.DOWNLOAD.name()).commit();
        open(1);
        click(R.id.buttons);
        rig.await("downloading", () -> rig.cache.getStatus(EP2) == CacheItem.CacheState.DOWNLOADING);
        contextMenu(R.string.audio_context_menu_cancel_download);
        rig.await("cancelled", () -> text(R.id.status_text).equals("Cancelled"));

        rig.host.serve("/b/ep2.mp3", "audio/mpeg", new byte[3 * 1024 * 1024]);
        // what the screen shows right after each progress broadcast reached it (its receiver comes first)
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ScreenRig.P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(R.id.status_text) + (shown(R.id.download_progress) ? " [bar]" : ""));
            }
        }, filter);
        click(R.id.buttons);
        rig.await("plays the download", () -> rig.audio.isPlaying());
        assertEquals(EP2, rig.audio.getCurrentItem().uri);
        assertTrue(progress.toString(), progress.get(0).matches("Downloading .+ of .+ \\[bar\\]"));
        assertTrue(rig.cache.isCached(EP2));
        assertEquals(DataSource.toDataSource(rig.cache.getCachedFilePath(EP2)), shadowOf(rig.audio.player.mediaPlayer).getDataSource());

        contextMenu(R.string.audio_context_menu_stop);
        contextMenu(R.string.audio_context_menu_delete);
        rig.await("deleted", () -> !rig.cache.isCached(EP2));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** E5: the screen follows the player: go to current track, the notification's tap, TRACK_CHANGED shows the new episode, errors show. */
    @Test
    public void followsThePlayer() {
        open(1);
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(list);
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(rowMenu);
        list.onContextItemSelected(rowMenu.getItem(0));
        play(Duration.ofSeconds(1));
        assertEquals(EP1, rig.audio.getCurrentItem().uri);
        assertEquals("City Stories, Episode 2", text(R.id.title_text));

        menu(R.id.goto_current_track);
        assertEquals("City Stories, Episode 1", text(R.id.title_text));
        assertEquals("Streaming", text(R.id.status_text));

        // the player's notification opens this screen at the playing track
        NotificationManager nm = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] stack = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();
        Intent tap = stack[stack.length - 1];
        assertEquals(Podcast_1589204175_ca3d30b6ad_Episode.class.getName(), tap.getComponent().getClassName());
        View fromNotification = rig.start(Podcast_1589204175_ca3d30b6ad_Episode.class, tap).get().findViewById(R.id.title_text);
        assertEquals("City Stories, Episode 1", ((TextView) fromNotification).getText().toString());

        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unreadable"));
        rig.app.startService(new Intent(ScreenRig.P + "audio.action.SKIP", null, rig.app, AudioService.class));
        rig.idle();
        assertEquals("City Stories, Episode 2", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Error", text(R.id.status_text));
    }
}
