/*
 * Stand-in for the native game engine "calbevex": it is not rebuilt here. It keeps what the
 * touch overlay hands it and reports each call through android.util.Log under the tag
 * "calbevex". It reports first person (2) while the triangle bit is held, as the game does.
 */
#include <jni.h>
#include <stdio.h>

#define TRIANGLE (1 << 12)
#define FIRST_PERSON 2

static int buttons, analog_active, analog_x, analog_y, screen_round, screen_mode;
static float look_x, look_y, walk_x, walk_y;

static void say(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "calbevex");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

#define F(name) Java_com_calbevex_wear_WearMGSTouchOverlay_##name

JNIEXPORT void JNICALL F(nativeSetFirstPersonLook)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    char b[64]; look_x = x; look_y = y;
    snprintf(b, sizeof b, "look %.2f %.2f", x, y); say(env, b);
}

JNIEXPORT void JNICALL F(nativeSetFirstPersonWalk)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    char b[64]; walk_x = x; walk_y = y;
    snprintf(b, sizeof b, "walk %.2f %.2f", x, y); say(env, b);
}

JNIEXPORT void JNICALL F(nativeSetScreenRound)(JNIEnv *env, jclass c, jboolean round) {
    screen_round = round;
    say(env, round ? "round 1" : "round 0");
}

JNIEXPORT void JNICALL F(nativeSetTouchButtons)(JNIEnv *env, jclass c, jint mask) {
    char b[32]; buttons = mask;
    snprintf(b, sizeof b, "buttons %d", mask); say(env, b);
}

JNIEXPORT void JNICALL F(nativeSetWearAnalog)(JNIEnv *env, jclass c, jboolean active, jint x, jint y) {
    char b[64]; analog_active = active; analog_x = x; analog_y = y;
    snprintf(b, sizeof b, "analog %d %d %d", active ? 1 : 0, x, y); say(env, b);
}

JNIEXPORT jint JNICALL F(nativeGetGameState)(JNIEnv *env, jclass c) {
    return (buttons & TRIANGLE) ? FIRST_PERSON : 0;
}

JNIEXPORT jint JNICALL F(nativeGetScreenMode)(JNIEnv *env, jclass c) {
    return screen_mode;
}

JNIEXPORT jint JNICALL F(nativeCycleScreenMode)(JNIEnv *env, jclass c) {
    char b[32]; screen_mode = (screen_mode + 1) % 3;
    snprintf(b, sizeof b, "mode %d", screen_mode); say(env, b);
    return screen_mode;
}

JNIEXPORT void JNICALL F(nativeSetScreenMode)(JNIEnv *env, jclass c, jint mode) {
    char b[32]; screen_mode = mode;
    snprintf(b, sizeof b, "mode %d", mode); say(env, b);
}
