/*
 * Stand-in for the SDK's native core (libtgpa): VendorAbilityManager's natives. The device's MFRC
 * (frame rate conversion) switch is kept here; game notifications are printed on Java's System.err
 * (there is no game side). MFRC is licensed and this stand-in can't check a licence, so it refuses
 * every request to turn MFRC on, whatever licence is present; turning it off works. Each switch
 * request is reported to the listener that VendorAbilityService holds.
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

/* Calls VendorAbilityService.INSTANCE.getListener()?.switchStateChange(MTKFRC, state, param). */
static void report_switch(JNIEnv *env, jint state, const char *param) {
    jclass service = (*env)->FindClass(env, "com/belmeno/mgpa/superframe/service/VendorAbilityService");
    jobject instance = (*env)->GetStaticObjectField(env, service,
            (*env)->GetStaticFieldID(env, service, "INSTANCE", "Lcom/belmeno/mgpa/superframe/service/VendorAbilityService;"));
    jobject listener = (*env)->CallObjectMethod(env, instance, (*env)->GetMethodID(env, service, "getListener",
            "()Lcom/belmeno/mgpa/superframe/VendorAbilityListener;"));
    if (listener == NULL) {
        return;
    }
    jclass type = (*env)->FindClass(env, "com/belmeno/mgpa/superframe/VendorAbilityType");
    jobject mtkfrc = (*env)->GetStaticObjectField(env, type,
            (*env)->GetStaticFieldID(env, type, "MTKFRC", "Lcom/belmeno/mgpa/superframe/VendorAbilityType;"));
    jmethodID change = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "switchStateChange",
            "(Lcom/belmeno/mgpa/superframe/VendorAbilityType;ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, change, mtkfrc, state, (*env)->NewStringUTF(env, param));
}

JNIEXPORT jint JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetMFRCState(JNIEnv *env, jobject self, jboolean enable) {
    if (enable) {
        report_switch(env, mfrc_state, "refused: the MFRC licence can't be checked");
        return -1;
    }
    mfrc_state = JNI_FALSE;
    report_switch(env, mfrc_state, "off");
    return 0;
}

JNIEXPORT void JNICALL
Java_com_belmeno_mgpa_superframe_VendorAbilityManager_SetRenderFPS(JNIEnv *env, jobject self, jint fps) {
    render_fps = fps;
}
