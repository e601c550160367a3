/*
 * Runs one upload unit of a V2 transfer. The unit is either a single file sent from its own path
 * or a zip built under the external files dir at ENQSDK/zipfiles, named destName, and it is sent
 * with one PUT through ReportBase. Success becomes DONE, the null-response code becomes REDO so
 * that TransceiverManager retries once, and anything else becomes FAILED. File and upload metadata
 * go into result, and the finally block writes event_code and the total time on every path.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * One part of a TransferFileV2Task: a single big file uploaded as is, or a group zipped into
 * one file, uploaded with one auth code under one destName.
 */
public class TransferFileV2SubTask extends TransferFileTask {
    /**
     * The files in this unit; how many there are, and their sizes, decide between a direct upload
     * and zipping.
     */
    private final ArrayList<UploadFileInfo> files;

    public TransferFileV2SubTask(String taskName, long taskId, String taskType, HashMap<String, String> params,
                                 String sceneName, ArrayList<UploadFileInfo> files) {
        super(taskName, taskId, taskType, params, sceneName);
        this.files = files;
    }

    @Override
    public void executeTask() {
        long startTimestamp = System.currentTimeMillis();
        String destName = data.get("destName");
        try {
            String path;
            // Only a lone file above the no-compress limit is sent uncompressed; two files, or one
            // file at or below the limit, are zipped first.
            if (files.size() == 1 && files.get(0).fileSize > TransferFileV2Task.DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE) {
                path = files.get(0).fileHandle.getPath();
            } else {
                File dir = new File(FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/zipfiles");
                // Logs whether mkdirs created the directory; it is false when the directory
                // already exists.
                LogUtil.v(tag, String.valueOf(dir.mkdirs()));
                File zipFile = new File(dir, destName);
                // If isInsideDir reports that the zip path resolved from destName is outside dir,
                // the task fails with 101 and nothing is compressed.
                if (!isInsideDir(dir, zipFile)) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: destName is outside zip dir", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    // Returning here still runs the finally block, so event_code and the total
                    // time are still recorded.
                    return;
                }
                path = zipFile.getPath();
                // Any code from compressFile other than SUCCESS fails the task with 205.
                if (compressFile(files, path, files.size()) != ErrorCode.SUCCESS.getKey()) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: Compress zip file %s", taskID, path));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                    return;
                }
            }
            // The sum is of the original file sizes, not the zip's size; for example, files of 100
            // and 250 bytes give 350.
            long sumSize = 0;
            for (UploadFileInfo info : files) {
                sumSize += info.fileSize;
            }
            result.put("filename", UploadFileInfo.getAllFileName(files));
            result.put("filesize", String.valueOf(sumSize));
            result.put("client_path", data.get("logPath"));
            result.put("server_path", destName);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            long befTime = System.currentTimeMillis();
            // errorCode becomes whatever upload2Cos returns, such as 0, 101, 201, 301 or 302.
            errorCode = ReportBase.getInstance().upload2Cos(path, destName, data.get("url"), data.get("authCode"), data.get("method"));
            result.put("upload_time", String.valueOf(System.currentTimeMillis() - befTime));
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
            } else if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.REDO.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:response is null(timeout) ", taskID));
            } else {
                status = TaskStatus.FAILED.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Faild:cos server error ", taskID));
            }
        } catch (Exception e) {
            // Any exception, including a null files list or a null destName, fails the task with
            // 999.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - startTimestamp));
        }
    }
}
