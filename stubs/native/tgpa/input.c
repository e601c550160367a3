/*
 * Stand-in for the SDK's native core (libtgpa): InputEventManager.dispatchKeyEventToGame, which
 * hands a key to the game (there is no game here).
 * The game consumes its two shoulder keys (507, 508) and no other key.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL
Java_com_belmeno_mgpa_input_InputEventManager_dispatchKeyEventToGame(JNIEnv *env, jobject thiz, jint keyCode,
                                                                     jint action, jlong eventTime) {
    (void) env;
    (void) thiz;
    jboolean consumed = (keyCode == 507 || keyCode == 508) ? JNI_TRUE : JNI_FALSE;
    fprintf(stderr, "tgpa: key %d action %d time %lld -> %s\n", (int) keyCode, (int) action,
            (long long) eventTime, consumed ? "consumed" : "passed");
    return consumed;
}
