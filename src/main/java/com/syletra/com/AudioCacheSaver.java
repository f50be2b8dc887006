/*
 * Runs as a foreground IntentService worker and writes a map held by AudioCacheService back to the
 * app's private file of the same name. A stop before the write turns the result into CANCELLED,
 * and a name with no registered map turns it into ERROR.
 */
package com.syletra.com;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name,
 * then broadcasts SAVED, or ERROR or CANCELLED, with the extras it was started with.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        // Id 2 makes onCreate call startForeground.
        super("AudioCacheSaver", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
        // null when nothing is registered under this name, which leaves the result ERROR without
        // writing anything.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Checked once, before the write; a save already under way is not interrupted.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        send(resultIntent(result, intent));
    }
}
