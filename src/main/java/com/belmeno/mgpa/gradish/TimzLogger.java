/*
 * Formats a message with String.format and prefixes it with "TIMZ: ", sending it at debug level to
 * the LogSink given to setLogger, or to standard output when none is set.
 */
package com.belmeno.mgpa.gradish;

/**
 * TIMZ 日志输出
 */
public abstract class TimzLogger {
    private static LogSink logger;

    /**
     * 设置日志输出；未设置时输出到标准输出
     */
    public static void setLogger(LogSink _logger) {
        logger = _logger;
    }

    public static void log(String format, Object... args) {
        final String message = String.format(format, args);

        if (logger != null) {
            logger.debug(String.format("%s: %s", "TIMZ", message));
        } else {
            System.out.println(String.format("%s: %s", "TIMZ", message));
        }
    }
}
