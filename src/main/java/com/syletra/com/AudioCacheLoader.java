/*
 * Runs on an IntentService worker thread and turns the app's private file into an AudioCacheMap.
 * It hands a loaded map to AudioCacheService only when the service was not stopped during the
 * read, and it ends every request with exactly one result broadcast.
 */
package com.syletra.com;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. Each result carries the extras it was started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
        String result = "ERROR";
        try
        {
            // getFileStreamPath resolves the name inside the app's private files folder.
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            // Cancellation is checked only after the whole file is read, so a stopped load still
            // reads the file but never registers the map.
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            // Any other IOException, including a line that is not an item, leaves the result
            // ERROR.
            e.printStackTrace();
        }
        send(resultIntent(result, intent));
    }
}
