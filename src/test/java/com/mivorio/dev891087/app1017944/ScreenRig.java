/*
 * Owns one set of real services, a local host and the screens for one podcast, and makes Android's
 * asynchronous delivery deterministic. The constructor clears static state and then binds
 * AudioService and AudioCacheService through the shadow application. start launches screens, and
 * every action helper ends in idle, which alternates the main looper with delivering the recorded
 * started-service intents. deliver routes each intent to the single controller kept per service
 * class and runs playlist managers inline. Shared scenarios are built from these helpers, and
 * close must run after every test.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What every screen test needs, for one podcast (e.g. "Podcast_1589190355_5a056f03d6"): the local
 * podcast host, ShadowMediaPlayer answering every source (60 s), mounted storage, one AudioService and one
 * AudioCacheService bound for real (bindService reaches them) and receiving the started-service
 * intents as on Android, the podcast's playlist manager run on each intent it gets, and the screens.
 * {@link #idle()} runs the main looper and delivers started services until nothing is left. Below
 * {@link #lastDelivered}: the screen helpers the screen tests share (rows, texts, clicks, menus and Up through the app bar).
 */
public final class ScreenRig implements Closeable {
    /**
     * Package prefix used both for reflective class names and for every action string (P +
     * action).
     */
    public static final String P = "com.mivorio.dev891087.app1017944.";
    /**
     * Length in milliseconds given to every media source, so the seconds of playback the tests run
     * (3 s, 5 s) stay inside a track.
     */
    public static final int DURATION = 60000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final String podcast;
    public final PodcastHost host;
    public final AudioService audio;
    public final AudioCacheService cache;
    /** Every started-service intent delivered so far, in order. */
    public final List<Intent> delivered = new ArrayList<>();
    /**
     * One controller per service class: bind and deliver reuse it, so the screens and the rig act
     * on the same instance, and close destroys each once.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Each startCommand gets the next id: 1, 2, 3 and so on.
     */
    private int startId = 1;

