/*
 * Path helpers around the app's external files directory; the exists checks treat a null path as
 * false.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;

public class FileUtil {
    public static String getExFileDir(Context context) {
        if (context == null) {
            // Both a null context and unavailable external storage give null.
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    /**
     * For a missing file, length() returns 0; a null path throws.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }
}
