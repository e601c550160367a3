/*
 * Stand-in for the SDK's native core (libtgpa): VendorAbilityManager's natives. The device's MFRC
 * (frame rate conversion) switch is kept here; game notifications are printed on Java's System.err
 * (there is no game side).
 */
#include <jni.h>

static jboolean mfrc_state = JNI_FALSE;
static jboolean debug_flag = JNI_FALSE;
static jint render_fps = 0;

JNIEXPORT jboolean JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_GetMFRCState(JNIEnv *env, jobject self) {
    return mfrc_state;
}

JNIEXPORT void JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_Initialize(JNIEnv *env, jobject self, jboolean debug) {
    debug_flag = debug;
}

/* The stand-in keeps the MFRC switch itself, so MFRC is supported. */
JNIEXPORT jint JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_IsSupportedMFRC(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_NotifySuperFrameInfoToGame(JNIEnv *env, jobject self, jstring content) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, err, println, content);
}

JNIEXPORT jint JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetMFRCState(JNIEnv *env, jobject self, jboolean enable) {
    mfrc_state = enable;
    return 0;
}

JNIEXPORT void JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetRenderFPS(JNIEnv *env, jobject self, jint fps) {
    render_fps = fps;
}
