package com.belmeno.mgpa.reflectinterface;

/**
 * Callback of the transceiver task SDK, reached through TransceiverBridge.
 */
public interface ITransceiverCallback {
    int notifySystemInfo(String json);
}
