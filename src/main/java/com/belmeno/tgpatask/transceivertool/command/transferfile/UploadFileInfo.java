/*
 * Captures a file's handle, length and last-modified time when constructed; instances order by
 * modification time and can be joined into a comma list of names.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import java.io.File;
import java.util.ArrayList;

public class UploadFileInfo implements Comparable<UploadFileInfo> {
    public File fileHandle;
    public long fileSize;
    public long modifyTime;

    public UploadFileInfo(File file) {
        fileHandle = file;
        fileSize = file.length();
        modifyTime = file.lastModified();
    }

    @Override
    public int compareTo(UploadFileInfo other) {
        // Sorting puts the oldest file first; equal times compare as 0.
        return Long.compare(modifyTime, other.modifyTime);
    }

    public static String getAllFileName(ArrayList<UploadFileInfo> fileList) {
        StringBuilder names = new StringBuilder();
        for (UploadFileInfo info : fileList) {
            // A comma goes only between names, so a.log and b.log give "a.log,b.log" and an empty
            // list gives an empty string.
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(info.fileHandle.getName());
        }
        return names.toString();
    }
}
