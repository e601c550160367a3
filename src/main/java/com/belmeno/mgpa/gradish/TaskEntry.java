/*
 * Plain record of a task. Its probe file kind and name are set by the constructor, and level and
 * priority stay 0 until their setters are called.
 */
package com.belmeno.mgpa.gradish;

/**
 * 任务描述
 */
public class TaskEntry {
    public TaskEntry(ProbeConfig.ProbeFile kind, String name) {
        this.kind = kind;
        this.name = name;
    }
    /**
     * The fields are package-private, so classes in this package can change them without going
     * through the setters.
     */
    String name;
    ProbeConfig.ProbeFile kind;
    int level;
    int priority;
    public String getName() {
        return name;
    }
    public ProbeConfig.ProbeFile getKind() {
        return kind;
    }
    public int getLevel() {
        return level;
    }
    public int getPriority() {
        return priority;
    }
    public void setLevel(int level) {
        this.level = level;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
