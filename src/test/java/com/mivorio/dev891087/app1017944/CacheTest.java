/*
 * Drives AudioCacheService, and the services it starts, under Robolectric against a local
 * PodcastHost, and observes the results through the local broadcasts it records. setUp clears both
 * index maps and registers the recorder. tearDown destroys every service controller and closes the
 * host. Tests bind through the ServiceBinder and then poll with await. await idles the main looper
 * and forwards startService intents to one controller per service class until a condition on the
 * recorded broadcasts holds.
 */
package com.mivorio.dev891087.app1017944;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** AudioCacheService, FileDownloader and the index services, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The episode URL. Its path, /a/ep1.mp3, is what host.serve registers and what requestCount
     * counts.
     */
    static final String EP = "http://podcasts.example.com/a/ep1.mp3";
    /**
     * The prefix of every action and extra name; actions() strips it off again for failure
     * messages.
     */
    static final String P = "com.mivorio.dev891087.app1017944.";
    /**
     * Index file names passed to setCurrentCache and preloadCache. SHARED is the one that
     * openCache opens in every test.
     */
    static final String SHARED = "audio_cache.dat";
    static final String PODCAST = "Podcast_1589190355_5a056f03d6_cache.dat";

    Application app;
    PodcastHost host;
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so deliverStartedServices reuses one instance as Android
     * does, and tearDown can destroy them all.
     */
    final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Increasing start ids for every startCommand, beginning at 100, so each start request is
     * distinct.
     */
    int startId = 100;
    /**
     * Records each matching local broadcast in arrival order. The helpers below scan a copy of
     * this list.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new PodcastHost();
        // a new process: no index maps registered
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(PODCAST, null);
        // One filter covers all fourteen actions, each prefixed with P, so every result from the
        // cache, downloader, saver, loader and updater lands in broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(P + a);
        // An intent's categories must all appear in the filter, so adding DEFAULT also lets
        // intents sent with that category match. Intents without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service created during the test, including those started by the services
        // themselves and delivered through deliverStartedServices.
        for (ServiceController<? extends Service> c : started.values())
            c.destroy();
        host.close();
    }

    /** Starts AudioCacheService and binds to it the way the screens do (ServiceBinder). */
    AudioCacheService bindCache() {
        // Builds, creates and starts the service with the START action, as the app does. The
        // controller is remembered for startCommand and tearDown.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
            new Intent(P + "AudioCache.action.START")).create().startCommand(0, startId++);
        started.put(AudioCacheService.class, c);
        // onBind is called directly. The cast expects a ServiceBinder, and get() returns the live
        // instance because the controller still holds it.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) c.get().onBind(new Intent(app, AudioCacheService.class));
        return binder.serviceReference.get();
    }

    /** Like Android: a started service's intents go to its one instance, created on the first. */
    void deliverStartedServices() {
        Intent intent;
        // Drains, in order, every intent passed to startService, including intents that the
        // services themselves send while they work.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                // The class comes from the intent's component, so only explicit intents can be
                // delivered. An unknown class fails the test.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> c = started.get(cls);
            // The first intent for a class creates that service. Later intents go to the same
            // instance through startCommand, so AudioCacheService, whose controller bindCache
            // stored, receives its forwarded intents too.
            if (c == null) {
                c = Robolectric.buildService(cls, intent).create();
                started.put(cls, c);
            }
            c.withIntent(intent).startCommand(0, startId++);
        }
    }

    /**
     * Polls for up to 20 s, every 10 ms. Each round idles the main looper, delivers started
     * services, idles again so work those services posted also runs, and then checks the
     * condition.
     */
    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // On timeout, the failure lists every recorded action without the prefix, to show how
            // far the flow got.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; broadcasts: " + actions());
            Thread.sleep(10);
        }
    }

    /**
     * Returns the first recorded broadcast with this action whose FROM_URI or FILENAME extra
     * equals uri. A null uri matches any broadcast of that action.
     */
    Intent received(String action, String uri) {
        for (Intent i : new ArrayList<>(broadcasts))
            if ((P + action).equals(i.getAction())
                    && ((uri == null) || uri.equals(i.getStringExtra(P + "extra.FROM_URI")) || uri.equals(i.getStringExtra(P + "extra.FILENAME"))))
                return i;
        return null;
    }

    /**
     * Counts across all recorded broadcasts whatever their URI, so expected totals include
     * broadcasts from earlier requests in the same test.
     */
    int count(String action) {
        int n = 0;
        for (Intent i : new ArrayList<>(broadcasts))
            if ((P + action).equals(i.getAction()))
                n++;
        return n;
    }

    List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : new ArrayList<>(broadcasts))
            list.add(i.getAction().substring(P.length()));
        return list;
    }

    /**
     * A DOWNLOAD command for EP aimed explicitly at AudioCacheService. Callers add extras to it
     * before sending.
     */
    Intent downloadIntent() {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(P + "extra.FROM_URI", EP);
    }

    /**
     * Delivers the intent to the service created by bindCache. Without an earlier bindCache, no
     * controller is stored and this throws a NullPointerException.
     */
    void startCommand(Intent intent) {
        @SuppressWarnings("unchecked")
        ServiceController<AudioCacheService> c = (ServiceController<AudioCacheService>) started.get(AudioCacheService.class);
        c.withIntent(intent).startCommand(0, startId++);
    }

    /** Opens the shared index the way a screen does on connecting, and waits for its load to end. */
    AudioCacheService openCache(String file) throws Exception {
        AudioCacheService cache = bindCache();
        // Counts the loader results before switching, so await waits for a new FILE_NOT_FOUND or
        // LOADED and not one left from an earlier open.
        int before = count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") + count("AudioCacheLoader.broadcast.LOADED");
        cache.setCurrentCache(file);
        await("index load", () -> count("AudioCacheLoader.broadcast.FILE_NOT_FOUND") + count("AudioCacheLoader.broadcast.LOADED") > before);
        return cache;
    }

    boolean foregroundNotificationShown(AudioCacheService cache) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // && binds tighter than ||, so this is true when the service is in the foreground with a
        // notification, or when the download notification id is still posted.
        return !shadowOf(cache).isForegroundStopped() && shadowOf(cache).getLastForegroundNotification() != null
            || shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
    }

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Byte i is i*31 cut to 8 bits; for example, index 9 gives 279 & 0xFF = 23. The pattern
        // repeats every 256 bytes, so a shifted or truncated file fails assertArrayEquals.
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * 31);
        return b;
    }

    @Test
    public void downloadIntentSavesEpisodeAndAutoplays() throws Exception {
        byte[] episode = bytes(300 * 1024);
        host.serve("/a/ep1.mp3", "audio/mpeg", episode);
        AudioCacheService cache = openCache(SHARED);
        // Request code 7 and FLAG_IMMUTABLE. When this PendingIntent is sent, it produces a
        // test.AUTOPLAY broadcast that the test looks for later.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 7, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // AUTOPLAY and its PendingIntent ride on the DOWNLOAD intent itself.
        startCommand(downloadIntent().putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", EP) != null);

        String path = received("AudioCache.broadcast.DOWNLOADED", EP).getStringExtra(P + "extra.TO_PATH");
        // The file at TO_PATH must equal the served bytes, and the service must report the same
        // path for EP.
        assertArrayEquals(episode, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getCachedFilePath(EP));
        assertNotNull(received("FileDownloader.broadcast.PROGRESS", EP));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP));
        assertTrue(cache.isCached(EP));
        boolean autoplayed = false;
        // This scans the application's sent broadcasts, not the local broadcast list, because a
        // PendingIntent broadcast goes through the system.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            autoplayed |= "test.AUTOPLAY".equals(i.getAction());
        assertTrue("autoplay PendingIntent sent", autoplayed);
        // Once the only download has ended, the service must have left the foreground and removed
        // its download notification.
        assertFalse("no download notification left", foregroundNotificationShown(cache));

        // a second request answers from the cache, without a download or a notification
        startCommand(downloadIntent());
        await("ALREADY_IN_CACHE", () -> received("AudioCache.broadcast.ALREADY_IN_CACHE", EP) != null);
        // The request count staying at 1 shows the host was not contacted a second time.
        assertEquals(1, host.requestCount("/a/ep1.mp3"));
        assertFalse("no download notification left", foregroundNotificationShown(cache));
    }

    static final String EP2 = "http://podcasts.example.com/a/ep2.mp3";

    /** Cancelling the running download while another waits: one CANCELLED, no error, the "Downloading" notification stays until the other ends. */
    @Test
    public void cancelRunningDownloadKeepsTheQueue() throws Exception {
        host.serve("/a/ep1.mp3", "audio/mpeg", bytes(3 * 1024 * 1024), 60);
        host.serve("/a/ep2.mp3", "audio/mpeg", bytes(3 * 1024 * 1024), 20);
        AudioCacheService cache = openCache(SHARED);
        // Both requests are accepted, and EP2 waits behind EP.
        assertTrue(cache.downloadFile(EP, false));
        assertTrue(cache.downloadFile(EP2, false));
        // Waiting for a PROGRESS broadcast makes the cancel hit a transfer already under way, not
        // a queued one.
        await("first PROGRESS", () -> received("FileDownloader.broadcast.PROGRESS", EP) != null);
        // The path is taken before cancelling, so the check below can show the partial file is
        // removed.
        String path = cache.getCachedFilePath(EP);

        cache.cancelDownload(EP);
        await("next download runs", () -> received("AudioCache.broadcast.DOWNLOADING", EP2) != null);
        // Exactly one cancel from each layer, the downloader and the cache service, even though
        // EP2 then starts.
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertEquals(1, count("AudioCache.broadcast.CANCELLED"));
        // EP2 is now running, so the service stays in the foreground. It leaves only after EP2 is
        // DOWNLOADED.
        assertFalse("still downloading in the foreground", shadowOf(cache).isForegroundStopped());
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", EP2) != null);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP));
        // A null uri matches any downloader ERROR, so this shows no error of any kind was sent for
        // the cancel.
        assertNull("no ERROR: " + actions(), received("FileDownloader.broadcast.ERROR", null));
        assertNull("no ERROR: " + actions(), received("AudioCache.broadcast.ERROR", EP));
        assertFalse(cache.isCached(EP));
        assertFalse("partial file removed", new File(path).exists());
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
    }

    /** Cancelling a queued download while another runs: it is never fetched and reported CANCELLED once; the running one finishes. */
    @Test
    public void cancelQueuedDownloadIsNeverFetched() throws Exception {
        host.serve("/a/ep1.mp3", "audio/mpeg", bytes(3 * 1024 * 1024), 40);
        host.serve("/a/ep2.mp3", "audio/mpeg", bytes(1000));
        AudioCacheService cache = openCache(SHARED);
        assertTrue(cache.downloadFile(EP, false));
        assertTrue(cache.downloadFile(EP2, false));
        // EP has started, so EP2 is still waiting in the queue when it is cancelled.
        await("DOWNLOADING", () -> received("AudioCache.broadcast.DOWNLOADING", EP) != null);

        cache.cancelDownload(EP2);
        await("CANCELLED", () -> received("AudioCache.broadcast.CANCELLED", EP2) != null);
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", EP) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP2));
        // Zero requests for ep2 show the queued entry was dropped before any fetch.
        assertEquals(0, host.requestCount("/a/ep2.mp3"));
        // EP finished with DOWNLOADED, so the single downloader CANCELLED belongs to the queued
        // EP2.
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertFalse("no download notification left", foregroundNotificationShown(cache));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        host.serve("/a/ep1.mp3", "audio/mpeg", bytes(1000));
        AudioCacheService cache = openCache(SHARED);
        startCommand(downloadIntent());
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", EP) != null);
        File file = new File(cache.getCachedFilePath(EP));
        assertTrue(file.exists());

        // the file is on this device: it is deleted offline too
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        startCommand(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", EP));
        await("DELETED", () -> received("AudioCache.broadcast.DELETED", EP) != null);

        assertFalse(file.exists());
        // DELETED reports the absolute path of the removed file in TO_PATH.
        assertEquals(file.getAbsolutePath(), received("AudioCache.broadcast.DELETED", EP).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isCached(EP));
    }

    @Test
    public void indexSavedLoadedAndUpdatedInAnotherIndex() throws Exception {
        host.serve("/a/ep1.mp3", "audio/mpeg", bytes(3 * 1024 * 1024), 20);
        AudioCacheService cache = openCache(SHARED);
        assertTrue(cache.downloadFile(EP, false));
        await("DOWNLOADING", () -> received("AudioCache.broadcast.DOWNLOADING", EP) != null);
        // the screen of another podcast opens its index while the download runs: the shared
        // index is saved, and the finished download is marked in it by AudioCacheUpdater
        cache.setCurrentCache(PODCAST);
        await("updater SAVED", () -> received("AudioCacheUpdater.broadcast.SAVED", null) != null);
        await("DOWNLOADED", () -> received("AudioCache.broadcast.DOWNLOADED", EP) != null);
        String path = received("AudioCache.broadcast.DOWNLOADED", EP).getStringExtra(P + "extra.TO_PATH");
        // The current index is now the podcast's, which has no entry for EP, even though the
        // download finished.
        assertFalse(cache.isCached(EP));
        // Destroying the service and clearing the maps below stands in for a restart; only the
        // index file on disk carries EP over.
        started.remove(AudioCacheService.class).destroy();

        // a new process reads the shared index back
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(PODCAST, null);
        // openCache binds again, which builds a new service instance through bindCache.
        cache = openCache(SHARED);
        // LOADED rather than FILE_NOT_FOUND shows the saved file was found. received matches
        // SHARED through the FILENAME extra.
        assertNotNull(received("AudioCacheLoader.broadcast.LOADED", SHARED));
        assertTrue(cache.isCached(EP));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EP));
        assertEquals(path, cache.getCachedFilePath(EP));
        started.remove(AudioCacheService.class).destroy();

        // the shared index saved under the podcast's name is merged by preloadCache, then deleted
        AudioCacheService.putCacheMap(SHARED, null);
        // Moves the shared index file to the podcast's name, leaving no file for SHARED, so
        // openCache(SHARED) starts empty.
        assertTrue(app.getFileStreamPath(SHARED).renameTo(app.getFileStreamPath(PODCAST)));
        cache = openCache(SHARED);
        // The new SHARED index has no entry for EP until the podcast's file is merged.
        assertFalse(cache.containsItem(EP));
        cache.preloadCache(PODCAST);
        // Waits both for LOADED naming PODCAST and for that file to be gone, because the merge
        // deletes it.
        await("preload LOADED", () -> received("AudioCache.broadcast.LOADED", PODCAST) != null
            && !app.getFileStreamPath(PODCAST).exists());
        // After the merge, the current SHARED index holds EP with the same path as before.
        assertTrue(cache.isCached(EP));
        assertEquals(path, cache.getCachedFilePath(EP));
        // After the merge, no map is registered under PODCAST.
        assertNull(AudioCacheService.getCacheMap(PODCAST));
    }

    @Test
    public void htmlAnswerAndMissingPathEndInError() throws Exception {
        // The episode URL answers with an HTML content type instead of audio.
        host.serve("/a/ep1.mp3", "text/html; charset=utf-8", "<html>moved</html>".getBytes("UTF-8"));
        AudioCacheService cache = openCache(SHARED);
        startCommand(downloadIntent());
        await("ERROR", () -> received("AudioCache.broadcast.ERROR", EP) != null);
        // The service reports the content-type refusal with this exact message.
        assertEquals("Unacceptable content-type.", received("AudioCache.broadcast.ERROR", EP).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(EP));
        assertFalse(cache.isCached(EP));
        // getCachedFilePath still gives a path for the failed entry, but no file exists there.
        assertFalse(new File(cache.getCachedFilePath(EP)).exists());
        assertFalse("no download notification left", foregroundNotificationShown(cache));

        // FileDownloader started directly with only FROM_URI is refused. The count reaches 2
        // because the failed HTML download already sent one downloader ERROR.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", EP));
        await("FileDownloader ERROR", () -> count("FileDownloader.broadcast.ERROR") == 2);
        // The most recent broadcast is that ERROR, so its message is read from the end of the
        // list.
        assertEquals(app.getString(R.string.error_invalid_parameters),
            broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // a request with no extras at all is refused the same way
        app.startService(new Intent(app, FileDownloader.class));
        await("FileDownloader ERROR without extras", () -> count("FileDownloader.broadcast.ERROR") == 3);
    }
}
