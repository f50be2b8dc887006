/*
 * Holds cache items in a LinkedHashMap kept in insertion order, so the first entry is always the
 * oldest key. Every setter goes through register, which adds an unknown key at the end and may
 * evict from the front. Eviction deletes the dropped item's file on disk. save and load turn the
 * map into the tab-separated text form and back, and load rebuilds the map with the same register
 * path, so capacity rules apply while reading as well.
 */
package com.syletra.com;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by their URI, oldest first. Past its capacity the oldest item is dropped,
 * its file deleted and the result reported to deleteListener. The saver, loader and updater share
 * it across threads, so every access to the items is synchronized. A saved map is one line per
 * item: key, path, present, progress and status, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every item added is dropped at once, so EMPTY stays empty. A setter called
     * on it changes an item that is no longer held.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by the saver, loader and updater threads.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * The most items kept. put evicts from the front until size is at most this.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // Never returns null. An unknown key gets a fresh READY item that is not added to the map,
        // so changing it has no effect.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isRegistered(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True only for an item whose file is present.
     */
    public boolean contains(String key)
    {
        // Not synchronized itself; the lock is taken only inside getItem, for the lookup.
        return getItem(key).isPresent;
    }

    public String getPath(String key)
    {
        return getItem(key).path;
    }

    public String getFileName(String key)
    {
        return new File(getPath(key)).getName();
    }

    public String getCacheDir()
    {
        // Always the same folder under external storage, whatever the capacity or the contents.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.syletra.com/cache/audio").getPath();
    }

    /**
     * A path in the cache folder that no other download has used, ending in the URI's file name.
     */
    public String newPath(String key)
    {
        // Only builds a name and registers nothing; the caller stores the path with setPath. For a
        // key whose path ends in /music/song.mp3, the name is the last segment, song.mp3.
        String name = Uri.parse(key).getLastPathSegment();
        // The random UUID keeps two downloads of the same name apart, giving for example
        // <uuid>_song.mp3. When the URI has no path segment, the name is the UUID alone.
        return new File(getCacheDir(), UUID.randomUUID() + (name != null ? "_" + name : "")).getPath();
    }

    public synchronized void setPath(String key, String path)
    {
        // register may add the key and so evict the oldest item before the path is set.
        register(key).path = path;
    }

    public synchronized void setFlag(String key, boolean isPresent)
    {
        register(key).isPresent = isPresent;
    }

    public synchronized void setProgress(String key, int progress)
    {
        register(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status)
    {
        // Both calls run while this method holds the map's lock, so no other thread sees the new
        // progress with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Reports the new status to statusListener when it differs from the item's current one.
     */
    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = register(key);
        // A repeated status, such as DOWNLOADING on every progress update, fires no callback.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                // The listener runs while the map's lock is held.
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Also locks the other map, so its items cannot change during the loop.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // A key already present keeps its place in the order, because re-putting does not
                // move a LinkedHashMap entry. New keys go to the end and can evict old ones. Both
                // maps then share the same CacheItem objects, so a later change through either map
                // shows in both.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers must hold the lock. load calls it on a map that no other thread can see yet.
     */
    private CacheItem register(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item)
    {
        items.put(key, item);
        // Normally one item over capacity, so one eviction. With capacity 0, the item just added
        // is itself removed.
        while (items.size() > capacity)
        {
            // The first entry in insertion order is the oldest key.
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = oldest.next();
            oldest.remove();
            File file = new File(dropped.getValue().path);
            // The listener hears only of files that existed; an item whose file is missing is
            // dropped silently.
            if (file.exists())
            {
                // false when the file could not be removed, and the listener is told so.
                boolean deleted = file.delete();
                if (deleteListener != null)
                {
                    deleteListener.onDeleted(dropped.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized void save(File file) throws IOException
    {
        // Replaces the file's whole content with the items in their current order, oldest first.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // For example: key, then path, then true, then 100, then DOWNLOADED, joined by
                // tabs and ended by a newline.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.isPresent + "\t"
                        + item.progress + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Throws FileNotFoundException where there is no file, and IOException for a line that is not
     * an item.
     */
    static AudioCacheMap load(File file) throws IOException
    {
        // The capacity applies while loading, so a file with more lines than that keeps only its
        // last lines. The earlier items are evicted, and their files on disk are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // A limit of -1 keeps trailing empty fields, so a line with an empty status still
                // has five fields, and valueOf then rejects it.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                {
                    throw new IOException("Not an audio cache item: " + line);
                }
                CacheItem item = map.register(fields[0]);
                item.path = fields[1];
                // parseBoolean never throws; anything other than true, ignoring case, reads as
                // false.
                item.isPresent = Boolean.parseBoolean(fields[2]);
                // A NumberFormatException is an IllegalArgumentException, so a bad number is
                // caught below.
                item.progress = Integer.parseInt(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
            }
        }
        catch (IllegalArgumentException e)
        {
            // Callers see only IOException. FileNotFoundException from opening the file is not an
            // IllegalArgumentException, so it passes through unwrapped.
            throw new IOException("Not an audio cache file: " + file, e);
        }
        return map;
    }
}
