/*
 * Callers first run init or initByXid to capture the application context, the network type and the
 * first non-loopback IPv4 address. They then register a callback and call start. localTaskApi
 * parses task JSON into a TransferFileTask or TransferFileV2Task and appends it to taskList, and
 * the worker thread waits on that list's monitor, takes tasks from the front and runs them. After
 * a run, a REDO status re-queues the task once, and the result map goes out as JSON to the task's
 * own callback if one was given, else to the global one. taskList is the single lock for both the
 * queue and the worker field.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileV2Task;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry of the task SDK: takes tasks as JSON, queues them and runs them one after another on a
 * worker thread, handing each result to the callback.
 */
public class TransceiverManager {
    private static final String TAG = "TransceiverManager";
    private static volatile TransceiverManager instance;

    /**
     * Lower-cased type name of the active network, empty when none is active or the lookup fails;
     * TransferFileV2SubTask copies it into each result.
     */
    public String netaccesstype = "";
    /**
     * First non-loopback IPv4 address found across the interfaces, empty if there is none.
     */
    public String localIp4 = "";

    private volatile Context appContext;
    private final ControlConfig controlConfig = new ControlConfig();
    private volatile VmpCallback callback;
    /**
     * Callbacks keyed by taskid; entries stay after a task finishes, so a later task that reuses
     * an id also reuses its callback.
     */
    private final Map<Long, VmpCallback> taskCallbacks = new ConcurrentHashMap<>();
    /**
     * FIFO of pending tasks; its monitor also guards worker and carries the wait/notify between
     * producers and the worker.
     */
    private final LinkedList<TNetCommandTask> taskList = new LinkedList<>();
    /**
     * Tasks already re-queued once after a REDO status; membership here limits each task to a
     * single retry.
     */
    private final Set<TNetCommandTask> redoneTasks = ConcurrentHashMap.newKeySet();
    /**
     * The running worker thread, or null when stopped; read and written only while holding the
     * taskList lock.
     */
    private Thread worker;

    public static class ControlConfig {
        /**
         * setTaskConfig replaces the whole list instead of mutating it, so a reader sees either
         * the old list or the new one.
         */
        private volatile List<String> releaseTaskFuncList = new ArrayList<>();

        public List<String> getReleaseTaskFuncList() {
            return releaseTaskFuncList;
        }
    }

