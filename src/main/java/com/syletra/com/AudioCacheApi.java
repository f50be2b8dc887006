/*
 * Declares the calls a bound caller uses to start caching, downloading and deleting audio by key,
 * and to read or change one cached item's path, presence flag, progress and status.
 */
package com.syletra.com;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a caller bound to it.
 */
public interface AudioCacheApi
{
    boolean cache(String key);

    boolean download(String filename, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean delete(String key);

    /**
     * The audio cache's folder. Not getCacheDir, which every Context has for its own cache.
     */
    String getAudioCacheDir();

    CacheItem getItem(String key);

    boolean isRegistered(String key);

    boolean contains(String key);

    void setFlag(String key, boolean isPresent);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    /**
     * Changes progress and status in one call.
     */
    void setProgress(String key, int progress, CacheItem.Status status);

    String getPath(String key);

    String getFileName(String key);
}
