/*
 * Runs as a foreground IntentService worker and records a finished download: it sets the item's
 * path, presence flag and status, then rewrites the whole cache file. It works on
 * AudioCacheService's in-memory map when one is registered, so a map in use and its file stay in
 * step. Otherwise it loads the file, changes it and saves it without registering it.
 */
package com.syletra.com;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file) and writes that file, then broadcasts SAVED, or
 * ERROR or CANCELLED, with the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        // Id 3 makes onCreate call startForeground.
        super("AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.syletra.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            // Any other action ends here without a broadcast.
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
                // This map is local to this request. A missing file throws FileNotFoundException,
                // which ends as ERROR, not FILE_NOT_FOUND.
                map = AudioCacheMap.load(file);
            }
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                // Each setter registers the key if needed, so a key the map did not hold is added,
                // which may evict the oldest item.
                map.setPath(key, intent.getStringExtra("com.syletra.com.extra.PATH"));
                map.setFlag(key, true);
                // On the registered map this can call its statusListener; a map just loaded here
                // has none.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        send(resultIntent(result, intent));
    }
}
