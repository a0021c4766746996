/*
 * Stand-in for the native 3D engine (libtridadrra1126), which is a renderer that can't be had
 * here. It has the JNI functions TriDBrowser declares and draws nothing: init hands out a handle,
 * notify keeps a "_GO_TO_URL" and the next run answers notifyToAndroid("play", "ready"),
 * getVersion gives 1126, and the rest do nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int pending_ready;
} Engine;

#define FN(name) Java_com_rentanix_adlib_adrra_trid_TriDBrowser_##name

JNIEXPORT jlong JNICALL FN(init)(JNIEnv *env, jobject self, jstring reso, jstring ext, jint w, jint h,
                                 jstring token, jstring oem) {
    return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

JNIEXPORT void JNICALL FN(run)(JNIEnv *env, jobject self, jlong handle) {
    Engine *engine = (Engine *)(intptr_t)handle;
    if (engine == NULL || !engine->pending_ready) return;
    engine->pending_ready = 0;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID up = (*env)->GetMethodID(env, cls, "notifyToAndroid", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (up == NULL) return;
    jstring name = (*env)->NewStringUTF(env, "play");
    jstring value = (*env)->NewStringUTF(env, "ready");
    (*env)->CallIntMethod(env, self, up, name, value);
}

JNIEXPORT void JNICALL FN(setSize)(JNIEnv *env, jobject self, jlong handle, jint w, jint h) {
}

JNIEXPORT void JNICALL FN(touchMessage)(JNIEnv *env, jobject self, jlong handle, jint type, jlong w, jlong l) {
}

JNIEXPORT jint JNICALL FN(notify)(JNIEnv *env, jobject self, jlong handle, jstring message, jstring param) {
    Engine *engine = (Engine *)(intptr_t)handle;
    if (engine == NULL || message == NULL) return 0;
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    if (strcmp(text, "_GO_TO_URL") == 0) engine->pending_ready = 1;
    (*env)->ReleaseStringUTFChars(env, message, text);
    return 0;
}

JNIEXPORT void JNICALL FN(uninit)(JNIEnv *env, jobject self, jlong handle) {
    free((void *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL FN(getVersion)(JNIEnv *env, jclass cls) {
    return 1126;
}
