package com.syletra.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. Each result carries the extras it was started with, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra("com.syletra.com.extra.FILENAME");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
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
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.syletra.com.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
