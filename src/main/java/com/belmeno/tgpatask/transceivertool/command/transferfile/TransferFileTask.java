/*
 * Collects files from a log path on the device and either splits them into one child task per file
 * or zips a single file and uploads it. checkParamValid must run before executeTask, because it
 * copies and normalizes the entries of data into the fields that executeTask reads. executeTask
 * checks the path, lists the matching files in reverse of their natural order and branches on how
 * many it found. With more than one file, it queues child TransferFileTask instances, each with
 * one file's path and its own auth code. With exactly one file, it checks the size, zips the file
 * under the external files dir and sends it through ReportBase.upload2Cos. The result map is
 * seeded in the constructor, filled in during execution and finished in the finally block.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance is either a parent that fans out into children or a single-file upload, and the
 * number of files found decides which.
 */
public class TransferFileTask extends TNetCommandTask {
    /**
     * These fields stay empty or zero until checkParamValid copies the matching entries of data
     * into them.
     */
    private String logPathParam = "";
    private String authCodeParam = "";
    private String authCodesParam = "";
    private String urlParam = "";
    private String destNameParam = "";
    private String methodParam = "";
    private int maxFileNumParam = 0;
    private long maxFileSizeParam = 0;
    private String suffixParam = "";

    /**
     * The incoming map is copied, so the defaults written by checkParamValid and the per-child
     * edits never touch the caller's map. Every report key is seeded with an empty string, so the
     * result has every key even when executeTask returns early. Each task, child tasks included,
     * gets a fresh event_id.
     */
    public TransferFileTask(String taskName, long taskid, String taskType, Map<String, String> data, String taskScene) {
        name = taskName;
        this.taskScene = taskScene;
        taskID = taskid;
        type = taskType;
        result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(data);
        result.put("taskScene",taskScene);
        result.put("taskid", String.valueOf(taskid));
        result.put("event_id",CosSigUtil.getUUID());
        result.put("event_type",taskName);
        result.put("network_type","");
        result.put("client_addr","");
        result.put("filename","");
        result.put("filesize","");
        result.put("client_path","");
        result.put("server_path","");
        result.put("upload_time","");
        result.put("event_code","");
        result.put("event_total_time","");
    }

