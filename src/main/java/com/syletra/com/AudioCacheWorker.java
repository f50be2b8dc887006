/*
 * Gives the cache's IntentService workers three things: an optional foreground start, a cancel
 * flag and a result broadcast. onHandleIntent runs on the worker thread, while onDestroy runs on
 * the main thread and sets cancelled. Subclasses check that flag between steps. Each subclass
 * builds its result with resultIntent, then calls send.
 */
package com.syletra.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the audio cache's worker services. Stopping one cancels the work under way, and each
 * reports its result as the local broadcast com.syletra.com.NAME.broadcast.RESULT, which carries
 * back every extra that the worker was started with.
 */
abstract class AudioCacheWorker extends IntentService
{
    private final String name;
    private final int foregroundId;
    /**
     * Volatile, because it is written on the main thread and read on the worker thread.
     */
    protected volatile boolean cancelled;

    /**
     * A worker that is started with startForegroundService must go to the foreground at once, so
     * it passes the id of its notification; the others pass 0.
     */
    AudioCacheWorker(String name, int foregroundId)
    {
        super(name);
        this.name = name;
        this.foregroundId = foregroundId;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // 0 means no foreground notification.
        if (foregroundId != 0)
        {
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
    }

    @Override
    public void onDestroy()
    {
        // IntentService's onDestroy does not interrupt onHandleIntent while it runs, so this flag
        // is how work in progress learns that it should stop.
        cancelled = true;
        super.onDestroy();
    }

    final Intent resultIntent(String result, Intent intent)
    {
        // For example, name FileDownloader and result PROGRESS give the action
        // com.syletra.com.FileDownloader.broadcast.PROGRESS. putExtras copies the request's
        // extras, so a receiver can tell which request the result answers.
        return new Intent("com.syletra.com." + name + ".broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
    }

    final void send(Intent result)
    {
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
