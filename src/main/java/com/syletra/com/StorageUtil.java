/*
 * Static helper comparing the external storage state with MEDIA_MOUNTED; any other state,
 * read-only mounting included, yields false.
 */
package com.syletra.com;

import android.os.Environment;

public final class StorageUtil
{
    /**
     * True while external storage, where the audio cache lives, is mounted.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