    /**
     * Fails when the external files dir or the package name can't be read, or when the path
     * contains "..". A relative path passes here, because executeTask later resolves it under the
     * external files dir.
     */
    private boolean checkFileGDPR(String filePath){
        String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String packageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if(null == exFileDir || exFileDir.length() == 0 || null == packageName || packageName.length() == 0){
            return false;
        }
        if(filePath.contains("..")){
            return false;
        }
        // For example, a parent of "/sdcard/Android/data/<package>/files" passes, while
        // "/sdcard/<other>" fails because no component equals the package name.
        if(!filePath.startsWith("/")){
            return true;
        }else{
            // The folder the files are read from must lie in one named for the package; the last
            // part, a file name or pattern, doesn't count.
            String dir = new File(filePath).getParent();
            return dir != null && Arrays.asList(dir.split("/")).contains(packageName);
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the compare. The appended separator stops a
     * sibling such as "zipfiles2" from matching "zipfiles". A target equal to dir itself yields
     * false, so an empty or "." name is rejected.
     */
    static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Each file becomes one zip entry named by its bare file name, and the files are written in
     * list order. Returns SUCCESS or an error code. FileNotFoundException maps to
     * ERROR_SYSTEM_NO_FILE whether it came from the output or an input file, and any other
     * IOException maps to ERROR_SYSTEM_IO.
     */
    int compressFile(ArrayList<UploadFileInfo> srcFileList, String destFilePath, int maxFileNum) {
        int retCode = ErrorCode.SUCCESS.getKey();
        File zippedFile = new File(destFilePath);
        ZipOutputStream out = null;// 声明一个压缩流对象
        FileInputStream in = null;
        try {
            int index = 0;
            out = new ZipOutputStream(new FileOutputStream(zippedFile));
            for (UploadFileInfo fileInfo : srcFileList) {
                in = new FileInputStream(fileInfo.fileHandle);
                // Entry names drop the directory, so two sources with the same name make
                // putNextEntry throw a ZipException, which is reported as ERROR_SYSTEM_IO.
                out.putNextEntry(new ZipEntry(fileInfo.fileHandle.getName()));
                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                index++;
                // The count is checked only after a file is written, so at least one entry goes in
                // even when maxFileNum is below 1.
                if(index>=maxFileNum){
                    break;
                }
            }
            out.close();
        } catch (FileNotFoundException e) {
            retCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            retCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            // This close repeats the one in the try on success, which does no harm. On failure, it
            // releases whichever streams are still open.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retCode;
    }

    /**
     * An existing path is taken as is: a single file, or all regular files directly inside a
     * directory, with no recursion. A path that doesn't exist is read as a directory followed by a
     * regex for file names.
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String srcFilePath) {
        ArrayList<UploadFileInfo> fileInfoList = new ArrayList<>();
        if (srcFilePath != null && srcFilePath.endsWith("/")) {
            srcFilePath = srcFilePath.substring(0, srcFilePath.length() - 1);
        }
        // For example, "/data/x/logs/app_.*\.log" gives the directory "/data/x/logs" and the
        // pattern "app_.*\.log", and a file name must match the whole pattern.
        if (!FileUtil.checkFileExsits(srcFilePath)){
            //logPath有正则表达式
            String[] logPathStrs = srcFilePath.split("/");
            // A relative path of two segments splits into fewer than 3 parts and returns empty.
            // "/a/b" splits into ["", "a", "b"] and passes.
            if(logPathStrs.length<3){
                return fileInfoList;
            }
            String filePattern = logPathStrs[logPathStrs.length-1];
            Pattern pattern = null;
            try {
                pattern = Pattern.compile(filePattern);
            }catch(Exception e){
                e.printStackTrace();
                return fileInfoList;
            }
            // The rebuilt directory path is always absolute, and empty segments from doubled
            // slashes are dropped.
            StringBuilder logPathTmpBuilder = new StringBuilder();
            for (int logPathTmpi = 0; logPathTmpi < logPathStrs.length - 1; logPathTmpi++) {
                if (logPathStrs[logPathTmpi].length() > 0) {
                    logPathTmpBuilder.append("/");
                    logPathTmpBuilder.append(logPathStrs[logPathTmpi]);
                }
            }
            File file = new File(logPathTmpBuilder.toString());
            // If that prefix is a regular file, it is added without being tested against the
            // pattern.
            if (file.isFile()) {
                fileInfoList.add(new UploadFileInfo(file));
            } else if (file.isDirectory()) {
                File[] dirFiles = file.listFiles();
                if (dirFiles == null) {
                    return fileInfoList;
                }
                for (File dirFile : dirFiles) {
                    if (dirFile.isFile()){
                        Matcher m = pattern.matcher(dirFile.getName());
                        if(m.matches()){
                            fileInfoList.add(new UploadFileInfo(dirFile));
                        }
                    }
                }
            }
            // The list is sorted by UploadFileInfo's own ordering and then reversed, and callers
            // take entries from the front.
            Collections.sort(fileInfoList);
            Collections.reverse(fileInfoList);
            return fileInfoList;
        }
        File file = new File(srcFilePath);
        if (file.isFile()) {
            fileInfoList.add(new UploadFileInfo(file));
        } else if (file.isDirectory()) {
            File[] dirFiles = file.listFiles();
            if (dirFiles == null) {
                return fileInfoList;
            }
            for (File dirFile : dirFiles) {
                if (dirFile.isFile()) {
                    fileInfoList.add(new UploadFileInfo(dirFile));
                }
            }
        }
        Collections.sort(fileInfoList);
        Collections.reverse(fileInfoList);
        return fileInfoList;
    }

    /**
     * Sums fileSize over the first maxFileNum entries, so sizes 5 and 3 with maxFileNum 1 give 5.
     * Returns 0 when maxFileNum is outside 1 to 10, which executeTask treats as a size failure.
     */
    private long getFileSize(ArrayList<UploadFileInfo> srcFileList, int maxFileNum) {
        long sum = 0;
        if (maxFileNum < 1 || maxFileNum > 10) {
            return sum;
        }
        int index = 0;
        for (UploadFileInfo fileInfo : srcFileList) {
            if (index < maxFileNum) {
                sum += fileInfo.fileSize;
                index++;
            } else {
                break;
            }
        }
        return sum;
    }

    /**
     * Requires type, logPath, authCode, authCodes, url and destName, where type only needs to be
     * present and the others must be non-empty. The defaults are written back into data, so child
     * tasks built from copies of data inherit the normalized values.
     */
    @Override
    public boolean checkParamValid() {
        if (null == data) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }
        if (!data.containsKey("logPath") || data.get("logPath") == null || data.get("logPath").length() < 1) {
            return false;
        }
        logPathParam = data.get("logPath");
        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1) {
            return false;
        }
        authCodeParam = data.get("authCode");
        if (!data.containsKey("authCodes") || data.get("authCodes") == null || data.get("authCodes").length() < 1) {
            return false;
        }
        authCodesParam = data.get("authCodes");
        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1) {
            return false;
        }
        urlParam = data.get("url");
        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        }
        destNameParam = data.get("destName");
        if (!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1) {
            data.put("bucket", "transceivertool");
        }
        // The suffix is optional and may be null, which executeTask handles.
        suffixParam = data.get("suffix");
        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        methodParam = data.get("method");
        int tmpNum = 10;
        try {
            // If the parse fails, tmpNum keeps 10, because the assignment never happens. Values
            // outside 1 to 10 are also forced to 10.
            tmpNum = Integer.parseInt(data.get("maxFileNum"));
        } catch (Exception e) {
            data.put("maxFileNum", String.valueOf(tmpNum));
        }
        if (tmpNum < 1 || tmpNum > 10) {
            data.put("maxFileNum", String.valueOf(10));
            tmpNum = 10;
        }
        maxFileNumParam = tmpNum;
        // The size cap defaults to and is clamped at 100 MiB (104857600 bytes).
        tmpNum = 100 * 1024 * 1024;
        try {
            tmpNum = Integer.parseInt(data.get("maxFileSize"));
        } catch (Exception e) {
            data.put("maxFileSize", String.valueOf(tmpNum));
        }
        if (tmpNum < 1 || tmpNum > 100 * 1024 * 1024) {
            data.put("maxFileSize", String.valueOf(100 * 1024 * 1024));
            tmpNum = 100 * 1024 * 1024;
        }
        maxFileSizeParam = tmpNum;
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        return true;
    }

    @Override
    public void executeTask() {
        long startTimestamp = System.currentTimeMillis();
        // auth codes are kept out of the log
        Map<String,String> loggedData = new HashMap<>(data);
        loggedData.remove("authCode");
        loggedData.remove("authCodes");
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID,loggedData.toString(),startTimestamp));
        try{
            // The check runs on the raw parameter, before a relative path is joined to the
            // external files dir.
            if (!checkFileGDPR(logPathParam)){
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: checkFileGDPR fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }
            result.put("filename",data.get("logPath"));
            result.put("client_path",data.get("logPath"));
            result.put("server_path",data.get("destName"));
            result.put("network_type",TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr",TransceiverManager.getInstance().localIp4);
            // The task type must be in the control config's released function list, or the task
            // stops with ERROR_CONFIG_FUNC_CLOSE.
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                LogUtil.e(tag, String.format("forbidden task type %s", name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }
            String logPath = !logPathParam.startsWith("/")?FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext())
                    +File.separator+logPathParam:logPathParam;
            ArrayList<UploadFileInfo> srcFiles = getFileListOrderByTimeDesc(logPath);
            if(srcFiles.size()==0){
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: Get src filelist is empty", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            if(srcFiles.size()>1){
                // 构建post-task
                String[] authCodes = authCodesParam.split(";;");
                int maxAuthNum = maxFileNumParam;
                int realMaxAuthNum = authCodes.length-1;
                if (realMaxAuthNum < maxAuthNum) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: maxFileNum=%d,authcode.size=%d", taskID,maxFileNumParam,authCodes.length));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                for(int i=0;i<srcFiles.size();i++){
                    if(i>=maxFileNumParam){
                        break;
                    }
                    String authCodeRow = authCodes[i+1];
                    String destName = "";
                    if(null == suffixParam || suffixParam.isEmpty()){
                        // With destName "log" and suffix ".zip", the children are named
                        // "log_1.zip", "log_2.zip" and so on.
                        destName = String.format(Locale.ENGLISH,"%s_%d",destNameParam,i+1);
                    }else{
                        destName = String.format(Locale.ENGLISH,"%s_%d%s",destNameParam,i+1,suffixParam);
                    }
                    String src = srcFiles.get(i).fileHandle.getPath();
                    Map<String,String> childData = new HashMap<>(data);
                    childData.put("authCode",authCodeRow);
                    childData.put("destName",destName);
                    // Each child's logPath is one existing file, so the child lists exactly that
                    // file and takes the single-file branch. Its type is "log", which must itself
                    // be in the released list.
                    childData.put("logPath",src);
                    TransferFileTask childTask = new TransferFileTask(name,taskID,"log",childData, taskScene);
                    TransceiverManager.getInstance().addTaskList(1,childTask);
                    LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d add task: logPath=%s,destName=%s", taskID,src,destName));
                }
                // The parent counts as done once its children are queued, and it uploads nothing
                // itself.
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            }else{
                long sumSize = getFileSize(srcFiles,maxFileNumParam);
                result.put("filesize", String.valueOf(sumSize));
                // An empty file (size 0) fails here, as does anything over the configured cap.
                if(sumSize>maxFileSizeParam||sumSize<1){
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: Src fileSize is not ok: %d", taskID,sumSize));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    return;
                }
                String exFilesDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
                if(null == exFilesDir||exFilesDir.length()==0){
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: can not get exFileDir", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    return;
                }
                // Either way, the result is "<exFilesDir>/ENQSDK/zipfiles/" with a single slash
                // before ENQSDK.
                String zipPath = exFilesDir;
                if(!zipPath.endsWith("/")){
                    zipPath = String.format("%s/ENQSDK/zipfiles/",zipPath);
                }else{
                    zipPath = String.format("%sENQSDK/zipfiles/",zipPath);
                }
                File file = new File(zipPath);
                if(!file.exists()){
                    // The mkdirs result is only logged, and a failure shows up later as a compress
                    // error.
                    LogUtil.v(tag,String.valueOf(file.mkdirs()));
                }
                // destName comes from the request, so a value such as "../x.zip" is rejected
                // before any file is written. zipPath below joins the same directory and name.
                if(!isInsideDir(file, new File(file, destNameParam))){
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: destName is outside zip dir", taskID));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    return;
                }
                zipPath = String.format("%s%s",zipPath,destNameParam);
                errorCode = compressFile(srcFiles,zipPath,maxFileNumParam);
                long aftTime = System.currentTimeMillis();
                LogUtil.v(tag,String.valueOf(aftTime));
                // Both the return code and the file's existence must hold, and any failure is
                // reported as ERROR_SYSTEM_COMPRESS in place of the finer code.
                if (errorCode != ErrorCode.SUCCESS.getKey() || !FileUtil.checkFileExsits(zipPath)){
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: Compress zip file %s", taskID,zipPath));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                    return;
                }
                long fileSize = FileUtil.getFileSize(zipPath);
                // The archive must be between 1 byte and 20 MiB (20971520 bytes), a tighter cap
                // than the one on the source files.
                if (fileSize > 20 * 1024 * 1024 || fileSize < 1) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: compressed filesize is not ok: %d", taskID,fileSize));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    return;
                }
                // The single authCode is used here, while authCodes is only for fanning out.
                errorCode = ReportBase.getInstance().upload2Cos(zipPath, destNameParam,urlParam, authCodeParam,methodParam);
                long uploadEndTime = System.currentTimeMillis();
                // upload_time counts from after compression, so zipping time is excluded.
                result.put("upload_time",String.valueOf(uploadEndTime-aftTime));
                if (errorCode == ErrorCode.SUCCESS.getKey()) {
                    status = TaskStatus.DONE.getKey();
                } else {
                    if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                        // A null response, for example on a timeout, marks the task REDO, while
                        // every other upload error marks it FAILED.
                        status = TaskStatus.REDO.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:response is null(timeout) ", taskID));
                    } else {
                        status = TaskStatus.FAILED.getKey();
                        LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ", taskID));
                    }
                }
            }
        }catch (Exception e) {
            // This also catches an IOException from getCanonicalPath inside isInsideDir.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d End ", taskID));
            // The event code reflects errorCode on every exit, including the early returns.
            result.put("event_code",String.valueOf(errorCode));
            long currentTimeStamp = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(currentTimeStamp-startTimestamp));
        }
    }
}