    public ScreenRig(String podcast) throws Exception {
        this.podcast = podcast;
        host = new PodcastHost();
        // Every data source answers with 60 s of media and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Mounted storage lets the cache write its downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // statics outlive a test: a new process holds no index and no playlist
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(podcast + "_cache.dat", null);
        // The manager class is found by name from the podcast id; a null playlist makes its next
        // LOAD read the saved file or fall back to EXPAND.
        Class.forName(P + podcast + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        audio = bind(AudioService.class, null);
        // The cache is bound only for the START-action intent the screens bind with.
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T bind(Class<T> cls, String action) {
        // create runs onCreate before onBind is asked for the binder.
        ServiceController<T> c = Robolectric.buildService(cls).create();
        services.put(cls, c);
        ServiceBinder<T> binder = (ServiceBinder<T>) c.get().onBind(new Intent(app, cls));
        // the default binding (AudioService, bound with several actions), or the one for the screens' bind intent
        if (action == null)
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        else
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
        // Returns the instance the binder exposes, the same object bindService hands the screens.
        return binder.serviceReference.get();
    }

    /** Starts a screen as Android would for this intent (its component is set to cls) and idles. */
    public <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setClass overrides any component on the intent; setup takes the screen through to
        // resumed and visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup();
        activities.add(c);
        // Idling delivers the services the screen started or bound while it came up.
        idle();
        return c;
    }

    /** Runs the main looper and the started services until neither has work left. */
    public void idle() {
        Intent intent;
        do {
            // Idling the looper can start services, and delivering them can post more looper work,
            // so the loop ends only when an idle leaves no started service behind.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null)
                deliver(intent);
        } while (intent != null);
    }

    /**
     * Robolectric records bindService's intent as a started service too: an intent object already
     * delivered (started and bound) is not delivered again, and AudioService's START, which the
     * screens only ever bind with, not at all.
     */
    private void deliver(Intent intent) {
        // Compares by identity, so two distinct intents with equal contents are both delivered.
        for (Intent i : delivered)
            if (i == intent)
                return;
        if ((P + "audio.action.START").equals(intent.getAction()))
            return;
        // Recorded before running, so managerActions and lastDelivered list it even if its handler
        // fails.
        delivered.add(intent);
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                // A service not bound earlier, such as a playlist manager, gets one controller
                // created from this first intent.
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            }
            if (cls.getSimpleName().endsWith("_PlaylistManager")) {
                // run where the test can see it: the worker's job, on this thread
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                // onHandleIntent is protected in IntentService, so reflection opens it; the
                // manager's work is finished when idle returns.
                handle.setAccessible(true);
                handle.invoke(c.get(), intent);
            } else {
                // Other services get onStartCommand with flags 0 and a fresh start id, as a
                // started service does.
                c.withIntent(intent).startCommand(0, startId++);
            }
        } catch (ReflectiveOperationException e) {
            // A reflective failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** Idles until condition holds (downloads and fetches run on their own threads). */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        // Allows 15 s for threaded downloads and fetches.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling each round delivers what worker threads posted to the main looper.
            idle();
            if (condition.call())
                return;
            // The deadline is checked only after the condition, so a condition met on the last
            // round still passes.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Another podcast's screen (its playlist afresh, as a new process has it) streams its first
     * episode from the row's context menu, plays 3 s and goes to the background.
     */
    public void streamFirstEpisodeOf(Class<? extends Activity> podcastScreen) throws Exception {
        // Reflection on "<screen class>_PlaylistManager" clears that podcast's playlist, as a new
        // process has it.
        Class.forName(podcastScreen.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        ActivityController<? extends Activity> c = start(podcastScreen, new Intent());
        choose(c.get(), contextMenu(c.get(), row(c.get(), 0)), R.string.audio_context_menu_stream);
        // Three seconds of playback pass before the screen goes to the background; idle then
        // delivers what pause and stop sent.
        idleFor(Duration.ofSeconds(3));
        c.pause().stop();
        idle();
    }

    /**
     * With another podcast playing: this podcast's episode 1 (ep1, 5 s saved), opened by
     * openEpisodeOne, keeps its saved position when the other podcast pauses and when its own
     * download ends; the episode the screen follows the other's skip to is not shown playing.
     */
    public void episodeOneWhileAnotherPodcastPlays(Class<? extends Activity> otherPodcast, String ep1, Callable<Activity> openEpisodeOne) throws Exception {
        // Switching to the shared index first makes the saved progress land where the episode
        // screen reads it.
        cache.setCurrentCache("audio_cache.dat");
        idle();
        // 5000 ms is displayed as "0:05".
        cache.setProgress(ep1, 5000);
        // 1 << 20 = 1048576 bytes are served for ep1's path.
        host.serve(new java.net.URL(ep1).getPath(), "audio/mpeg", new byte[1 << 20]);
        streamFirstEpisodeOf(otherPodcast);
        Activity screen = openEpisodeOne.call();
        assertEquals("0:05", text(screen, R.id.time_current));
        send(AudioService.class, "audio.action.PAUSE", null);
        // Pausing the other podcast must leave ep1's displayed time unchanged.
        assertEquals("0:05", text(screen, R.id.time_current));

        send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", ep1);
        await("downloaded", () -> text(screen, R.id.status_text).equals("Downloaded"));
        // Finishing the download must keep the saved 5000 ms.
        assertEquals(5000, cache.getProgress(ep1));

        send(AudioService.class, "audio.action.SKIP", null);
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("", text(screen, R.id.status_text));
        // After the other podcast's skip the screen shows track 2 of 3 with a blank status and the
        // play button visible, so that track is not shown playing.
        assertTrue(shown(screen, R.id.play));
    }

    /** Sends the service the intent with this action (P + action) and, unless null, FROM_URI, as a notification or another screen does, and idles. */
    public void send(Class<? extends Service> service, String action, String fromUri) {
        // An explicit intent: the action plus the service's component.
        Intent intent = new Intent(P + action, null, app, service);
        if (fromUri != null)
            intent.putExtra(P + "extra.FROM_URI", fromUri);
        // startService only records the intent; idle delivers it.
        app.startService(intent);
        idle();
    }

    /** The last delivered started-service intent with this action (P + action), or null. */
    public Intent lastDelivered(String action) {
        // Searches from the end, so the most recent match wins.
        for (int i = delivered.size() - 1; i >= 0; i--)
            if ((P + action).equals(delivered.get(i).getAction()))
                return delivered.get(i);
        return null;
    }

    /** The podcast's playlist-manager actions delivered so far, without their prefix (LOAD, EXPAND, ...). */
    public List<String> managerActions() {
        // The prefix is, for example, P + C + ".PlaylistManager.action.", so LOAD comes back
        // without it; intents without an action are skipped.
        String prefix = P + podcast + ".PlaylistManager.action.";
        List<String> actions = new ArrayList<>();
        for (Intent i : delivered)
            if (i.getAction() != null && i.getAction().startsWith(prefix))
                actions.add(i.getAction().substring(prefix.length()));
        return actions;
    }

    /** Lets this much time pass on the main looper (players and timers run), then idles. */
    public void idleFor(Duration time) {
        // Advancing the looper's clock moves ShadowMediaPlayer's position and runs posted timers;
        // idle then delivers any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /**
     * On Wi-Fi: the screen opened by open stops while its syncs are inside their pass, with
     * downloaded fetched and playing marked PLAYING: no sync crashes, and downloaded stays
     * downloaded.
     */
    public void stopDuringSyncKeepsDownload(String playing, String downloaded,
            Callable<ActivityController<? extends Activity>> open) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi allows the sync to run its network work.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.serve(new java.net.URL(downloaded).getPath(), "audio/mpeg", new byte[2048]);
        ActivityController<? extends Activity> screen = open.call();
        // The download finishes before the stop, so the sync meets an already DOWNLOADED entry.
        cache.downloadFile(downloaded, false);
        await("downloaded", () -> cache.getStatus(downloaded) == CacheItem.CacheState.DOWNLOADED);
        // A stale PLAYING mark gives the sync an entry to change while the screen stops.
        cache.setStatus(playing, CacheItem.CacheState.PLAYING);

        // Null means no sync threw.
        assertNull(stopDuringSync(screen));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(downloaded));
    }

    /**
     * Stops the screen while the cache syncs of its restart are inside their pass: the syncs wait at
     * their first look into the cache index, held here, while the screen stops, then run on. What
     * a sync threw (on Android, the app's crash), or null.
     */
    private Throwable stopDuringSync(ActivityController<? extends Activity> screen) throws Exception {
        List<Runnable> syncs = new ArrayList<>();
        // The executor only collects the AsyncTasks the restart starts, so none runs before the
        // index is held.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        screen.pause().stop().restart().resume();
        idle();
        // Restores the default executor for tasks started later.
        ShadowPausedAsyncTask.overrideExecutor(null);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        // Holding the index's monitor makes every sync thread block when it first synchronizes on
        // it.
        synchronized (cache.getCache()) {
            for (Runnable sync : syncs) {
                Thread thread = new Thread(() -> {
                    try {
                        sync.run();
                    } catch (Throwable e) {
                        // Keeps the last throwable; on Android an uncaught one would crash the
                        // app.
                        thrown.set(e);
                    }
                });
                threads.add(thread);
                thread.start();
                long end = System.currentTimeMillis() + 5000;
                // Waits up to 5 s per thread until it blocks in AudioCacheMap or ends, so the stop
                // below happens while every sync sits inside its pass.
                while (thread.isAlive() && !waitsForIndex(thread)) {
                    assertTrue("sync waits for the index", System.currentTimeMillis() < end);
                    Thread.sleep(1);
                }
            }
            // Stops while the monitor is still held; leaving the block releases it and lets the
            // syncs run on against a stopped screen.
            screen.pause().stop();
        }
        for (Thread thread : threads)
            thread.join(15000);
        // Delivers whatever the syncs posted or started before the result is read.
        idle();
        return thrown.get();
    }

    private static boolean waitsForIndex(Thread thread) {
        StackTraceElement[] at = thread.getStackTrace();
        // A thread counts as waiting for the index only when it is BLOCKED and its top frame is in
        // AudioCacheMap; blocked anywhere else keeps the caller polling.
        return thread.getState() == Thread.State.BLOCKED && at.length > 0 && at[0].getClassName().equals(AudioCacheMap.class.getName());
    }

    /** Clicks the view with this id on the screen and idles. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the overflow menu of the screen's app bar, selects the shown entry with this id from
     * the app bar's menu and idles; whether the screen handled it.
     */
    public boolean clickMenuItem(Activity screen, int id) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The overflow menu must be open, and the entry present and visible, before it is
        // performed, as a user would find it.
        toolbar.showOverflowMenu();
        idle();
        assertTrue("overflow menu open", toolbar.isOverflowMenuShowing());
        MenuItem item = toolbar.getMenu().findItem(id);
        assertTrue("menu entry shown", item != null && item.isVisible());
        // Flag 0 performs the item's action, and the result says whether something handled it.
        boolean handled = toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
        return handled;
    }

