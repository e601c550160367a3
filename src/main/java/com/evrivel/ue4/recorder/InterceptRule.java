package com.evrivel.ue4.recorder;

/**
 * Called by GameVideoRecorder before each MediaStore muxer is created. The code gives no rule to
 * install (no caller reads an effect, nothing names what is intercepted), so this installs none;
 * it is kept as the call site's hook, not as a finished feature.
 */
class InterceptRule {
    static void install() {
    }
}
