package com.belmeno.mgpa.gradish;

/**
 * Where TimzLogger writes, once set.
 */
public interface LogSink {
    void debug(String msg);
}