    /** Taps the Up button of the screen's app bar and idles. */
    public void up(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The Up button is the ImageButton child whose content description equals the
            // toolbar's navigation description.
            if (child instanceof ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                idle();
                return;
            }
        }
        // Reached only if no child matched.
        throw new AssertionError("no Up button in the app bar");
    }

    /** Selects the context-menu entry with this title on the screen and idles; the titles offered. Fails if none has it. */
    public List<String> choose(Activity screen, Menu menu, String title) {
        // Titles are taken before selecting, so the list returned is the menu as offered, and the
        // failure message names every title.
        List<String> titles = titles(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return titles;
            }
        throw new AssertionError(title + " not in " + titles);
    }

    /** {@link #choose(Activity, Menu, String)} by the title's string id. */
    public List<String> choose(Activity screen, Menu menu, int titleId) {
        return choose(screen, menu, screen.getString(titleId));
    }

    /** The context menu a long press on view builds, as Android builds it for the screen. */
    public static Menu contextMenu(Activity screen, View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu lets the view and its registered listener add their entries to this
        // builder, as a long press would.
        view.createContextMenu(menu);
        return menu;
    }

    /** The context menu of the screen's view with this id (an episode screen's controls). */
    public static Menu contextMenu(Activity screen, int viewId) {
        return contextMenu(screen, screen.findViewById(viewId));
    }

    /** The titles of the menu's entries, in order. */
    public static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The row at this adapter position of the screen's list (R.id.recycler). */
    public static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition finds nothing before a layout pass, so callers lay the
        // list out first, as ScreenCTest.row does.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with this id inside view (a row). */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView with this id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether the screen's view with this id is VISIBLE. */
    public static boolean shown(Activity screen, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        // Screens already destroyed are skipped; the rest are paused, stopped and destroyed before
        // the services they bind.
        for (ActivityController<? extends Activity> c : activities)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        for (ServiceController<? extends Service> c : services.values())
            c.destroy();
        // The host closes last, after nothing can fetch from it.
        host.close();
    }
}
