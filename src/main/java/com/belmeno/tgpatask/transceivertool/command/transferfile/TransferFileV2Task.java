/*
 * Validates a file-upload command, gathers the local files it names, and splits them into upload
 * sub tasks queued on TransceiverManager. checkParamValid reads the request map into the *Param
 * fields, expanding relative log paths and clamping the time window and file count, and
 * executeTask reads those fields afterwards. executeTask checks that the task type is enabled and
 * the paths contain the app package, collects files modified inside the window, keeps the newest,
 * and hands each batch to a TransferFileV2SubTask with its own auth code and numbered destination
 * name. The result map gets placeholders at construction and is filled in by prepare and at the
 * end of executeTask.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransferFileV2Task extends TNetCommandTask {
    /**
     * The value is 604,800 seconds, matching the second-based start and end times. It is the
     * fallback window length when startTime is missing or not before endTime.
     */
    private static final long DEFAULT_FILE_MODIFY_TIME_INTERVAL = 7*24*60*60L;  // Default request file times of recent 7 days
    /**
     * The value is 83,886,080. A file larger than this is sent in a sub task of its own, and the
     * value is also the lower bound on the batch size limit partSize.
     */
    static final long DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE = 80*1024*1024;  // bytes.
    /**
     * Most files one batch sub task may hold; a batch is sent as soon as it reaches this count.
     */
    private static final int DEFAUT_TASK_FILE_MAX_NUM = 20;
    /**
     * Caps maxFileNum, and is also the most matched files a task accepts before truncation, so 101
     * matches fail the task even when maxFileNum is 5.
     */
    private static final int DEFAUT_TOTAL_FILE_MAX_NUM = 100;

    /**
     * The fields below are filled by checkParamValid from the request map and read by executeTask.
     */
    private String urlParam = "";
    private String logPathParam = "";
    private String authCodesParam = "";
    private String destNameParam = "";
    /**
     * Seconds since the epoch, compared against File.lastModified() divided by 1000.
     */
    private long startTimeParam = 0;
    private long endTimeParam = 0;
    /**
     * Always 1 to 100 once checkParamValid has reached the maxFileNum step.
     */
    private int maxFileNumParam = 0;
    /**
     * May be null, since it is read with data.get and no default; executeTask checks for both null
     * and empty.
     */
    private String suffixParam = "";

    /**
     * Copies params into a new map, so later writes to data (clamped maxFileNum, default bucket)
     * leave the caller's map alone. It also seeds result with every reported key, so the event
     * record has them even when the task fails early.
     */
    public TransferFileV2Task(String taskName, long taskId, String taskType, Map<String, String> params, String sceneName) {
        name = taskName;
        taskScene = sceneName;
        taskID = taskId;
        type = taskType;
        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(params);

        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        // Each task instance gets its event id here, fixed for the life of the task.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Returns true only when the external files dir and package name are known, no entry contains
     * "..", and every absolute entry has a path segment equal to the package name; relative
     * entries pass unchecked. For package com.ex, "/sdcard/Android/data/com.ex/files/log" passes
     * and "/sdcard/log" fails.
     */
    private boolean checkFileGDPR(String path) {
        String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        String packageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if (exFileDir == null || exFileDir.length() == 0 || packageName == null || packageName.length() == 0) {
            return false;
        }
        // The whole list is rejected if any entry contains "..", even inside a file name such as
        // "a..log".
        if (path.contains("..")) {
            return false;
        }
        // Every semicolon-separated path is checked on its own.
        String[] paths = path.split(";");
        for (String curPath : paths) {
            if (curPath == null || curPath.trim().isEmpty()) {
                continue;
            }
            String normalized = curPath.replace("\\", "/");
            if (normalized.startsWith("/") && !hasPathSegment(normalized, packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches whole segments only, so "com.ex.debug" does not count for segment "com.ex"; empty
     * segments from a leading or doubled slash never match a non-empty name.
     */
    private boolean hasPathSegment(String path, String segment) {
        for (String part : path.split("/")) {
            if (part.equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive at both ends, in seconds. File.lastModified() gives 0 for a file it cannot read,
     * which falls before any positive start time.
     */
    private boolean checkFileModifyTime(File file, long start_time_s, long end_time_s) {
        if (file == null) return false;
        return ((file.lastModified() / 1000) >= start_time_s
                && (file.lastModified() / 1000) <= end_time_s);
    }

    // 获取所有文件长度
    private long getAllFileSize(ArrayList<UploadFileInfo> uploadFileList) {
        // Adds up fileSize of every entry; an empty list gives 0.
        long allsize = 0;
        for (UploadFileInfo info: uploadFileList) {
            allsize += info.fileSize;
        }
        return allsize;
    }

    /**
     * Looks only at the direct children of logDir, not into subdirectories. It keeps regular files
     * inside the time window whose whole name matches pattern, and a null pattern keeps every such
     * file. An unreadable or empty directory gives an empty list.
     */
    private ArrayList<UploadFileInfo> getFileList(File logDir, Pattern pattern, long start_time_s, long end_time_s) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();
        if (logDir == null || !logDir.isDirectory()) {
            return uploadFileList;
        }

        File[] listFiles = logDir.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return uploadFileList;
        }

        for (File file : listFiles) {
            if (file.isFile() && checkFileModifyTime(file, start_time_s, end_time_s)) {
                if (pattern == null) {
                    uploadFileList.add(new UploadFileInfo(file));
                } else {
                    Matcher matcher = pattern.matcher(file.getName());
                    // matches() needs the whole name to fit, so "app_.*" accepts "app_1.log" while
                    // "app_" alone would not.
                    if (matcher.matches()) {
                        uploadFileList.add(new UploadFileInfo(file));
                    }
                }
            }
        }
        return uploadFileList;
    }

    /**
     * A regular file inside the window gives a one-entry list and a directory gives its direct
     * child files. Anything else, including a file outside the window, gives an empty list.
     */
    private ArrayList<UploadFileInfo> getFileList(String path, long start_time_s, long end_time_s) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();
        File file = new File(path);
        if (file.isFile() && checkFileModifyTime(file, start_time_s, end_time_s)) {
            uploadFileList.add(new UploadFileInfo(file));
            return uploadFileList;
        } else if (file.isDirectory()) {
            return getFileList(file, null, start_time_s, end_time_s);
        }

        return uploadFileList;
    }

    /**
     * Splits the expanded path list on semicolons, resolves each entry through getFileList, and
     * concatenates the results. Duplicates are not removed, so a file reached by two entries is
     * listed twice.
     */
    private ArrayList<UploadFileInfo> getUploadFileList(String pathStr, long start_time_s, long end_time_s) {
        ArrayList<UploadFileInfo> uploadFileList = new ArrayList<>();
        if(pathStr == null || pathStr.isEmpty()){
            return uploadFileList;
        }

        String[] pathStrList = pathStr.split(";");
        for(String path: pathStrList){
            if(path == null || path.trim().isEmpty()){
                continue;
            }
            // Backslashes become slashes so the parent and name split below also works on
            // backslash input.
            path = path.replace("\\", "/");

            // Only one trailing slash is removed, so "/x/logs/" is looked up as "/x/logs".
            if(path.endsWith("/")){
                path = path.substring(0, path.length()-1);
            }
            if(FileUtil.checkFileExsits(path)){
                uploadFileList.addAll(getFileList(path, start_time_s, end_time_s));
            }else{
                // Not an existing path: treat the last segment as a wildcard
                // pattern (* and ?) inside the parent directory.
                int index = path.lastIndexOf("/");
                String parentPath = path.substring(0, index);
                if(FileUtil.checkDirExsits(parentPath)){
                    index = index+1;
                    String fileName = path.substring(index);
                    // Turns the glob into a regex: "app_*.log" becomes "app_.*\.log", and "?"
                    // stands for one character. Other regex characters pass through unchanged.
                    String regexStr = fileName.replace(".","\\.").replace("*",".*").replace("?", ".");
                    try {
                        Pattern pattern = Pattern.compile(regexStr);
                        File logDir = new File(parentPath);
                        uploadFileList.addAll(getFileList(logDir, pattern, start_time_s, end_time_s));
                    }catch (Exception e){
                        LogUtil.d(tag, "Pattern compilation failed for: "+regexStr);
                    }
                }
            }
        }
        return uploadFileList;
    }

    /**
     * Runs once execution starts. The task type must be in the control config's released function
     * list, and then the expanded paths must pass checkFileGDPR. Only on success are the path,
     * destination and network fields of result filled; the path fields take the raw logPath and
     * destName from data, not the expanded ones.
     */
    private ErrorCode prepare() {
        if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)) {
            LogUtil.e(tag, String.format("forbidden task type %s", type));
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
        }

        // check private path.
        boolean isGDPR = checkFileGDPR(logPathParam);
        if (!isGDPR) {
            LogUtil.debug("TaskId=%d Failed: checkFileGDPR fail", taskID);
            return ErrorCode.ERROR_PRIVATE_FILE;
        }

        result.put("filename", data.get("logPath"));
        result.put("client_path", data.get("logPath"));
        result.put("server_path", data.get("destName"));
        result.put("network_type", TransceiverManager.getInstance().netaccesstype);
        result.put("client_addr", TransceiverManager.getInstance().localIp4);

        return ErrorCode.SUCCESS;
    }

    /**
     * Returns false when type, logPath, authCodes, url or destName is missing or empty, or when a
     * time value does not parse. It also writes clamped or default values back into data
     * (maxFileNum, bucket, sensitiveInfo), and every sub task copies data. Fields set before a
     * failing check keep their new values.
     */
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        if (data.containsKey("type") == false) {
            return false;
        }

        // check param logPath.
        if (data.containsKey("logPath") == false || data.get("logPath") == null || data.get("logPath").length() < 1) {
            return false;
        }
        // Rebuilds logPath: blank entries are dropped, relative entries get the external files dir
        // prepended, and semicolons go only between kept entries. With dir /ext, "a.log;;/x/b"
        // becomes "/ext/a.log;/x/b".
        String logPathStr = data.get("logPath");
        String[] logPaths = logPathStr.split(";");
        StringBuilder logPathStrBuilder = new StringBuilder();
        String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        boolean isFirst = true;
        for (String curPath: logPaths) {
            if(curPath == null || curPath.trim().isEmpty()){
                continue;
            }
            if(!isFirst){
                logPathStrBuilder.append(";");
            }
            if (curPath.startsWith("/")) {
                // Absolute path
                logPathStrBuilder.append(curPath);
            } else {
                // Relative path
                logPathStrBuilder.append(exFileDir);
                logPathStrBuilder.append(File.separator);
                logPathStrBuilder.append(curPath);
            }
            isFirst = false;
        }
        logPathParam = logPathStrBuilder.toString();

        // check param endTime & startTime.
        long current_time_s = System.currentTimeMillis() / 1000;
        try {
            if ((data.containsKey("endTime"))) {
                // The end time is capped at now, so the window never reaches into the future.
                long tmpEndTime = Long.parseLong(data.get("endTime"));
                if ((tmpEndTime > current_time_s)) {
                    endTimeParam = current_time_s;
                } else {
                    endTimeParam = tmpEndTime;
                }
            } else {
                endTimeParam = current_time_s;
            }
            if ((data.containsKey("startTime"))) {
                long tmpStartTime = Long.parseLong(data.get("startTime"));
                // A start that is not before the end falls back to a seven-day window. With end
                // 1,000,000, a start of 1,200,000 becomes 1,000,000 - 604,800 = 395,200.
                if(tmpStartTime >= endTimeParam){
                    startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
                }else{
                    startTimeParam = tmpStartTime;
                }
            } else {
                startTimeParam = endTimeParam - DEFAULT_FILE_MODIFY_TIME_INTERVAL;
            }
        } catch (Exception err) {
            LogUtil.debug("parse start/end time exception!");
            // If either time fails Long.parseLong, the whole check fails, including a key that is
            // present with a null value.
            return false;
        }

        // check param maxFileNum.
        try {
            // If logPath matches multiple files, but the number of files exceeds the
            // max_file_num_param specified by the user, then the files will be sorted
            // by last modification time, and the first max_file_num_param files
            // will be uploaded.
            int maxFileNum = Integer.parseInt(data.get("maxFileNum"));
            if (maxFileNum < 1) {
                // The clamped value is written back so sub tasks, which copy data, see the same
                // number.
                data.put("maxFileNum", String.valueOf(10));
                maxFileNumParam = 10;
            } else if(maxFileNum >= DEFAUT_TOTAL_FILE_MAX_NUM) {
                data.put("maxFileNum", String.valueOf(DEFAUT_TOTAL_FILE_MAX_NUM));
                maxFileNumParam = DEFAUT_TOTAL_FILE_MAX_NUM;
            } else {
                data.put("maxFileNum", String.valueOf(maxFileNum));
                maxFileNumParam = maxFileNum;
            }
        } catch(Exception e) {
            data.put("maxFileNum", String.valueOf(10));
            maxFileNumParam = 10;
        }

        // check param authCodes.
        if (data.containsKey("authCodes") == false|| data.get("authCodes") == null || data.get("authCodes").length() < 1) {
            return false;
        }
        authCodesParam = data.get("authCodes");

        // check param url.
        if (data.containsKey("url") == false|| data.get("url") == null || data.get("url").length() < 1) {
            return false;
        }
        urlParam = data.get("url");

        // check param destName.
        if (data.containsKey("destName") == false|| data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        }
        destNameParam = data.get("destName");

        // check param suffix.
        suffixParam = data.get("suffix");

        // check param bucket.
        if (data.containsKey("bucket") == false || data.get("bucket") == null || data.get("bucket").length() < 1) {
            // The bucket is stored in data rather than in a field, so it is passed on only through
            // each sub task's copy of data.
            data.put("bucket", "transceivertoolsg");
        }

        // check param sensitiveInfo.
        if (data.containsKey("sensitiveInfo") == false|| data.get("sensitiveInfo") == null ) {
            // An empty string, not null, is stored so each sub task's copy always has a usable
            // value.
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    @Override
    public void executeTask() {
        long startTimeStamp = System.currentTimeMillis();
        ErrorCode ret_code;
        try {
            // Auth codes are kept out of the log.
            HashMap<String, String> logData = new HashMap<>(data);
            logData.remove("authCodes");
            LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, logData.toString(), startTimeStamp));

            // ==================== prepare check ====================

            ret_code = prepare();
            if (ret_code != ErrorCode.SUCCESS) {
                status = TaskStatus.FAILED.getKey();
                errorCode = ret_code.getKey();
                return;
            }

            ArrayList<UploadFileInfo> uploadFileList = getUploadFileList(logPathParam, startTimeParam, endTimeParam);

            // ==================== Get original file list ====================
            int fileListSize = uploadFileList.size();
            if (fileListSize == 0) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is empty", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            } else if (fileListSize > DEFAUT_TOTAL_FILE_MAX_NUM) {
                LogUtil.debug("TaskId=%d Failed: Get src filelist is too large, more then 100.", taskID);
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            } else {
                Collections.sort(uploadFileList, new Comparator<UploadFileInfo>() {
                    @Override
                    public int compare(UploadFileInfo info1, UploadFileInfo info2) {
                        // The arguments are reversed so the newest file comes first.
                        return Long.compare(info2.modifyTime, info1.modifyTime);
                    }
                });
                // If the file list size exceeds the user-specified MaxFileNum, only
                // select the latest modified maxFileNumParam files (by sorting based
                // on modification time).
                if(uploadFileList.size() > maxFileNumParam){
                    // Clearing the subList view removes the tail from uploadFileList itself.
                    uploadFileList.subList(maxFileNumParam, uploadFileList.size()).clear();
                }
            }
            LogUtil.debug("TaskId=%d, all file name: %s.", taskID, UploadFileInfo.getAllFileName(uploadFileList));

            // 取所有数据大小的1/10与80M的最大值为分片大小
            long partSize = getAllFileSize(uploadFileList) / 10;
            partSize = Math.max(partSize, DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE);

            // ==================== start transfer ====================
            ArrayList<UploadFileInfo> uploadFileTmpList = null;
            long uploadFileTmpListSize = 0;

            // Put every multi or single upload file to task queue.
            String[] authCodesList = authCodesParam.split(";;");
            // The auth code at index 0 is skipped.
            int authCodeIndex = 1;
            for (int i = 0; i < uploadFileList.size(); i++) {
                // Once the codes run out the loop stops, and the remaining files, along with any
                // open batch, are not queued. With "x;;a;;b" at most two sub tasks are made, using
                // "a" and "b".
                if(authCodeIndex > authCodesList.length - 1){
                    break;
                }

                // The batch list is created lazily and reset to null after each flush, so a new
                // batch starts with the next small file.
                if(uploadFileTmpList == null){
                    uploadFileTmpList = new ArrayList<>();
                    uploadFileTmpListSize = 0;
                }

                UploadFileInfo file = uploadFileList.get(i);
                long curFileSize = file.fileSize;
                // A file over 80 MiB goes into a sub task of its own, with logPath set to that
                // file's path. It neither flushes nor counts towards the batch being built.
                if(curFileSize > DEFAULT_FILE_NOT_COMPRESS_MAX_SIZE){
                    // Add current file transfer task to task queue.
                    ArrayList<UploadFileInfo> tmpUploadFileList = new ArrayList<>();
                    tmpUploadFileList.add(file);
                    String destNameSub = "";
                    String logPathSub = file.fileHandle.getPath();
                    String authCode = authCodesList[authCodeIndex];
                    if(suffixParam == null || suffixParam.isEmpty()){
                        // With destName "dev1" and index 2 this gives "dev1_2", or "dev1_2.zip"
                        // when suffix is ".zip".
                        destNameSub = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                    }else{
                        destNameSub = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, authCodeIndex, suffixParam);
                    }

                    // Each sub task gets its own copy of data, with authCode, destName and logPath
                    // overridden.
                    HashMap<String, String> params = new HashMap<>(this.data);
                    params.put("authCode", authCode);
                    params.put("destName", destNameSub);
                    params.put("logPath", logPathSub);
                    TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(
                            this.name,
                            this.taskID,
                            "log",
                            params,
                            this.taskScene,
                            tmpUploadFileList
                    ));
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathSub, destNameSub);
                    authCodeIndex += 1;
                    continue;
                }

                // The file that pushes the total past partSize stays in this batch, so a batch can
                // exceed partSize by up to one file of at most 80 MiB.
                uploadFileTmpListSize = uploadFileTmpListSize + curFileSize;
                uploadFileTmpList.add(file);

                // A batch is sent once its total exceeds partSize or it holds 20 files, whichever
                // comes first.
                if(uploadFileTmpListSize > partSize ||
                        uploadFileTmpList.size() >= DEFAUT_TASK_FILE_MAX_NUM){
                    // Add current file transfer task to task queue.
                    String destNameSub = "";
                    // Batch sub tasks get the whole expanded path list as logPath; the files to
                    // send come from the list passed to the constructor.
                    String logPathSub = logPathParam;
                    String authCode = authCodesList[authCodeIndex];
                    if(suffixParam == null || suffixParam.isEmpty()){
                        destNameSub = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                    }else{
                        destNameSub = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, authCodeIndex, suffixParam);
                    }

                    HashMap<String, String> params = new HashMap<>(this.data);
                    params.put("authCode", authCode);
                    params.put("destName", destNameSub);
                    params.put("logPath", logPathSub);
                    TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(
                            this.name,
                            this.taskID,
                            "log",
                            params,
                            this.taskScene,
                            uploadFileTmpList
                    ));
                    LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathSub, destNameSub);
                    authCodeIndex += 1;
                    uploadFileTmpList = null;
                }
            }

            // Put the last or single upload file to task queue.
            if(uploadFileTmpList!=null && uploadFileTmpList.size() > 0 && authCodeIndex < authCodesList.length){
                String destNameSub = "";
                String logPathSub = logPathParam;
                String authCode = authCodesList[authCodeIndex];
                if(suffixParam == null || suffixParam.isEmpty()){
                    destNameSub = String.format(Locale.ENGLISH, "%s_%d", destNameParam, authCodeIndex);
                }else{
                    destNameSub = String.format(Locale.ENGLISH, "%s_%d%s", destNameParam, authCodeIndex, suffixParam);
                }

                HashMap<String, String> params = new HashMap<>(this.data);
                params.put("authCode", authCode);
                params.put("destName", destNameSub);
                params.put("logPath", logPathSub);
                TransceiverManager.getInstance().addTaskList(-1, new TransferFileV2SubTask(
                        this.name,
                        this.taskID,
                        "log",
                        params,
                        this.taskScene,
                        uploadFileTmpList
                ));
                LogUtil.debug("TaskId=%d add task: logPath=%s,destName=%s", taskID, logPathSub, destNameSub);
            }

            // DONE here means the sub tasks were queued; their own outcome does not change this
            // task's status.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception err) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.debug("TaskId=%d Fail:%s", taskID, err.toString());
        } finally {
            // This also runs after the early returns, so event_code always holds the errorCode set
            // on whichever path was taken.
            long t_total_time = System.currentTimeMillis() - startTimeStamp;
            LogUtil.debug("TaskId=%d End, total time: %d", taskID, t_total_time);
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(t_total_time));
        }
    }
}
