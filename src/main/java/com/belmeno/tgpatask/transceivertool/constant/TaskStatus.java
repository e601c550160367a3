/*
 * Task outcomes by int key; REDO makes TransceiverManager queue the task once more.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum TaskStatus {
    DONE(1),
    FAILED(2),
    REDO(3);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
