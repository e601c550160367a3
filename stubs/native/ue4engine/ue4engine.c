/* Stand-in for the game engine's native side of VideoRecorderPermission (the engine can't be had
 * here): it records the reported result as the system property "nativeOnPermissionResult". */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_evrivel_ue4_recorder_VideoRecorderPermission_nativeOnPermissionResult(
        JNIEnv *env, jclass cls, jboolean granted) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, "nativeOnPermissionResult"),
            (*env)->NewStringUTF(env, granted ? "true" : "false"));
}
