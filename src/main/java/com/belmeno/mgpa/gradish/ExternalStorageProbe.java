/*
 * Singleton that reports free bytes on the external storage volume, or -1 when the directory does
 * not exist or the query throws.
 */
package com.belmeno.mgpa.gradish;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 获取外部存储可用大小的工具类
 */
public class ExternalStorageProbe {

    private static final ExternalStorageProbe INSTANCE = new ExternalStorageProbe();

    private ExternalStorageProbe() {
    }

    public static ExternalStorageProbe getInstance() {
        return INSTANCE;
    }

    public long getAvailableExternalBytes() {
        try {
            File externalFile = Environment.getExternalStorageDirectory();
            if (externalFile.exists()) {
                final StatFs stat = new StatFs(externalFile.getPath());
                // Free bytes are the block size times the available blocks, e.g. 4096 × 1000 =
                // 4,096,000.
                return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            }
        } catch (Exception e) {
        }
        return -1;
    }
}
