/*
 * Keeps a map from downloadable audio keys to cached local files and hands the work to separate
 * helper services that download, save, load and update that map, reporting every outcome through
 * local broadcasts. Requests arrive either as start intents in onStartCommand or as AudioCacheApi
 * calls through the binder. Work goes out by intent to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and their result broadcasts come back to four inner
 * receivers registered in onCreate. Those receivers update the current map, the set of pending
 * download keys and the active download counter. When the counter reaches zero they save the map
 * if it changed and leave the foreground state. A static table keyed by file name is filled before
 * a save starts and read back after a load, while savingFileName and loadingFileName block a
 * second save or load of the same file until the first one reports back.
 */
package com.syletra.com;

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

public class AudioCacheService extends Service
		implements AudioCacheApi
{
    /**
     * Used both to register the four receivers and to send every broadcast this service emits. It
     * is assigned in onCreate, so nothing may register or broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

	/**
	 * Used to push progress updates to the download notification without calling startForeground
	 * again.
	 */
	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and then reused, so every download and progress
	 * update edits the same notification content.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads counted by startDownloadForeground and not yet finished. The receivers
	 * decrement it and clamp it at zero, and reaching zero triggers saveCurrentIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight. The set is created on first add and set back to null once
	 * emptied, so null and empty both mean nothing is pending; isPending allows for the null case.
	 */
	private Set<String> pendingDownloads;

	/**
	 * A non-null receiver here means it is registered. onCreate registers a receiver only while
	 * its field is null, and onDestroy unregisters it and sets the field back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file the current map belongs to; it stays empty until setCurrentCache
	 * runs. It is the fallback name for SAVE_CACHE and LOAD_CACHE, and it is tagged onto every
	 * download intent so results can be matched to the map that requested them.
	 */
	String currentFile = "";
	/**
	 * Static, so the table is shared by every instance in the process and outlives a destroyed
	 * service. It is created as a ConcurrentHashMap on the first put, and that map type rejects
	 * null keys and values, which is why putCacheMap filters them out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Both times come from System.currentTimeMillis. Changes count as unsaved while lastChangeTime
     * is later: a change at 5000 and a save at 4000 give true, and a save result at 6000 turns it
     * back to false.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the file whose save is running, or empty when no save is running. startSaver refuses
     * a second save of this name until the saver receiver clears it.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is running, or empty when no load is running. It plays the same
     * guarding role for startLoader and is cleared by the loader receiver.
     */
    private String loadingFileName;
    /**
     * File name to load once the running save reports back. The saver receiver starts it and then
     * clears it, and startLoader also clears it when the same name is started directly.
     */
    private String queuedLoad = "";

    /**
     * Optional extra listener. It receives each status change after the STATUS_CHANGE broadcast
     * has gone out; null means there is no extra listener.
     */
    private StatusListener statusCallback;

	/**
	 * Given to every map this service adopts. It turns a deletion result reported by the map into
	 * a DELETED broadcast, or into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The initializer gives API calls a map even before onCreate runs. onCreate replaces the map
	 * only when it is null or AudioCacheMap.EMPTY, and attaches statusListener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	/**
	 * Attached to the current map. Each status change stamps lastChangeTime, which makes
	 * hasUnsavedChanges true, then broadcasts the status name and key, and only after that calls
	 * statusCallback.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent changed_intent = new Intent();
			changed_intent.setAction("com.syletra.com.AudioCache.broadcast.STATUS_CHANGE");
			changed_intent.addCategory(Intent.CATEGORY_DEFAULT);
			changed_intent.putExtra("com.syletra.com.extra.STATUS", status.name());
			changed_intent.putExtra("com.syletra.com.extra.FILE", key);
			broadcastManager.sendBroadcast(changed_intent);
			if (statusCallback != null)
			{
				statusCallback.onStatusChanged(key, status);
			}
		}
	};

	
	@Override
	public void onCreate()
	{
		// broadcastManager must be assigned before the receivers are registered below. The
		// notification channel is created only on API 26 and later, where a notification needs a
		// channel; it is low importance, hidden on the lock screen, and has no badge, lights or
		// vibration.
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

        // A null map, or the shared AudioCacheMap.EMPTY instance, is replaced by a new map of the
        // default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
		// Without this listener, status changes on the map would be neither broadcast nor counted
		// as unsaved changes.
		cacheMap.statusListener = statusListener;

		// Register file downloader receiver
		if (downloaderReceiver == null)
		{
            // The filter covers all five downloader actions and lists CATEGORY_DEFAULT. An intent
            // matches a filter only if each of its categories is in that filter.
            IntentFilter filter = new IntentFilter("com.syletra.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syletra.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syletra.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syletra.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syletra.com.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
                broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syletra.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syletra.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syletra.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name lets the first save of any file pass the duplicate
                // check in startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syletra.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syletra.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syletra.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syletra.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from an empty name lets the first load of any file pass the duplicate
                // check in startLoader.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.syletra.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syletra.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syletra.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The service dispatches on the action string. START and SET_ITEM only make sure the
        // service is running. START_NOT_STICKY asks the system not to restart the service after it
        // is killed.
        String action = intent.getAction();
		// Start
		if (action.equals("com.syletra.com.AudioCache.action.START"))
        {
		    // Do nothing
		}
		// SaveCache
        else if (action.equals("com.syletra.com.AudioCache.action.SAVE_CACHE"))
        {
            // An empty or missing FILENAME falls back to currentFile. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            String key = intent.getStringExtra("com.syletra.com.extra.FILENAME");
            if (key == null || key.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    key = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change was stamped
            // after the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.syletra.com.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(key);
            }
        }
        // LoadCache
        else if (action.equals("com.syletra.com.AudioCache.action.LOAD_CACHE"))
        {
            String key = intent.getStringExtra("com.syletra.com.extra.FILENAME");
            if (key == null || key.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    key = currentFile;
                }
            }
            // startLoader ignores an empty name and also a name whose load is already running.
            startLoader(key);
        }
        else if (action.equals("com.syletra.com.AudioCache.action.SET_ITEM"))
        {
            // Do nothing
        }
        // Download
		else if (action.equals("com.syletra.com.AudioCache.action.DOWNLOAD"))
		{
            // Missing OVERWRITE and AUTOPLAY extras default to false. A missing FROM_URI gives
            // null, for which download returns false.
            download(intent.getStringExtra("com.syletra.com.extra.FROM_URI"),
                            intent.getBooleanExtra("com.syletra.com.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.syletra.com.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.syletra.com.extra.AUTOPLAY_INTENT"));
        }
        // Delete
        else if (action.equals("com.syletra.com.AudioCache.action.DELETE"))
        {
            // delete returns false for a null or empty key, so a DELETE intent without FROM_URI
            // does nothing.
            delete(intent.getStringExtra("com.syletra.com.extra.FROM_URI"));
        }
		return START_NOT_STICKY;
	}

	private void startDownloadForeground(Notification notification)
	{
		// Every download uses the same notification id, so a single notification stands for all
		// running downloads, while activeDownloads tracks how many there are.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

    private void saveCurrentIfChanged()
    {
        // startSaver ignores an empty currentFile, so nothing is saved before a cache file has
        // been chosen.
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    final void saveCache(String filename)
    {
        // Saves whenever called, subject only to the checks in startSaver: a non-empty name, a
        // map, and no save of the same name already running.
        startSaver(filename, cacheMap);
    }

	private void startSaver(String filename, AudioCacheMap audioCacheMap)
	{
		// The map is stored in the static table under filename before the saver starts, because
		// the intent carries only the name. savingFileName is then set, so a repeated call for
		// that name returns early until the saver's result clears it.
		// ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
		// startService before that.
		if (filename != null && filename.length() > 0 &&
			audioCacheMap != null)
		{
		    if (filename.equals(savingFileName))
            {
                return;
            }

			Intent saver_intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, audioCacheMap);
			saver_intent.putExtra("com.syletra.com.extra.FILENAME", filename);

			savingFileName = filename;

			ContextCompat.startForegroundService(this, saver_intent);
		}
	}

    final void startLoader(String filename)
    {
        // The loader is started with a plain startService and only the file name. If the name
        // equals queuedLoad, the queue entry is cleared so the saver receiver does not start the
        // same load a second time.
        if (filename != null && filename.length() > 0)
        {
            if (filename.equals(loadingFileName))
            {
                return;
            }

			Intent loader_intent = new Intent(this, AudioCacheLoader.class);
            loader_intent.putExtra("com.syletra.com.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(loader_intent);

            if (filename.equals(queuedLoad))
            {
                queuedLoad = "";
            }
        }
    }

	public static void putCacheMap(String key, AudioCacheMap cache)
    {
        // A null or empty key is ignored, and a null cache removes the entry for that key. The
        // second null check always passes once the table has been created.
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(key, cache);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key)
    {
        // Returns null for a null or empty key, before any put has happened, or when nothing is
        // stored under that name.
        if (key != null && key.length() > 0)
        {
            return cacheMaps != null ? cacheMaps.get(key) : null;
        }
        return null;
    }

    final void setCurrentCache(String filename, boolean mergeMaps)
	{
	    // If no map is stored under filename, a fresh empty map becomes current, is stored under
	    // that name and a load is started to fill it. Otherwise the stored map gets this service's
	    // listeners and, with mergeMaps set, takes in the entries of the current map before
	    // replacing it. In both cases currentFile is set last. When the LOADED handler calls this,
	    // loadingFileName still holds the name, so a missing map does not start a second load.
	    AudioCacheMap audioMap = getCacheMap(filename);
		if (audioMap == null)
        {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
			audioMap.deleteListener = deleteListener;
			audioMap.statusListener = statusListener;
        	if (mergeMaps && cacheMap != null && audioMap != cacheMap)
            {
            	audioMap.mergeFrom(cacheMap);
            }

			// Replace the current cache map
			cacheMap = audioMap;
        }

        currentFile = filename;
	}

    private boolean hasUnsavedChanges()
    {
        // Example: a status change stamped at 1200 after a save result stamped at 1000 gives true;
        // equal times give false.
        return lastChangeTime > lastSaveTime;
    }

	private void addPending(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		// The set ignores duplicates, so adding a key that is already pending leaves its
		// membership unchanged.
		pendingDownloads.add(key);
	}

	final boolean isPending(String key)
	{
		// A null key is never pending, and neither is any key while the set is null.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/*
	========================================
	Implement AudioCacheApi
	========================================
	*/

	@Override
    public final boolean cache(String key)
	{
	    // Same as a download that keeps an existing cached file and does not autoplay.
	    return download(key, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The builder is built once for the "audio_cache" channel created in onCreate. It is
			// ongoing and alerts only once, so repeated progress updates do not alert the user
			// again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true if the key is already pending, is already cached with an existing file, or a
	 * download was started. Returns false for a null or empty key, a missing map or unavailable
	 * storage. The foreground notification is started and counted only when a download is started.
	 */
	@Override
	public final boolean download(String filename, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A repeated request for a key that is still pending starts nothing new and counts
		// nothing, but still reports success.
		if (isPending(filename))
        {
            return true;
        }

		// Nothing to download without a cache map and a key
		if (cacheMap == null || filename == null || filename.length() == 0)
		{
			return false;
		}

		boolean isInCache = false;
		// The cached copy is used only if its file still exists. If the file is gone, control
		// falls through to a new download; with overwrite set, this lookup is skipped entirely.
		if (!overwrite && cacheMap.contains(filename))
		{
			// Do we have a cached file to play? (also check the file exists, if it may have been deleted manually)
			String fromPath = cacheMap.getPath(filename);
			File cacheFile = new File(fromPath);
			isInCache = cacheFile.exists();
			if (isInCache)
            {
                cacheMap.setStatus(filename, CacheItem.Status.READY);
                broadcastAlreadyInCache(filename, fromPath);
                return true;
            }
		}

        // When storage is unavailable, false is returned without any change to the map, the
        // counter or the notification.
        if (!isInCache && StorageUtil.isAvailable())
        {
            // Start with zero progress notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startDownloadForeground(notification);
            cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
            // The cache directory is created before the path is assigned so the downloader can
            // write into it; the result of mkdirs is not checked.
            new File(cacheMap.getCacheDir()).mkdirs();
            // The new path is stored in the map before the download starts, so getPath and the
            // receivers see the target file at once.
            String path = cacheMap.newPath(filename);
            cacheMap.setPath(filename, path);
            Intent download_intent = new Intent(this, FileDownloader.class);
            download_intent.putExtra("com.syletra.com.extra.FROM_URI", filename);
            download_intent.putExtra("com.syletra.com.extra.TO_PATH", cacheMap.getPath(filename));
            download_intent.putExtra("com.syletra.com.extra.ACCEPT_HEADER", "audio/*");
            download_intent.putExtra("com.syletra.com.extra.AUTOPLAY", autoPlay);
            // The tag lets FileDownloaderReceiver tell results for the current map apart from
            // results for a cache file that was current when the download started.
            download_intent.putExtra("com.syletra.com.extra.AUDIO_CACHE_FILENAME", currentFile);
            download_intent.putExtra("com.syletra.com.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null)
            {
                download_intent.putExtra("com.syletra.com.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite parameter only decides
            // whether the cache lookup above is skipped.
            download_intent.putExtra("com.syletra.com.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            download_intent.putStringArrayListExtra("com.syletra.com.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(download_intent);

            // The key becomes pending only after the downloader has been started, and it stays
            // pending until a result broadcast removes it.
            addPending(filename);
            return true;
        }
		return false;
	}

	@Override
    public final boolean delete(final String key)
    {
        // Returns true whenever storage is available and the key is in the map, even if the path
        // is empty or the deletion has not yet completed. The real outcome arrives later as a
        // DELETED or ERROR broadcast.
        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (StorageUtil.isAvailable())
            {
                if (cacheMap.contains(key))
                {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // On success the listener clears the flag, sets READY and then
                            // broadcasts DELETED; on failure the map is left unchanged and an
                            // ERROR naming the path is broadcast.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the map is reset directly and no
                            // broadcast is sent.
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String getAudioCacheDir()
    {
        // After onDestroy the map is null; this getter and those below then return empty values,
        // false, or do nothing.
        return cacheMap != null ? cacheMap.getCacheDir() : "";
    }

    @Override
    public final CacheItem getItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isRegistered(String key)
    {
        return cacheMap != null ? cacheMap.isRegistered(key) : false;
    }

	@Override
	public final boolean contains(String key)
	{
		return cacheMap != null ? cacheMap.contains(key) : false;
	}

	@Override
	public final void setFlag(String key, boolean isPresent)
	{
		if (cacheMap != null)
			cacheMap.setFlag(key, isPresent);
	}

	@Override
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

	@Override
	public final void setProgress(String key, int progress, CacheItem.Status status)
	{
        if (cacheMap != null)
            cacheMap.setProgress(key, progress, status);
	}

	@Override
	public final String getPath(String key)
	{
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	@Override
	public final String getFileName(String key)
	{
		return cacheMap != null ? cacheMap.getFileName(key) : "";
	}
	
/*
=========================================
Cache loading
=========================================
*/

	private static void markNotFound(Context context, String key)
	{
		// Writes true under "notfound_" plus the key into the private preferences file
		// "AudioCacheService"; for the key "list1" the entry is "notfound_list1". apply writes
		// asynchronously.
		if (key != null && key.length() > 0)
		{
			SharedPreferences preferences = context
					.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// SAVED runs the autoplay intent first and then finishes the download. CANCELLED and
			// ERROR only count down a pending key and send no broadcast.
			String action = intent.getAction();
			
			if ("com.syletra.com.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Without a key there is nothing to broadcast
				String key = intent.getStringExtra("com.syletra.com.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.syletra.com.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.syletra.com.extra.AUTOPLAY", false);
					if (autoplay)
					{
						// A PendingIntent cancelled by its creator throws on send; the exception
						// is swallowed, so the download is still reported as finished.
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syletra.com.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Do nothing
							}
						}
					}
					
					// Only a pending key is counted down, so a key outside the set is broadcast
					// without touching activeDownloads.
					if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Clamping at zero keeps a surplus result from driving the counter
                        // negative. Reaching zero saves the current map if it changed and removes
                        // the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
				}
			}
			else if ("com.syletra.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.syletra.com.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.syletra.com.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.syletra.com.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the broadcasts of FileDownloader.
	 * Set status, remove the url from the pending downloads, broadcast and count down activity.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A result tagged with the current file, or for a key registered in the current map,
            // updates the current map. A DOWNLOADED result tagged with another file is also
            // forwarded to AudioCacheUpdater.
            String action = intent.getAction();
            
            String currentFileName = intent.getStringExtra("com.syletra.com.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = currentFileName != null && currentFileName.equals(currentFile);
            if ("com.syletra.com.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
				String key = intent.getStringExtra("com.syletra.com.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if ((forCurrentCache) || (cacheMap.isRegistered(key)))
					{
						String path = intent.getStringExtra("com.syletra.com.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// Adding the key again is harmless when it is already pending, and it
						// makes a download reported as running count as pending.
						addPending(key);

						Intent downloading_intent = new Intent();
						downloading_intent.setAction("com.syletra.com.AudioCache.broadcast.DOWNLOADING");
						downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
						downloading_intent.putExtra("com.syletra.com.extra.FROM_URI", key);
						downloading_intent.putExtra("com.syletra.com.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloading_intent);
					}
				}
            }
			if ("com.syletra.com.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.syletra.com.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.isRegistered(key))
					{
						String path = intent.getStringExtra("com.syletra.com.extra.TO_PATH");
						// Setting the flag and DOWNLOADED status goes through statusListener,
						// which stamps lastChangeTime, so the map counts as changed and is saved
						// when the counter reaches zero.
						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.syletra.com.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syletra.com.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Do nothing
								}
							}
						}

                        // wasPending is read before the key is removed below; afterwards isPending
                        // would always return false for this key.
                        boolean wasPending = forCurrentCache || isPending(key);

                        if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

                        broadcastDownloaded(key, path);

                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
					}

					// For a download tagged with another cache file, all of the downloader's
					// extras plus that file name, key and path are forwarded to AudioCacheUpdater.
					// Its SAVED result comes back to AudioCacheUpdaterReceiver. A key registered
					// in the current map goes through both paths.
					if (!forCurrentCache)
					{
						String path = intent.getStringExtra("com.syletra.com.extra.TO_PATH");
						if (currentFileName != null && !currentFileName.isEmpty())
						{
							if (key != null && !key.isEmpty())
							{
								if (path != null && !path.isEmpty())
								{
									Intent updater_intent = new Intent("com.syletra.com.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
									{
										updater_intent.putExtras(intent.getExtras());
									}
									updater_intent.putExtra("com.syletra.com.extra.AUDIO_CACHE_FILENAME", currentFileName);
									updater_intent.putExtra("com.syletra.com.extra.KEY", key);
									updater_intent.putExtra("com.syletra.com.extra.PATH", path);

									ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
								}
							}
						}
					}
				}
			}
			else if ("com.syletra.com.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.syletra.com.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if ((forCurrentCache) || (cacheMap.isRegistered(key)))
					{
						// Missing byte counts default to 0. setProgress takes ints, so both longs
						// are cast before use.
						long receivedBytes = intent.getLongExtra("com.syletra.com.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.syletra.com.extra.TOTAL_BYTES", 0);

						// We don't reset the status or remove the item from the pending downloads in the progress broadcast

						// Path to file name for label
						String fileName = "";
						// Example: "/cache/a1.mp3" has its last '/' at index 6 and gives "a1.mp3".
						// "C:\x\y.mp3" has no '/' and is split at its last backslash, giving
						// "y.mp3". A path with no separator is shown whole.
						String filepath = intent.getStringExtra("com.syletra.com.extra.TO_PATH");
						if (filepath != null)
						{
							fileName = filepath;
							int pos = fileName.lastIndexOf('/'); // Use Posix default
							if (pos < 0)
							{
								pos = fileName.lastIndexOf('\\');
							}
							if (pos >= 0)
							{
								fileName = fileName.substring(pos + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int)totalBytes, (int)receivedBytes, false)
								.build();

						// Always update the single foreground notification
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.syletra.com.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.syletra.com.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					// A key still pending for a cache file that is no longer current is only
					// counted down; it is not added to the current map.
					if ((forCurrentCache) || (cacheMap.isRegistered(key)) || isPending(key))
					{
						// A result tagged with the current file is counted down even when its key
						// is no longer pending, while a key that is only pending is counted down
						// without its status being set.
						if (forCurrentCache || cacheMap.isRegistered(key))
						{
							cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						}
						if (forCurrentCache || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
					}
				}
			}
			else if ("com.syletra.com.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.syletra.com.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // As for CANCELLED, a key pending for an earlier cache file is reported and
                    // counted down without being added to the current map.
                    if ((forCurrentCache) || (cacheMap.isRegistered(key)) || isPending(key))
                    {
                        if (forCurrentCache || cacheMap.isRegistered(key))
                        {
                            cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        }
                        // With a message, the ERROR broadcast carries the key and that message.
                        // Without one, the generic ERROR with an empty FILE is sent. Both branches
                        // then count the download down in the same way.
                        String message = intent.getStringExtra("com.syletra.com.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
							Intent error_intent = new Intent();
							error_intent.setAction("com.syletra.com.AudioCache.broadcast.ERROR");
							error_intent.addCategory(Intent.CATEGORY_DEFAULT);
							error_intent.putExtra("com.syletra.com.extra.FILE", key);
							error_intent.putExtra("com.syletra.com.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(error_intent);
                            if (forCurrentCache || isPending(key))
                            {
                                if (pendingDownloads != null)
                                {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty())
                                    {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveCurrentIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        else
                        {
                            broadcastError();
                            if (forCurrentCache || isPending(key))
                            {
                                if (pendingDownloads != null)
                                {
                                    pendingDownloads.remove(key);
                                    if (pendingDownloads.isEmpty())
                                    {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    saveCurrentIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED with MERGE_AND_DELETE folds another file's map into the current one. A plain
            // LOADED adopts the map only when it belongs to currentFile. The other three actions
            // act only on the load that is running, except for their MERGE_AND_DELETE cases.
            String action = intent.getAction();

            if ("com.syletra.com.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.syletra.com.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    boolean success = false;

                    // Adopt the loaded map, merge the current map into it, store it under the current filename,
                    // delete the loaded file and mark it as not found
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                    {
                        // This local variable shadows the field; AudioCacheService.this.cacheMap
                        // is the service's current map.
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                        if (cacheMap != null)
						{
							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = statusListener;

							// Replace the current variant of the cache map
							if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
							{
								cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
							}
							AudioCacheService.this.cacheMap = cacheMap;

							// The merged map is stored under currentFile, so a later save of
							// currentFile writes the merged entries.
							AudioCacheService.putCacheMap(currentFile, AudioCacheService.this.cacheMap);

							// getFileStreamPath resolves the name inside the app's private files
							// directory. The deletion result is ignored, and the name is marked
							// not found even when no file existed.
							File loadFile = getFileStreamPath(filename);
							String absolutePath = loadFile.getAbsolutePath();
							if (loadFile.exists())
							{
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onResult(boolean success)
									{
										// Result is ignored
									}
								});
								deleteTask.execute(absolutePath);
                            }

                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                            {
                                cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }

                    if (success)
                    {
                        // Stamping the change time makes the merged map count as unsaved, so a
                        // later saveCurrentIfChanged or ONLY_IF_CHANGED save writes it.
                        lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
                    }
                    return;
                }

                // Only a load of the current file replaces the map. Loads for any other file name
                // leave the current map as it is, and only end the load so it can run again.
                if (filename.equals(currentFile))
                {
                    // Merging keeps entries added to the current map while the load ran. After the
                    // load, hasUnsavedChanges is true because of the stamp below.
                    setCurrentCache(filename, true);
                    // Did we just load a file that was also queued?
                    if (filename.equals(queuedLoad))
                    {
                        queuedLoad = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                else if (filename.equals(loadingFileName))
                {
                    loadingFileName = "";
                }
            }
            else if ("com.syletra.com.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                // Only the running load is reported as cancelled, and clearing loadingFileName
                // lets the same file be loaded again.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.syletra.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.syletra.com.extra.MERGE_AND_DELETE", false);
                // For MERGE_AND_DELETE, a missing file is only marked not found; no error is
                // broadcast and loadingFileName is left as it is.
                if (mergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.syletra.com.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.syletra.com.extra.MERGE_AND_DELETE", false);
                // An error during MERGE_AND_DELETE is ignored without a broadcast.
                if (mergeAndDelete)
                {
                    return;
                }

                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheSaver and starts a queued load when saving has finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each of the three outcomes is handled only for the save that is running. Each clears
			// savingFileName, so the same file can be saved again, and then starts any load queued
			// behind the save.
			String action = intent.getAction();
			if ("com.syletra.com.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // After this stamp, hasUnsavedChanges stays false until a status change stamps
                    // a later lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.syletra.com.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.syletra.com.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved_intent);

                    savingFileName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        // startLoader already clears queuedLoad when it starts that name; the
                        // explicit clear also drops the entry when startLoader returns early
                        // because the name is already loading.
                        startLoader(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.syletra.com.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        startLoader(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.syletra.com.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoad != null && queuedLoad.length() > 0)
                    {
                        startLoader(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
	public boolean onUnbind(Intent intent)
	{
		return true; // Must return true if need to call onRebind() later
	}

	@Override
	public void onDestroy()
	{
        // Receivers are unregistered first so no result arrives while the service is being torn
        // down. Results of a save started below are therefore not received by this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver puts the map into the static table before cacheMap is set to null, so the
        // saver can still find it by name.
        saveCurrentIfChanged();

		if (cacheMap != null)
        {
        	// The listeners are detached because the map can stay in the static table after this
        	// service is gone, and it must not call back into the destroyed service.
        	cacheMap.statusListener = null;
        	cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

    /**
     * Sent after a finished download, with the key as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path)
	{
		Intent downloaded_intent = new Intent();
		downloaded_intent.setAction("com.syletra.com.AudioCache.broadcast.DOWNLOADED");
		downloaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded_intent.putExtra("com.syletra.com.extra.FROM_URI", key);
		downloaded_intent.putExtra("com.syletra.com.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(downloaded_intent);
	}

    /**
     * Sent instead of starting a download when the key's cached file still exists, with that
     * file's path.
     */
    private void broadcastAlreadyInCache(String key, String fromPath)
    {
        Intent in_cache_intent = new Intent();
        in_cache_intent.setAction("com.syletra.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        in_cache_intent.addCategory(Intent.CATEGORY_DEFAULT);
        in_cache_intent.putExtra("com.syletra.com.extra.FROM_URI", key);
        in_cache_intent.putExtra("com.syletra.com.extra.TO_PATH", fromPath);
        broadcastManager.sendBroadcast(in_cache_intent);
    }

    /**
     * Sent after a load has been adopted or merged; FILENAME is the loaded file's name.
     */
    final void broadcastLoaded(String key)
    {
        Intent loaded_intent = new Intent();
        loaded_intent.setAction("com.syletra.com.AudioCache.broadcast.LOADED");
        loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
        loaded_intent.putExtra("com.syletra.com.extra.FILENAME", key);
        broadcastManager.sendBroadcast(loaded_intent);
    }

    /**
     * Sent when a running save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String key)
    {
		Intent cancelled_intent = new Intent();
		cancelled_intent.setAction("com.syletra.com.AudioCache.broadcast.CANCELLED");
		cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled_intent.putExtra("com.syletra.com.extra.FILENAME", key);
        broadcastManager.sendBroadcast(cancelled_intent);
	}

    /**
     * Sent after a cached file was deleted, with its key and former path.
     */
    final void broadcastDeleted(String key, String path)
	{
		Intent deleted_intent = new Intent();
		deleted_intent.setAction("com.syletra.com.AudioCache.broadcast.DELETED");
		deleted_intent.addCategory(Intent.CATEGORY_DEFAULT);
		deleted_intent.putExtra("com.syletra.com.extra.FROM_URI", key);
		deleted_intent.putExtra("com.syletra.com.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deleted_intent);
	}

	/**
	 * Used where no key or message is known: FILE is empty and no ERROR_MESSAGE extra is set.
	 */
	final void broadcastError()
	{
		// Broadcast error
		Intent error_intent = new Intent();
		error_intent.setAction("com.syletra.com.AudioCache.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("com.syletra.com.extra.FILE", "");
        broadcastManager.sendBroadcast(error_intent);
	}

    /**
     * Carries the key as FILE and a readable message as ERROR_MESSAGE.
     */
    final void broadcastError(String key, String message)
    {
        // Broadcast error
        Intent error_intent = new Intent();
        error_intent.setAction("com.syletra.com.AudioCache.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra("com.syletra.com.extra.ERROR_MESSAGE", message);
        error_intent.putExtra("com.syletra.com.extra.FILE", key);
        broadcastManager.sendBroadcast(error_intent);
    }

    static int defaultCacheSize()
    {
        // Passed as the first constructor argument of every AudioCacheMap this service creates.
        return 1024;
    }
}
