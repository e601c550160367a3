/*
 * Task error codes, grouped by their hundreds digit: 1xx for parameters or config, 2xx for local
 * files and system, 3xx for HTTP, and 999 for unknown. getKey values are written to event_code.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public enum ErrorCode {
    SUCCESS(0),
    ERROR_PARAM_TASK_INVALID(101),
    ERROR_CONFIG_FUNC_CLOSE(102),
    ERROR_PRIVATE_FILE(103),
    ERROR_SYSTEM_NO_FILE(201),
    ERROR_SYSTEM_IO(202),
    ERROR_SYSTEM_FILELIST_EMPTY(203),
    ERROR_SYSTEM_FILE_SIZE(204),
    ERROR_SYSTEM_COMPRESS(205),
    ERROR_HTTP_RESP_NULL(301),
    ERROR_HTTP_RESP_FAIL(302),
    ERROR_TASK_FAIL_UNKNOWN(999);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
