/*
 * Stand-in for the SDK's native core library (libtgpa): the AES key and IV that
 * SdkUtil.AESdecrypt uses for the cached cloud config. Fixed 16-character ASCII values
 * of this stand-in; test fixtures are encrypted with them.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_belmeno_mgpa_MGPANative_getKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mgpa-cloud-key01");
}

JNIEXPORT jstring JNICALL Java_com_belmeno_mgpa_MGPANative_getIVParameter(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "mgpa-cloud-iv-01");
}
