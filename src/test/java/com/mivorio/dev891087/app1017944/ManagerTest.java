/*
 * Runs one shared scenario against each of three podcast playlist managers, which are
 * IntentServices, and checks the status each stores and the local broadcasts it sends. Each test
 * wraps one manager's static calls in an anonymous Manager, so run can drive all three the same
 * way. run sends LOAD, EXPAND, SAVE, LOAD, a stale LOAD and a cancelled LOAD in that order,
 * because each step needs the file or current playlist the step before left behind. One receiver
 * fills received, and every handled intent clears it first, so last only ever sees the latest
 * step's broadcasts.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each podcast's playlist manager, driven by the intents the screens send: LOAD of a
 * missing file, EXPAND from the track arrays, SAVE, LOAD of the saved file, a stale file, CANCEL.
 * The status is read back through each manager's own static reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts use the
     * per-podcast prefix from prefix(). Mixing the two up makes getStringExtra return null and the
     * assertions fail.
     */
    private static final String EXTRA = "com.mivorio.dev891087.app1017944.PlaylistManager.extra.";

    /** What differs between the three managers. */
    private abstract static class Manager {
        /**
         * Used both as the explicit component of every intent built here and as the class
         * Robolectric instantiates for each handled intent.
         */
        final Class<? extends IntentService> service;
        final String podcast;
        final String playlistId;
        /**
         * Resource ids of the four parallel track arrays sent with EXPAND; run checks item 1 of
         * the playlist against entry 1 of the files and titles arrays.
         */
        final int files, titles, descriptions, types;

        Manager(Class<? extends IntentService> service, String podcast, String playlistId,
                int files, int titles, int descriptions, int types) {
            this.service = service;
            this.podcast = podcast;
            this.playlistId = playlistId;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Actions and broadcasts are this prefix plus "action.X" or "broadcast.X"; for podcast A,
         * LOAD becomes
         * com.mivorio.dev891087.app1017944.Podcast_1589190355_5a056f03d6.PlaylistManager.action.LOAD.
         */
        String prefix() {
            return "com.mivorio.dev891087.app1017944." + podcast + ".PlaylistManager.";
        }

        /**
         * These forward to each manager's static API, whose status reader has a different name in
         * each manager (getStatus, readStatus, getStoredStatus), so the managers can't be called
         * through one shared type.
         */
        abstract Intent createLoadIntent(Context context, String filename);
        abstract PlaylistStatus status(ContextWrapper context);
        abstract boolean isLoadingOrExpanding(ContextWrapper context);
        abstract void setCurrentPlaylist(Playlist playlist);
        abstract Playlist getCurrentPlaylist();
    }

    @Test
    public void managerOfPodcastA() {
        // The playlist id given here must come back in the PLAYLIST_EXPANDED and PLAYLIST_LOADED
        // broadcasts; A, B and C use podcast_playlist_0, _1 and _2.
        run(new Manager(Podcast_1589190355_5a056f03d6_PlaylistManager.class, "Podcast_1589190355_5a056f03d6",
                "Podcast_1589190355_5a056f03d6/podcast_playlist_0",
                R.array.Podcast_1589190355_5a056f03d6_track_files, R.array.Podcast_1589190355_5a056f03d6_track_titles,
                R.array.Podcast_1589190355_5a056f03d6_track_descriptions, R.array.Podcast_1589190355_5a056f03d6_track_types) {
            Intent createLoadIntent(Context c, String f) { return Podcast_1589190355_5a056f03d6_PlaylistManager.createLoadIntent(c, f); }
            PlaylistStatus status(ContextWrapper c) { return Podcast_1589190355_5a056f03d6_PlaylistManager.getStatus(c); }
            boolean isLoadingOrExpanding(ContextWrapper c) { return Podcast_1589190355_5a056f03d6_PlaylistManager.isLoadingOrExpanding(c); }
            void setCurrentPlaylist(Playlist p) { Podcast_1589190355_5a056f03d6_PlaylistManager.setCurrentPlaylist(p); }
            Playlist getCurrentPlaylist() { return Podcast_1589190355_5a056f03d6_PlaylistManager.getCurrentPlaylist(); }
        });
    }

    @Test
    public void managerOfPodcastB() {
        run(new Manager(Podcast_1589204175_ca3d30b6ad_PlaylistManager.class, "Podcast_1589204175_ca3d30b6ad",
                "Podcast_1589204175_ca3d30b6ad/podcast_playlist_1",
                R.array.Podcast_1589204175_ca3d30b6ad_track_files, R.array.Podcast_1589204175_ca3d30b6ad_track_titles,
                R.array.Podcast_1589204175_ca3d30b6ad_track_descriptions, R.array.Podcast_1589204175_ca3d30b6ad_track_types) {
            Intent createLoadIntent(Context c, String f) { return Podcast_1589204175_ca3d30b6ad_PlaylistManager.createLoadIntent(c, f); }
            PlaylistStatus status(ContextWrapper c) { return Podcast_1589204175_ca3d30b6ad_PlaylistManager.readStatus(c); }
            boolean isLoadingOrExpanding(ContextWrapper c) { return Podcast_1589204175_ca3d30b6ad_PlaylistManager.isLoadingOrExpanding(c); }
            void setCurrentPlaylist(Playlist p) { Podcast_1589204175_ca3d30b6ad_PlaylistManager.setCurrentPlaylist(p); }
            Playlist getCurrentPlaylist() { return Podcast_1589204175_ca3d30b6ad_PlaylistManager.getCurrentPlaylist(); }
        });
    }

    @Test
    public void managerOfPodcastC() {
        run(new Manager(Podcast_1589206177_1add2e0933_PlaylistManager.class, "Podcast_1589206177_1add2e0933",
                "Podcast_1589206177_1add2e0933/podcast_playlist_2",
                R.array.Podcast_1589206177_1add2e0933_track_files, R.array.Podcast_1589206177_1add2e0933_track_titles,
                R.array.Podcast_1589206177_1add2e0933_track_descriptions, R.array.Podcast_1589206177_1add2e0933_track_types) {
            Intent createLoadIntent(Context c, String f) { return Podcast_1589206177_1add2e0933_PlaylistManager.createLoadIntent(c, f); }
            PlaylistStatus status(ContextWrapper c) { return Podcast_1589206177_1add2e0933_PlaylistManager.getStoredStatus(c); }
            boolean isLoadingOrExpanding(ContextWrapper c) { return Podcast_1589206177_1add2e0933_PlaylistManager.isLoadingOrExpanding(c); }
            void setCurrentPlaylist(Playlist p) { Podcast_1589206177_1add2e0933_PlaylistManager.setCurrentPlaylist(p); }
            Playlist getCurrentPlaylist() { return Podcast_1589206177_1add2e0933_PlaylistManager.getCurrentPlaylist(); }
        });
    }

    /**
     * Its files directory is where SAVE writes the playlist file and LOAD reads it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver from listen gets, in arrival order.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /**
     * Each intent runs on a fresh service instance. Whatever carries over between steps must
     * therefore live in the manager's static current playlist, its stored status or the saved
     * file.
     */
    private void run(Manager m) {
        // For podcast A this is Podcast_1589190355_5a056f03d6_playlist.json.
        String filename = m.podcast + "_playlist.json";
        // The playlist has to carry this class name as detailActivityClassName through expand,
        // save and load.
        String episodeScreen = "com.mivorio.dev891087.app1017944." + m.podcast + "_Episode";
        File file = new File(app.getFilesDir(), filename);
        // The receiver is registered before the first intent, so no broadcast is missed.
        listen(m.prefix());
        assertEquals(PlaylistStatus.UNKNOWN, m.status(app));

        // LOAD with no file yet: NOT_FOUND, and the screen is told to expand instead.
        handle(m, m.createLoadIntent(app, filename));
        // A LOAD of an absent file reports NOT_FOUND both in the stored status and in the
        // broadcast's STATUS extra, and it leaves the manager neither loading nor expanding.
        assertEquals(PlaylistStatus.NOT_FOUND, m.status(app));
        Intent broadcast = last("broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, broadcast.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(!m.isLoadingOrExpanding(app));

        // EXPAND, as the screen's expandPlaylist does: an empty playlist with the screen's settings
        // is made current, the tracks come from the four arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Only the id, sort order and detail screen are set here; the tracks are added by the
        // EXPAND handler.
        builder.id = m.playlistId;
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.detailActivityClassName = episodeScreen;
        m.setCurrentPlaylist(builder.build());
        // The playlist is cached before EXPAND. Afterwards the cache must hold the very object
        // that getCurrentPlaylist returns, which the assertSame below checks.
        AudioService.cachePlaylist(m.getCurrentPlaylist());
        // An explicit component intent, so Robolectric routes it to m.service; the four resource
        // ids tell the handler which arrays to read.
        Intent expand = new Intent(m.prefix() + "action.EXPAND", null, app, m.service);
        expand.putExtra(EXTRA + "FILES_RES_ID", m.files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", m.titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.types);
        expand.putExtra(EXTRA + "FILENAME", filename);
        handle(m, expand);
        assertEquals(PlaylistStatus.EXPANDED, m.status(app));
        assertEquals(m.playlistId, last("broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = m.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(m.files);
        // Each podcast's arrays hold three tracks. Item 1 must match entry 1 of the files and
        // titles arrays, and its URI must count as remote.
        assertEquals(3, expanded.size());
        assertEquals(files[1], expanded.getItem(1).uri);
        assertEquals(app.getResources().getStringArray(m.titles)[1], expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isRemote());
        assertEquals(episodeScreen, expanded.detailActivityClassName);
        assertSame("AudioService holds the expanded playlist", expanded, AudioService.getCachedPlaylist(m.playlistId));
        // EXPAND alone must not write the file; the file appears only after SAVE.
        assertTrue(!file.exists());

        // SAVE writes the current playlist to <podcast>_playlist.json.
        Intent save = new Intent(m.prefix() + "action.SAVE", null, app, m.service);
        save.putExtra(EXTRA + "FILENAME", filename);
        handle(m, save);
        assertEquals(PlaylistStatus.SAVED, m.status(app));
        assertEquals(filename, last("broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(file.isFile());

        // LOAD of the saved file: FRESH, the same tracks, and AudioService's cache holds it for a
        // PLAY that waits for PLAYLIST_LOADED.
        m.setCurrentPlaylist(null);
        handle(m, m.createLoadIntent(app, filename));
        assertEquals(PlaylistStatus.FRESH, m.status(app));
        broadcast = last("broadcast.PLAYLIST_LOADED");
        assertEquals(m.playlistId, broadcast.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = m.getCurrentPlaylist();
        assertNotNull(loaded);
        // Save followed by load must give items equal to the expanded ones.
        assertEquals(expanded.items, loaded.items);
        assertEquals(episodeScreen, loaded.detailActivityClassName);
        assertSame(loaded, AudioService.getCachedPlaylist(m.playlistId));

        // A file older than the screens' 24-hour limit is STALE and not loaded.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Built by hand because it also needs MAX_AGE_MILLISECS, which the two arguments of
        // createLoadIntent do not supply.
        Intent load = new Intent(m.prefix() + "action.LOAD", null, app, m.service);
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(m, load);
        assertEquals(PlaylistStatus.STALE, m.status(app));
        assertEquals("STALE", last("broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // CANCEL reaches the service through onStartCommand; the LOAD it handles next is cancelled.
        m.setCurrentPlaylist(null);
        // The service is built once and kept. What onStartCommand records for CANCEL is then still
        // there when this same instance handles the LOAD.
        Intent cancel = new Intent(m.prefix() + "action.CANCEL", null, app, m.service);
        IntentService service = Robolectric.buildIntentService(m.service, cancel).create().get();
        // Calling onStartCommand directly avoids handleIntent, which would pass the CANCEL through
        // onHandleIntent as well.
        service.onStartCommand(cancel, 0, 1);
        callOnHandleIntent(service, m.createLoadIntent(app, filename));
        service.onDestroy();
        // The ERROR broadcast is delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status(app));
        assertEquals("CANCELLED_LOADING", last("broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The current playlist was cleared before CANCEL, so null here shows that the cancelled
        // LOAD set none.
        assertNull(m.getCurrentPlaylist());
    }

    /**
     * Builds one filter for the manager's five broadcast actions under the given prefix, plus
     * CATEGORY_DEFAULT.
     */
    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching intent is appended to received.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent on a new manager as IntentService does, then delivers its broadcasts. */
    private void handle(Manager m, Intent intent) {
        // Clearing first means last sees only this intent's broadcasts.
        received.clear();
        // create, handleIntent and destroy run the whole lifecycle on a fresh instance, all on the
        // test thread.
        Robolectric.buildIntentService(m.service, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so it must be idled before the
        // assertions read received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** onHandleIntent on a service that already took a CANCEL through onStartCommand. */
    private void callOnHandleIntent(IntentService service, Intent intent) {
        // Cleared as in handle, so only the LOAD's broadcasts remain.
        received.clear();
        try {
            // onHandleIntent is protected in IntentService, so it is looked up there and made
            // accessible; invoke then dispatches to the manager's override.
            java.lang.reflect.Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Both a failed lookup and an exception thrown by the handler, which reflection wraps,
            // become an AssertionError, so the test fails instead of going on.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the newest broadcast. It fails if there is none, or if that broadcast's action
     * doesn't end with suffix such as "broadcast.PLAYLIST_SAVED"; the action is used as the
     * failure message.
     */
    private Intent last(String suffix) {
        assertTrue("no broadcast yet", !received.isEmpty());
        Intent intent = received.get(received.size() - 1);
        assertTrue(intent.getAction(), intent.getAction().endsWith(suffix));
        return intent;
    }
}
