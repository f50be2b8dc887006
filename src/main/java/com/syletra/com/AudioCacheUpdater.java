package com.syletra.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file) and writes that file, then broadcasts SAVED, or
 * ERROR or CANCELLED, with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.syletra.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.syletra.com.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syletra.com.extra.KEY");
        String result = "ERROR";
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                map = AudioCacheMap.load(file);
            }
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                map.setPath(key, intent.getStringExtra("com.syletra.com.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.syletra.com.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
