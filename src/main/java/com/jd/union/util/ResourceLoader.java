/*
 * Asks the platform for the external storage root on each call; nothing is cached.
 */
package com.jd.union.util;

import android.os.Environment;

public class ResourceLoader {

    /**
     * The root of the external storage, without a trailing separator.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
