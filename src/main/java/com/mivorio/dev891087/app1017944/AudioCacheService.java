/*
 * Keeps an in-memory map of downloaded audio items and runs downloads, saves and loads of that map
 * through helper services (FileDownloader, AudioCacheUpdater, AudioCacheSaver, AudioCacheLoader),
 * re-broadcasting their results as local AudioCache.* broadcasts for the app. Four local-broadcast
 * receivers registered in onCreate turn the helpers' results into state changes on the service's
 * fields. cacheMap is the active map and currentCacheFile its name. The static cacheMaps registry,
 * keyed by cache filename, holds a map before the saver is started with only that filename, and is
 * where a loaded map is looked up. savingFilename, loadingFilename and pendingCacheFile track the
 * single save and load in flight, and lastChangeTime against lastSaveTime decides whether a save
 * is needed. pendingDownloads and foregroundCount keep the download notification in the foreground
 * until the last tracked download ends, and at that point the cache is saved if it has changed.
 */
package com.mivorio.dev891087.app1017944;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries from AudioCacheManager are delegated to whichever map is currently in cacheMap,
 * with a neutral value returned when cacheMap is null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
/**
 * Reacts to the saver's results only when the broadcast's FILENAME equals savingFilename, so
 * results for a save that has since been replaced are ignored. On every outcome it clears
 * savingFilename and then starts any load waiting in pendingCacheFile.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         if ((filename != null) && (filename.equals(savingFilename))) {
            // Stamping lastSaveTime makes hasChangedSinceSave false until the next status change,
            // so saveCurrentCache does not save again without a new change.
            lastSaveTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.SAVED")
               .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename));
            // Clearing savingFilename lets startSaving accept this filename again, since it
            // ignores a request whose filename equals savingFilename.
            savingFilename = "";
            // A load waiting in pendingCacheFile starts only after the save has settled, whether
            // it succeeded, was cancelled or failed.
            if ((pendingCacheFile != null) && (pendingCacheFile.length() > 0)) {
               startLoading(pendingCacheFile);
               pendingCacheFile = "";
            }
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         if ((filename != null) && (filename.equals(savingFilename))) {
            broadcastCancelled(filename);
            savingFilename = "";
            if ((pendingCacheFile != null) && (pendingCacheFile.length() > 0)) {
               startLoading(pendingCacheFile);
               pendingCacheFile = "";
            }
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         if ((filename != null) && (filename.equals(savingFilename))) {
            broadcastError();
            savingFilename = "";
            if ((pendingCacheFile != null) && (pendingCacheFile.length() > 0)) {
               startLoading(pendingCacheFile);
               pendingCacheFile = "";
            }
         }
      }
   }
}
/**
 * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. In merge mode, which
 * preloadCache requests, the loaded map absorbs the current entries, becomes the current cache,
 * and its source file is deleted. In normal mode the loaded map replaces the current one, but only
 * if it is still the current cache file.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         if ((filename != null) && (filename.length() > 0)) {
            if (intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.MERGE_AND_DELETE", false)) {
               boolean changed = false;
               // A file equal to currentCacheFile is not merged, because that would merge the
               // active cache into itself and delete its own file.
               if ((filename != null) && (filename.length() > 0) && !filename.equals(currentCacheFile)) {
                  // The loaded map is looked up in the static registry by filename. If none is
                  // registered, changed stays false and no LOADED broadcast is sent.
                  AudioCacheMap map = getCacheMap(filename);
                  if (map != null) {
                     if (map != null) {
                        // The callbacks are moved onto the loaded map so that its deletions and
                        // status changes reach this service's broadcasts and timestamps.
                        map.deleteCallback = deleteCallback;
                        map.changeListener = changeListener;
                        // The merge goes into the loaded map: current in-memory entries are copied
                        // into it, and then it replaces cacheMap and is registered under
                        // currentCacheFile rather than under its own filename.
                        if ((map != cacheMap) && (cacheMap != null)) {
                           map.merge(cacheMap);
                        }
                        cacheMap = map;
                        putCacheMap(currentCacheFile, cacheMap);
                     }
                     // remove from disk
                     final File file = getFileStreamPath(filename);
                     final String path = file.getAbsolutePath();
                     if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                              @Override
                              public void onResult(boolean success)
                              {}
                           }).execute(path);
                     }

                     // Recording the file as not found makes later preloadCache calls for this
                     // filename skip it, because the file has just been deleted.
                     markNotFound(AudioCacheService.this, filename);

                     // Removing the registry entry leaves the merged map reachable only under
                     // currentCacheFile.
                     if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                        cacheMaps.remove(filename);
                     }
                     changed = true;
                  }
               }
               // lastChangeTime is bumped so that hasChangedSinceSave reports the merged cache as
               // needing a save.
               if (changed) {
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
               }
            } else if (filename.equals(currentCacheFile)) {
               // With merge set to true, if the registry now holds a different map under filename
               // than cacheMap, that map takes over and first merges in cacheMap's entries. Those
               // are the items added to the interim empty map that switchToCache created when the
               // load began.
               switchToCache(filename, true);
               if (filename.equals(pendingCacheFile))
                  pendingCacheFile = "";
               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(filename);
               // Clearing loadingFilename allows startLoading to load this same file again later.
               loadingFilename = "";
            }
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         // A cancellation is reported only for the load that is currently tracked.
         if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastCancelled(filename);
            loadingFilename = "";
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         // In merge mode a missing file is only remembered, so preloadCache will not retry it. A
         // missing file for the active load is reported as a generic error instead.
         if (intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.MERGE_AND_DELETE", false))
            markNotFound(AudioCacheService.this, filename);
         else if ((filename != null) && (filename.equals(loadingFilename))) {
            broadcastError();
            loadingFilename = "";
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
         // Loader errors in merge mode are dropped without a broadcast. Only an error for the
         // active normal load is reported.
         if (!intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.MERGE_AND_DELETE", false) && ((filename != null) && (filename.equals(loadingFilename)))) {
            broadcastError();
            loadingFilename = "";
         }
      }
   }
}

/**
 * Handles results from AudioCacheUpdater, which this service starts for downloads that finished
 * under a cache file other than the current one. KEY carries the source URI and PATH the local
 * file path. Only keys found in pendingDownloads release a hold on the foreground notification.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
         final String downloadKey = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.KEY");
         if ((downloadKey != null) && (downloadKey.length() > 0)) {
            final String to = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.PATH");
            // The autoplay PendingIntent is fired before the bookkeeping. A PendingIntent that has
            // been cancelled is skipped silently.
            if (intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false)) {
               PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT");
               if (autoplayIntent != null) {
                  try {
                     autoplayIntent.send();
                  } catch (PendingIntent.CanceledException e) {
                  }
               }
            }
            // Only a tracked download decrements foregroundCount. Any other key just has its
            // DOWNLOADED broadcast re-sent.
            if (isPendingDownload(downloadKey)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(downloadKey);
                  // pendingDownloads is reset to null whenever it empties, and isPendingDownload
                  // treats null as empty.
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               broadcastDownloaded(downloadKey, to);
               --foregroundCount;
               // The count is clamped at zero. When the last hold ends, the cache is saved if it
               // changed, and stopForeground(true) also removes the notification.
               if (foregroundCount <= 0) {
                  foregroundCount = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            } else {
               broadcastDownloaded(downloadKey, to);
            }
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
         // A cancelled update sends no broadcast of its own here; it only releases the download's
         // foreground hold.
         final String downloadKey = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.KEY");
         if ((downloadKey != null) && (downloadKey.length() > 0)) {
            if (isPendingDownload(downloadKey)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(downloadKey);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               --foregroundCount;
               if (foregroundCount <= 0) {
                  foregroundCount = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            }
         }
      } else if ("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
         // An update error is handled like a cancellation, with no broadcast, only the release of
         // the foreground hold.
         final String downloadKey = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.KEY");
         if ((downloadKey != null) && (downloadKey.length() > 0)) {
            if (isPendingDownload(downloadKey)) {
               if (pendingDownloads != null) {
                  pendingDownloads.remove(downloadKey);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               --foregroundCount;
               if (foregroundCount <= 0) {
                  foregroundCount = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            }
         }
      }
   }
}

   /**
    * Handles FileDownloader events. AUDIO_CACHE_FILENAME holds the cache file that was current
    * when startDownload sent the request, so currentCache tells whether that cache is still
    * active. Events for another cache are still applied if the current map already contains the
    * URI.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
	      String action = intent.getAction();
	      String cacheFilename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.AUDIO_CACHE_FILENAME");
	      boolean currentCache = ((cacheFilename != null) && cacheFilename.equals(currentCacheFile));
	      if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	         final String from = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
	         // A DOWNLOADING event also adds the URI to pendingDownloads, so the terminal events
	         // that follow recognise it as tracked.
	         if (((from != null) && (from.length() > 0)) && (currentCache || cacheMap.contains(from))) {
	            String to = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH");
	            cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
	            addPendingDownload(from);
	            localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADING")
	               .addCategory(Intent.CATEGORY_DEFAULT)
	               .putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
	               .putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", to));
	         }
	      }
	      if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	         final String from = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
	         if ((from != null) && (from.length() > 0)) {
	            if (currentCache || cacheMap.contains(from)) {
	               String to = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH");
	               // setCached(true) marks the item as having a stored file, and the DOWNLOADED
	               // status fires changeListener, which stamps lastChangeTime.
	               cacheMap.setCached(from, true);
	               cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
	               if (intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false)) {
	                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT");
	                  if (autoplayIntent != null) {
	                     try {
	                        autoplayIntent.send();
	                     } catch (PendingIntent.CanceledException e) {
	                     }
	                  }
	               }
	               // This has to be computed before the URI is removed from pendingDownloads,
	               // because isPendingDownload would return false afterwards and the foreground
	               // hold would never be released.
	               boolean wasForeground = currentCache || isPendingDownload(from);
		            if (pendingDownloads != null) {
		               pendingDownloads.remove(from);
		               if (pendingDownloads.isEmpty())
		                  pendingDownloads = null;
		            }
		            broadcastDownloaded(from, to);
		            // Each tracked download ends with one decrement. At zero the changed cache is
		            // saved and the foreground notification is dropped.
		            if (wasForeground) {
		               --foregroundCount;
		               if (foregroundCount <= 0) {
		            	   foregroundCount = 0;
		                  saveCurrentCache();
		                  stopForeground(true);
		               }
		            }
	            }
	            // When the download was requested under another cache file, AudioCacheUpdater is
	            // started so that the file is also recorded in that cache. This runs even when the
	            // current map also contained the URI and was updated above.
	            if (!currentCache) {
	            	// different cache in use - make sure the downloaded file gets added to the other cache
	               final String to = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH");
	               if ((cacheFilename != null) && !cacheFilename.isEmpty() && (from != null) && !from.isEmpty() && (to != null) && !to.isEmpty()) {
			           Intent updaterIntent = new Intent("com.mivorio.dev891087.app1017944.AudioCacheUpdater.action.SET_DOWNLOADED",
			                null, getApplicationContext(), AudioCacheUpdater.class);
			           if (intent != null)
			              updaterIntent.putExtras(intent.getExtras());
			           // The downloader's extras are copied first, and then KEY and PATH are set
			           // from FROM_URI and TO_PATH, which is the shape AudioCacheUpdaterReceiver
			           // reads back.
			           updaterIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUDIO_CACHE_FILENAME", cacheFilename)
			              .putExtra("com.mivorio.dev891087.app1017944.extra.KEY", from)
			              .putExtra("com.mivorio.dev891087.app1017944.extra.PATH", to);
			           // ContextCompat.startForegroundService uses startForegroundService on
			           // Android O and later, and plain startService on older versions.
			           ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
	               }
	            }
	         }
	      } else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS".equals(action)) {
	         final String from = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
	         if (((from != null) && (from.length() > 0)) && (currentCache || cacheMap.contains(from))) {
	            // Both sizes default to 0 when the extra is absent.
	            long progressBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.PROGRESS_BYTES", 0L);
	            long totalBytes = intent.getLongExtra("com.mivorio.dev891087.app1017944.extra.TOTAL_BYTES", 0L);
	            String displayPath = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH");
	            if (displayPath == null)
	               displayPath = "";
	            else {
	               // Only the last path component is shown. For example, "/files/cache/song.mp3"
	               // gives "song.mp3". If the path has no '/', the last '\\' is tried, and with
	               // neither the whole string is kept.
	               int slashpos = displayPath.lastIndexOf('/');
	               if (slashpos < 0)
	                  slashpos = displayPath.lastIndexOf('\\');
	               if (slashpos >= 0)
	                  displayPath = displayPath.substring(slashpos + 1);
	            }
	            // The shared builder is changed in place and passed to setProgress as (max,
	            // current) with a determinate bar.
	            Notification notification = getNotificationBuilder()
	               .setContentText(displayPath)
	               .setProgress((int)totalBytes, (int)progressBytes, false)
	               .build();
	            // This uses the same id as startForeground, so the foreground notification is
	            // updated rather than a second one being added.
	            notificationManager.notify(R.id.audio_download_notification, notification);
	         }
	      } else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED".equals(action)) {
	         final String from = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
	         if (((from != null) && (from.length() > 0)) && (currentCache || cacheMap.contains(from))) {
	            // The CANCELLED status is set before the broadcast so that listeners reading the
	            // status see the final state.
	            cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
	            localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED")
	               .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from));
	            // The foreground hold is released for the current cache's downloads and for any
	            // URI still being tracked.
	            if (currentCache || isPendingDownload(from)) {
	               if (pendingDownloads != null) {
	                  pendingDownloads.remove(from);
	                  if (pendingDownloads.isEmpty())
	                     pendingDownloads = null;
	               }
	               --foregroundCount;
	               if (foregroundCount <= 0) {
	                  foregroundCount = 0;
	                  saveCurrentCache();
	                  stopForeground(true);
	               }
	            }
	         }
	      } else if ("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR".equals(action)) {
	         final String from = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI");
	         if (((from != null) && (from.length() > 0)) && (currentCache || cacheMap.contains(from))) {
	            // The ERROR status is recorded before the error broadcast and before the
	            // foreground hold is released.
	            cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
	        	 final String errorMessage = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE");
		         // The downloader's message and the URI go in ERROR_MESSAGE and FROM_URI; without a
		         // message the ERROR carries only the URI.
		         broadcastErrorMessage(from, errorMessage);
	            if (currentCache || isPendingDownload(from)) {
	               if (pendingDownloads != null) {
	                  pendingDownloads.remove(from);
	                  if (pendingDownloads.isEmpty())
	                     pendingDownloads = null;
	               }
	               --foregroundCount;
	               if (foregroundCount <= 0) {
	                  foregroundCount = 0;
	                  saveCurrentCache();
	                  stopForeground(true);
	               }
	            }
	         }
	      }
	   }
	}

   /**
    * This capacity argument is used for every AudioCacheMap created in this service.
    */
   static int defaultCacheSize()
   {
	   return 1024;
   }

   /**
    * A static registry of maps by cache filename. It is shared with the saver and loader flows,
    * created lazily as a ConcurrentHashMap, and outlives any single service instance.
    */
   private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs whose downloads are in flight. The set is null rather than empty when there are none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * An empty string means no cache file has been selected yet. setCurrentCache and switchToCache
	 * rely on this.
	 */
	private String currentCacheFile = "";
	/**
	 * The name of a cache file waiting to be loaded once the current save settles. It is cleared
	 * once that load starts.
	 */
	private String pendingCacheFile = "";
	/**
	 * The file being loaded, used to skip a second load of the same file and to match loader
	 * results. It is set to "" while idle.
	 */
	private String loadingFilename;
	/**
	 * The file being saved, used to skip a duplicate save and to match saver results. It is set to
	 * "" while idle.
	 */
	private String savingFilename;
	private LocalBroadcastManager localBroadcastManager;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Given to every active map, it turns a map's file deletion into a DELETED broadcast, or into
    * an ERROR broadcast with a message when the deletion fails.
    */
   private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
               @Override
               public void onDelete(final String key, final String filePath, boolean success)
                  {
            	   if (success)
            		   broadcastDeleted(key, filePath);
            	   else
            		   broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                  }
              };
   /**
    * The initial map. onCreate replaces it only if it is null or AudioCacheMap.EMPTY, and then
    * attaches changeListener.
    */
   private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * The number of startDownload calls that currently hold the foreground notification. It is
    * incremented by startForegroundNotification, decremented by each terminal download event, and
    * clamped at zero.
    */
   private int foregroundCount;
	/**
	 * Both timestamps are in milliseconds and start at 0, so a new instance counts as unchanged
	 * until its first status change.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private StatusListener statusListener;
	/**
	 * Installed on the active map, it stamps lastChangeTime so that saves become due, broadcasts
	 * STATUS_CHANGE with the state's enum name and the URI, and then forwards the change to
	 * statusListener if one is set.
	 */
	private StatusListener changeListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();
			localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.STATUS_CHANGE")
               .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev891087.app1017944.extra.STATUS", state.name())
               .putExtra("com.mivorio.dev891087.app1017944.extra.FILE", fromUri));
			if (statusListener != null)
				statusListener.onStatusChanged(fromUri, state);
		}
	};

	/**
	 * With a live instance the save happens directly, and only if the cache changed. Otherwise the
	 * service is started with SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand applies the same
	 * changed-only rule.
	 */
	static void requestSave(Context context, AudioCacheService cacheService)
	{
		if (cacheService != null) {
			cacheService.saveCurrentCache();
		} else
			context.startService(new Intent("com.mivorio.dev891087.app1017944.AudioCache.action.SAVE_CACHE",
			   null, context.getApplicationContext(), AudioCacheService.class)
			   .putExtra("com.mivorio.dev891087.app1017944.extra.ONLY_IF_CHANGED", true));
	}

	/**
	 * Null or empty keys are ignored. A null map removes the key rather than storing null, which
	 * ConcurrentHashMap would reject.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap)
	{
		if ((key != null) && (key.length() > 0)) {
		   if (cacheMaps == null)
		      cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(key, cacheMap);
				else
					cacheMaps.remove(key);
			}
		}
   }

	/**
	 * Writes true under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences, which preloadCache reads. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
      if ((filename != null) && (filename.length() > 0)) {
	      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
	      if (preferences != null) {
	    	  SharedPreferences.Editor editor = preferences.edit();
	    	  if (editor != null) {
	    		  final String key = "notfound_" + filename;
	    		  editor.putBoolean(key, true);
	    		  editor.apply();
	    	  }
	      }
      }
	}

	/**
	 * The map is registered under filename before the saver starts, because the saver is given
	 * only the filename. A second request for the file already being saved is dropped. A request
	 * for a different file replaces savingFilename, so the first save's result is then ignored by
	 * the receiver.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
      if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
	      if (!filename.equals(savingFilename)) {
	         Intent saverIntent = new Intent(this, AudioCacheSaver.class);
	         putCacheMap(filename, cacheMap);
	         saverIntent.putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename);
	         savingFilename = filename;
	         ContextCompat.startForegroundService(this, saverIntent);
         }
      }
	}

	/**
	 * Makes key the current cache. If a map is already registered under key, it is adopted,
	 * optionally merging the old entries into it. Otherwise an empty map is used at once while the
	 * file loads in the background.
	 */
	private void switchToCache(String key, boolean merge)
	{
		AudioCacheMap map = getCacheMap(key);
		// With nothing registered, new items go into the fresh empty map. When LOADED arrives,
		// switchToCache(key, true) merges them into the loaded map.
		if (map == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cacheMap.changeListener = changeListener;
			putCacheMap(key, cacheMap);
			startLoading(key);
		} else {
			// replace
			map.deleteCallback = deleteCallback;
			map.changeListener = changeListener;
			// Merging copies the outgoing map's entries into the adopted one, so downloads made
			// before the switch are kept.
			if (merge && (cacheMap != null) && (map != cacheMap)) {
				// keep new downloads from previous sessions
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		// currentCacheFile is set in both branches, so loader results for key are treated as
		// belonging to the current cache.
		currentCacheFile = key;
	}

   public static AudioCacheMap getCacheMap(String key)
   {
      // Null is returned for a null or empty key, or when no map has been registered yet.
      return ((key != null) && (key.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(key) : null;
   }

	private void saveCurrentCache()
	{
		// A save is requested only after a status change newer than the last completed save.
		if (hasChangedSinceSave()) {
			startSaving(currentCacheFile, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String from, String to)
	{
      localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ALREADY_IN_CACHE")
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
         .putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", to));
	}

	/**
	 * Both timestamps start at 0, so this is false until the first status change.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is created once and reused, so each PROGRESS update changes the same builder. It
	 * targets the "audio_cache" channel, which onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	            .setContentTitle(getString(R.string.status_downloading))
	            .setCategory(Notification.CATEGORY_SERVICE)
	            .setSmallIcon(android.R.drawable.stat_sys_download)
	            .setTicker("")
	            .setOnlyAlertOnce(true)
	            .setOngoing(true)
	            .setShowWhen(false);
		return notificationBuilder;
	}

	private void saveCacheFile(String filename)
	{
		// The active map is saved under the given filename, whichever cache that name belongs to.
		startSaving(filename, cacheMap);
	}

	private void addPendingDownload(String key)
	{
		// The set is created on first use. ArraySet ignores duplicates, so adding a URI that is
		// already tracked has no effect.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

   private void startForegroundNotification(Notification notification)
   {
      // Each call adds one hold that a terminal download event must release. Reusing one
      // notification id keeps a single notification.
      ++foregroundCount;
      startForeground(R.id.audio_download_notification, notification);
   }

   @Override
   public int getProgress(String key)
   {
      // -1 signals that no map is available. Otherwise the map decides the value.
      return (cacheMap != null) ? cacheMap.getProgress(key) : -1;
   }

   @Override
   public CacheItem.CacheState getStatus(String key)
   {
      return (cacheMap != null) ? cacheMap.getStatus(key) : CacheItem.CacheState.NONE;
   }

	public String getCacheDirectory()
	{
	   return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
	}
	
    public void setProgress(String key, int progress)
    {
       if (cacheMap != null)
          cacheMap.setProgress(key, progress);
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheState state)
    {
      if (cacheMap != null)
         cacheMap.setProgressAndStatus(key, progress, state);
   }

   public void setStatus(String key, CacheItem.CacheState state)
   {
      if (cacheMap != null)
         cacheMap.setStatus(key, state);
   }

	public void setPersistent(String key, boolean persistent)
	{
		if (cacheMap != null)
			cacheMap.setCached(key, persistent);
	}

	boolean isPendingDownload(String key)
	{
		// This is false for a null key or when nothing is tracked.
		return (pendingDownloads != null) && (key != null) ? pendingDownloads.contains(key) : false;
	}

	public boolean downloadFile(
		final String from,
		boolean autoplay
		)
	{
		// This never overwrites and passes no autoplay intent.
		return startDownload(from, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present
	 * (ALREADY_IN_CACHE is then broadcast), or when a download has been started. Returns false
	 * when there is no map, the URI is null or empty, or the network is unavailable.
	 */
	public boolean startDownload(
		final String from,
		boolean overwrite,
		boolean autoplay,
		PendingIntent autoplayIntent
		)
	{
	    if (isPendingDownload(from))
	        return true;
		if ((cacheMap != null) && (from != null) && (from.length() > 0)) {
			// A cached item whose file is missing falls through and is downloaded again.
			if (!overwrite && cacheMap.isCached(from)) {
				String toFile = cacheMap.getFilePath(from);
				if (new File(toFile).exists()) {
				   cacheMap.setStatus(from, CacheItem.CacheState.READY);
				   broadcastAlreadyInCache(from, toFile);
			       return true;
				}
			}

			if (NetworkChecker.isAvailable()) {
				// The service goes into the foreground before the download service starts, and
				// this adds the hold that the terminal event releases.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
		        // The cache directory is created if needed before the downloader writes into it.
		        new File(cacheMap.getCacheDirectory()).mkdirs();
		        // The path is created and stored on the item before the intent is built, so
		        // TO_PATH reads back the stored path.
		        final String toFile = cacheMap.createFilePath(from);
		        cacheMap.setFilePath(from, toFile);
		        Intent fileDownloaderIntent = new Intent(this, FileDownloader.class)
				   .putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
				   .putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", cacheMap.getFilePath(from))
				   .putExtra("com.mivorio.dev891087.app1017944.extra.ACCEPT_HEADER", "audio/*")
				   .putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", autoplay)
		            .putExtra("com.mivorio.dev891087.app1017944.extra.AUDIO_CACHE_FILENAME", currentCacheFile)		// for broadcast verification
		            .putExtra("com.mivorio.dev891087.app1017944.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					fileDownloaderIntent.putExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT", autoplayIntent);
				fileDownloaderIntent.putExtra("com.mivorio.dev891087.app1017944.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable, so an HTML page is not
				// stored as audio.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				fileDownloaderIntent.putStringArrayListExtra("com.mivorio.dev891087.app1017944.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(fileDownloaderIntent);
				// The URI is tracked only after the request is sent, and a later call with the
				// same URI then returns true at the first check.
				addPendingDownload(from);
				return true;
			}
		}
		return false;
	}

	public void cancelDownload(String from)
	{
		if ((cacheMap != null) && (from != null) && (from.length() > 0)) {
			CacheItem.CacheState state = cacheMap.getStatus(from);
			// A cancel is sent only for QUEUED or DOWNLOADING items. The outcome comes back as a
			// FileDownloader CANCELLED broadcast.
			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
				startService(new Intent("com.mivorio.dev891087.app1017944.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
					.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
	                .putExtra("com.mivorio.dev891087.app1017944.extra.TIMESTAMP", System.currentTimeMillis())
		            .putExtra("com.mivorio.dev891087.app1017944.extra.AUDIO_CACHE_FILENAME", currentCacheFile));
		}
	}

	/**
	 * Returns true for any cached item, even though the deletion runs asynchronously, and reports
	 * the result later through a DELETED or ERROR broadcast. Returns false for uncached or empty
	 * input.
	 */
	public boolean deleteCachedFile(final String from)
	{
		if ((cacheMap != null) && (from != null) && (from.length() > 0) && cacheMap.isCached(from)) {
			   final String filename = cacheMap.getFilePath(from);
			   if ((filename != null) && (filename.length() > 0)) {
				   File file = new File(filename);
				   if (file.exists())
					   new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                  @Override
                  public void onResult(final boolean success)
                     {
                         // On success the item is uncached and reset to READY before DELETED is
                         // broadcast. On failure the item stays cached.
                         if (success) {
                     	   cacheMap.setCached(from, false);
                     	   cacheMap.setStatus(from, CacheItem.CacheState.READY);
                     	   broadcastDeleted(from, filename);
                         } else
                        	broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filename));
                       }
                     }).execute(filename);
				   else {
	            	  // If the file is already gone, the item is reset without sending any
	            	  // broadcast.
	            	  cacheMap.setCached(from, false);
	            	  cacheMap.setStatus(from, CacheItem.CacheState.READY);
				   }
			   }
			return true;
		}
		return false;
	}

	public AudioCacheMap getCache()
	{
		return cacheMap;
	}

	public CacheItem getCacheItem(String from)
	{
		// CacheItem.empty() is returned when there is no map.
		return (cacheMap != null) ? cacheMap.getItem(from) : CacheItem.empty();
	}

	public boolean containsItem(String from)
	{
		return (cacheMap != null) ? cacheMap.contains(from) : false;
	}

	public boolean isCached(String from)
	{
		return (cacheMap != null) ? cacheMap.isCached(from) : false;
	}

   public String getCachedFilePath(String from)
   {
      return (cacheMap != null) ? cacheMap.getFilePath(from) : "";
   }

   public String getCacheFileKey(String from)
   {
      return (cacheMap != null) ? cacheMap.getFileKey(from) : "";
   }

	/**
	 * Every broadcast helper adds CATEGORY_DEFAULT, which the IntentFilters in this service also
	 * require.
	 */
	void broadcastDownloaded(String from, String to)
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DOWNLOADED")
		   .addCategory(Intent.CATEGORY_DEFAULT)
		   .putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
		   .putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", to));
	}

	void broadcastCancelled(String filename)
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.CANCELLED")
		   .addCategory(Intent.CATEGORY_DEFAULT)
		      .putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename));
	}

	/**
	 * This shares the ERROR action with broadcastErrorMessage but carries only an empty FILE
	 * extra, so receivers tell the two apart by their extras.
	 */
	void broadcastError()
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR")
		   .addCategory(Intent.CATEGORY_DEFAULT)
		      .putExtra("com.mivorio.dev891087.app1017944.extra.FILE", ""));
	}

	void broadcastDeleted(String from, String to)
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.DELETED")
		   .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from)
			.putExtra("com.mivorio.dev891087.app1017944.extra.TO_PATH", to));
	}

	/**
	 * This ERROR carries ERROR_MESSAGE and FROM_URI, and the message may be null.
	 */
	void broadcastErrorMessage(String from, String reason)
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.ERROR")
		   .addCategory(Intent.CATEGORY_DEFAULT)
		   .putExtra("com.mivorio.dev891087.app1017944.extra.ERROR_MESSAGE", reason)
			.putExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI", from));
	}

	void broadcastLoaded(String filename)
	{
		localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev891087.app1017944.AudioCache.broadcast.LOADED")
		   .addCategory(Intent.CATEGORY_DEFAULT)
		   .putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename));
	}

	void startLoading(String filename)
	{
      // A second request for the file already loading is ignored, as are null or empty names.
      if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
			loadingFilename = filename;
			startService(new Intent(this, AudioCacheLoader.class)
			   .putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename));
         // Starting the waiting file here clears it, so the saver receiver does not start it a
         // second time.
         if (filename.equals(pendingCacheFile))
            pendingCacheFile = "";
      }
   }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// NetworkChecker is initialised here because startDownload relies on
		// NetworkChecker.isAvailable().
		NetworkChecker.init(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android O and later. This one is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
		}
		// A map can already exist from the field initialiser, so it is replaced only when it is
		// null or AudioCacheMap.EMPTY.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		cacheMap.changeListener = changeListener;
	    // IntentFilter Actions and Categories
	    if (downloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.DOWNLOADING");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Instantiate a new Receiver
	        downloaderReceiver = new FileDownloaderReceiver();
	        // Register the receiver. Now, whenever a match to the IntentFilters in this application
	        // is broadcast, the system passes it to this broadcast receiver.
	        if (downloaderReceiver != null)
	        	localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
	    }
	    if (saverReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.SAVED");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheSaver.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Instantiate a new Receiver
	        saverReceiver = new AudioCacheSaverReceiver();
	        // Register the receiver. Now, whenever a match to the IntentFilters in this application
	        // is broadcast, the system passes it to this broadcast receiver.
	        if (saverReceiver != null) {
	        	localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
	        	// A fresh receiver has no save in flight, so savingFilename starts empty.
	        	savingFilename = "";
            }
	    }

       if (loaderReceiver == null) {
          IntentFilter intentFilter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.LOADED");
          intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
          intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.CANCELLED");
          intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheLoader.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          // Instantiate a new Receiver
          loaderReceiver = new AudioCacheLoaderReceiver();
          // Register the receiver. Now, whenever a match to the IntentFilters in this application
          // is broadcast, the system passes it to this broadcast receiver.
          if (loaderReceiver != null) {
             localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
             // A fresh receiver has no load in flight, so loadingFilename starts empty.
             loadingFilename = "";
         }
      }

       if (updaterReceiver == null) {
           IntentFilter intentFilter = new IntentFilter("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.SAVED");
           intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.CANCELLED");
           intentFilter.addAction("com.mivorio.dev891087.app1017944.AudioCacheUpdater.broadcast.ERROR");
           intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
           // Instantiate a new Receiver
           updaterReceiver = new AudioCacheUpdaterReceiver();
           // Register the receiver. Now, whenever a match to the IntentFilters in this application
           // is broadcast, the system passes it to this broadcast receiver.
           if (updaterReceiver != null)
              localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
       }
	}

	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final save, so the saver's result is not
		// delivered to this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
      if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = "";
      }
      if (updaterReceiver != null) {
          localBroadcastManager.unregisterReceiver(updaterReceiver);
          updaterReceiver = null;
      }
		// Starts a save of the changed cache before the map is released.
		saveCurrentCache();
		// The listeners are detached because the map may stay in the static registry after this
		// instance is gone.
		if (cacheMap != null) {
			cacheMap.changeListener = null;
		    cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
	   super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each branch compares against a fixed action string, and an action that matches none of
		// them does nothing.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.START")) {
			// nothing to do, initialization only
		} else if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file.
			if (((filename == null) || (filename.length() == 0))
            && (currentCacheFile != null) && (currentCacheFile.length() > 0)) {
				filename = currentCacheFile;
			}
			// With ONLY_IF_CHANGED the save happens only when there are unsaved changes. Without
			// it the save always happens.
			if (!intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.ONLY_IF_CHANGED", false)
            || hasChangedSinceSave())
				saveCacheFile(filename);
		} else if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.LOAD_CACHE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FILENAME");
            // The given filename is used when it is non-empty or when no current cache exists.
            // Otherwise the current cache is reloaded. For example, a null filename with "main" as
            // the current cache loads "main".
            startLoading(((filename != null) && (filename.length() != 0))
               || (currentCacheFile == null) || (currentCacheFile.length() <= 0) ? filename : currentCacheFile);
		} else if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI"),
		        intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.OVERWRITE", false),
		        intent.getBooleanExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY", false),
		        intent.getParcelableExtra("com.mivorio.dev891087.app1017944.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev891087.app1017944.AudioCache.action.DELETE")) {
	        deleteCachedFile(intent.getStringExtra("com.mivorio.dev891087.app1017944.extra.FROM_URI"));
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
      // Returning true makes the system call onRebind when clients bind again.
      return true;
   }

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
        super.onTaskRemoved(rootIntent);
	}

	/**
	 * If no cache was selected yet, the switch merges so that items added beforehand are kept.
	 * Otherwise the old cache is registered and saved under its own name, and then the switch
	 * happens without merging. For example, moving from "a" to "b" saves "a", then adopts or loads
	 * "b".
	 */
	public void setCurrentCache(String filename)
	{
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentCacheFile))
					return;
      			if ((currentCacheFile == null) || (currentCacheFile.length() <= 0)) {
      				switchToCache(filename, true);
      				return;
      			}
      			putCacheMap(currentCacheFile, cacheMap);
      			saveCacheFile(currentCacheFile);
			}
			switchToCache(filename, false);
		}
	}

   public void preloadCache(String filename)
   {
      if (filename.length() > 0) {
         boolean notFound = false;
         // The "notfound_" flag set by markNotFound marks files already merged and deleted, or
         // known to be missing.
         SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null)
            notFound = preferences.getBoolean("notfound_" + filename, false);
         // skip files known to be missing and the cache already in use
         if (!notFound && !filename.equals(currentCacheFile)) {
            // MERGE_AND_DELETE makes AudioCacheLoaderReceiver fold the loaded map into the current
            // cache and then delete the file.
            Intent intent = new Intent(this, AudioCacheLoader.class)
               .putExtra("com.mivorio.dev891087.app1017944.extra.FILENAME", filename)
               .putExtra("com.mivorio.dev891087.app1017944.extra.MERGE_AND_DELETE", true);
            startService(intent);
         }
      }
   }

}
