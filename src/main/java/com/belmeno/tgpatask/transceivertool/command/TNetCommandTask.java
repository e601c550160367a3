package com.belmeno.tgpatask.transceivertool.command;

import java.util.Map;

/**
 * A task that TransceiverManager queues and runs: checkParamValid, then executeTask, then
 * result goes to the callback.
 */
public abstract class TNetCommandTask {
    public String name;
    public String taskScene;
    public long taskID;
    public String type;
    public Map<String, String> result;
    public Map<String, String> data;
    public int status;
    public int errorCode;
    public String tag = getClass().getSimpleName();

    public abstract boolean checkParamValid();

    public abstract void executeTask();
}
