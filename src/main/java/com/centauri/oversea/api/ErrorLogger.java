package com.centauri.oversea.api;

import log.AppLogger;

public final class ErrorLogger {
    public static void log(Throwable e, StringBuilder prefix, String tag) {
        // Appends the message into the caller's StringBuilder itself, then logs the combined text
        // through AppLogger.
        AppLogger.error(tag, prefix.append(e.getMessage()).toString());
    }
}
