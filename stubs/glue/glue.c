/* Stand-in for the game's native glue library (libglue): the texture packing the plug-in calls,
 * and the game's side of a received multiplayer message, which only logs it. See README. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define GLUE(name) Java_uk_co_obvalix_TableTennisTouch_PlayCommons_Glue_##name

JNIEXPORT jlong JNICALL GLUE(TextureLoader_1GetPointerToBuffer)(JNIEnv *env, jclass cls, jobject buffer) {
    return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}

/* Keeps the first byte of each 4-byte pixel, packed into the first n bytes. */
JNIEXPORT void JNICALL GLUE(TextureLoader_1Process1Channel)(JNIEnv *env, jclass cls, jobject buffer, jint n) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    for (jint i = 0; i < n; i++) p[i] = p[4 * i];
}

/* Keeps the first three bytes of each 4-byte pixel, packed into the first 3n bytes. */
JNIEXPORT void JNICALL GLUE(TextureLoader_1Process3Channels)(JNIEnv *env, jclass cls, jobject buffer, jint n) {
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    for (jint i = 0; i < n; i++) {
        p[3 * i] = p[4 * i];
        p[3 * i + 1] = p[4 * i + 1];
        p[3 * i + 2] = p[4 * i + 2];
    }
}

/* Logs the size and the bytes in hex through android.util.Log (stdout belongs to the test runner). */
JNIEXPORT void JNICALL GLUE(Multiplayer_1MessageReceived)(JNIEnv *env, jclass cls, jbyteArray msg, jint size) {
    char text[64 + 3 * 256];
    jbyte bytes[256];
    jint shown = size < 256 ? size : 256;
    (*env)->GetByteArrayRegion(env, msg, 0, shown, bytes);
    int at = snprintf(text, sizeof text, "Multiplayer_MessageReceived size %d:", (int) size);
    for (jint i = 0; i < shown; i++) at += snprintf(text + at, sizeof text - at, " %02x", (unsigned char) bytes[i]);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Glue"), (*env)->NewStringUTF(env, text));
}
