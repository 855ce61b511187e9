/*
 * A read-only mount reports MEDIA_MOUNTED_READ_ONLY rather than MEDIA_MOUNTED, so it counts as not
 * ready.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.os.Environment;

public final class StorageUtil {

    private StorageUtil() {
    }

    // External storage is mounted and writable
    static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
