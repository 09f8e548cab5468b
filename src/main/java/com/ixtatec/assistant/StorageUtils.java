/*
 * Gives the path of the shared Download folder on external storage, creating the folder first; the
 * tests and the example write their downloads there.
 */
package com.ixtatec.assistant;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /**
     * The external storage's Download folder, created when missing.
     */
    public static String getDownloadDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
