package com.evrivel.ue4.recorder;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

/** Output set-up for GameVideoRecorder's MediaStore path. */
class InterceptConfig {
    /** A muxer writing to an already opened descriptor (API 26+). */
    static MediaMuxer createMuxer(FileDescriptor fd, int format) throws IOException {
        return new MediaMuxer(fd, format);
    }
}
