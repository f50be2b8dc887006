/*
 * Plain mutable fields that AudioCacheMap changes and reads under its own lock.
 */
package com.syletra.com;

/**
 * One cached audio file: where it is stored, whether that file is present, how far its download
 * has come and what is happening to it.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean isPresent;
    public int progress;
    /**
     * A new item starts READY, with no file present and progress 0.
     */
    public Status status = Status.READY;

    /**
     * The item given for a key that the map does not hold.
     */
    public static CacheItem empty()
    {
        // A new object each time, so a caller that changes it affects no other lookup.
        return new CacheItem();
    }
}
