/*
 * Callback given a cache key together with the CacheItem status it moved to.
 */
package com.syletra.com;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