    /**
     * Double-checked locking; instance is volatile, so a thread that sees it non-null also sees it
     * fully constructed.
     */
    public static TransceiverManager getInstance() {
        if (instance == null) {
            synchronized (TransceiverManager.class) {
                if (instance == null) instance = new TransceiverManager();
            }
        }
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    public void setTaskConfig(String json) {
        try {
            // A missing or non-array releaseTaskFuncList gives an empty list; invalid JSON throws
            // before the assignment, which leaves the previous list in place.
            JSONArray funcs = new JSONObject(json).optJSONArray("releaseTaskFuncList");
            List<String> list = new ArrayList<>();
            for (int i = 0; funcs != null && i < funcs.length(); i++) {
                list.add(funcs.optString(i));
            }
            controlConfig.releaseTaskFuncList = list;
        } catch (Exception e) {
            LogUtil.e(TAG, "setTaskConfig failed: " + e);
        }
    }

    public void initBase(String tbaseId, String taskXid, String gameId, Context context, String db) {
        // A null context throws here, before any field is set.
        appContext = context.getApplicationContext();
        netaccesstype = "";
        try {
            NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // The type name is lower-cased with Locale.ENGLISH, so for example WIFI becomes wifi.
            if (info != null) netaccesstype = info.getTypeName().toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            LogUtil.e(TAG, "get network type failed: " + e);
        }
        localIp4 = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (localIp4.isEmpty() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        localIp4 = address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get local ip failed: " + e);
        }
        LogUtil.i(TAG, String.format("init tbaseId=%s, taskXid=%s, gameId=%s", tbaseId, taskXid, gameId));
    }

    public void init(String tbaseId, String gameId, Context context) {
        // taskXid and db are passed as null; initBase only logs the ids.
        initBase(tbaseId, null, gameId, context, null);
    }

    public void initByXid(String taskXid, String gameId, Context context) {
        initBase(null, taskXid, gameId, context, null);
    }

    public void registerCallback(VmpCallback cb) {
        callback = cb;
    }

    public void localTaskApi(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String name = obj.optString("name");
            // A missing taskid reads as 0.
            long taskId = obj.optLong("taskid");
            String type = obj.optString("type");
            String scene = obj.optString("taskScene");
            Map<String, String> data = new HashMap<>();
            JSONObject dataObj = obj.optJSONObject("data");
            if (dataObj != null) {
                for (Iterator<String> keys = dataObj.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, dataObj.optString(key));
                }
            }
            TNetCommandTask task;
            // Only these two names are recognised; any other name is logged and dropped without
            // reaching a callback.
            if ("TransferFile".equals(name)) {
                task = new TransferFileTask(name, taskId, type, data, scene);
            } else if ("TransferFileV2".equals(name)) {
                task = new TransferFileV2Task(name, taskId, type, data, scene);
            } else {
                LogUtil.e(TAG, "unknown task: " + name);
                return;
            }
            // Index -1 always appends to the end of the queue.
            addTaskList(-1, task);
        } catch (Exception e) {
            LogUtil.e(TAG, "localTaskApi failed: " + e);
        }
    }

    public void localTaskApi(String json, VmpCallback cb) {
        try {
            // The callback is stored before the task is validated, so if localTaskApi then rejects
            // the name, the entry still stays in the map.
            taskCallbacks.put(new JSONObject(json).optLong("taskid"), cb);
        } catch (Exception e) {
            LogUtil.e(TAG, "localTaskApi failed: " + e);
            return;
        }
        localTaskApi(json);
    }

    public void localTaskTapd(String json) {
        localTaskApi(json);
    }

    public void addTaskList(int index, TNetCommandTask task) {
        synchronized (taskList) {
            // An out-of-range index appends instead of throwing: with 3 queued tasks, index 5 goes
            // to the end and index 0 goes to the front.
            if (index < 0 || index > taskList.size()) {
                taskList.addLast(task);
            } else {
                taskList.add(index, task);
            }
            // Wakes the worker if it is blocked in runTasks waiting for work.
            taskList.notifyAll();
        }
    }

    public void start() {
        synchronized (taskList) {
            // Calling start while a worker is set does nothing.
            if (worker != null) return;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, TAG);
            // As a daemon, the worker does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * The worker ends after its current task; queued tasks wait for the next start().
     */
    public void stop() {
        synchronized (taskList) {
            // Clearing worker makes the running thread's worker == self check fail, and notifyAll
            // wakes it if it is idle.
            worker = null;
            taskList.notifyAll();
        }
    }

    private void runTasks() {
        Thread self = Thread.currentThread();
        while (true) {
            TNetCommandTask task;
            // The thread waits while it is still the worker and the queue is empty; it re-checks
            // worker after waking, so stop(), or a newer start() that replaced it, makes this
            // thread return.
            synchronized (taskList) {
                try {
                    while (worker == self && taskList.isEmpty()) taskList.wait();
                } catch (InterruptedException e) {
                    // On interrupt the thread ends but worker stays set, so start() does nothing
                    // until stop() clears it.
                    return;
                }
                if (worker != self) return;
                // The wait loop has ensured the queue is non-empty at this point.
                task = taskList.removeFirst();
            }
            // The task runs outside the lock, so addTaskList and stop are not blocked while it
            // works.
            runTask(task);
        }
    }

    private void runTask(TNetCommandTask task) {
        try {
            // Invalid parameters skip execution and fail with code 101.
            if (task.checkParamValid()) {
                task.executeTask();
            } else {
                task.status = TaskStatus.FAILED.getKey();
                task.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                task.result.put("event_code", String.valueOf(task.errorCode));
            }
        } catch (Exception e) {
            task.status = TaskStatus.FAILED.getKey();
            task.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            task.result.put("event_code", String.valueOf(task.errorCode));
        }
        // remove both tests and clears the retry mark. On a first REDO the task is absent, so it
        // is marked and queued again; on a second REDO it is present, so the mark is cleared and
        // the task is not queued again.
        boolean redone = redoneTasks.remove(task);
        if (task.status == TaskStatus.REDO.getKey() && !redone) {
            redoneTasks.add(task);
            addTaskList(-1, task);
        }
        // A per-task callback wins over the global one; a result is sent even when the task was
        // just re-queued, so a retried task notifies twice.
        VmpCallback cb = taskCallbacks.get(task.taskID);
        if (cb == null) cb = callback;
        try {
            if (cb != null) cb.notifySystemInfo(new JSONObject(task.result).toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "notify failed: " + e);
        }
    }
}
