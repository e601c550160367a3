/*
 * File helpers by path: existence, UTF-8 text or byte reads, and modification time.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean checkFileExsits(String path) {
        return new File(path).exists();
    }

    /**
     * UTF-8 text of the file, null when it can't be read.
     */
    public static String readFile(String path) {
        try {
            // Reads the whole file into memory; an IOException, such as for a missing file,
            // becomes null.
            return new String(readFile2Bytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readFile2Bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static long getFileLastModifiedTime(String path) {
        // File.lastModified gives 0 for a missing or unreadable file, so 0 can't be told apart
        // from a real time.
        return new File(path).lastModified();
    }
}
