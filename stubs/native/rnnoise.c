/*
 * Replacement for the RNNoise JNI library "rnnoise" that audiorecord/RNNoiseProcessor loads (RNNoise is served by
 * no registry). It does no noise suppression: each frame is passed through unchanged. The voice-activity figure its
 * callers read is a level measure: 0 at or below -50 dBFS RMS, rising linearly to 1 at -10 dBFS.
 * Built by the Maven build into target/native (see pom.xml) and found through java.library.path.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    long frames;
} rn_state;

static float level_probability(const jbyte *pcm, jint length) {
    jint count = length / 2;
    double sum = 0;
    for (jint i = 0; i < count; i++) {
        short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        sum += (double) s * s;
    }
    if (count == 0 || sum == 0) {
        return 0.0f;
    }
    double dbfs = 20.0 * log10(sqrt(sum / count) / 32768.0);
    double p = (dbfs + 50.0) / 40.0;
    return (float) (p < 0 ? 0 : (p > 1 ? 1 : p));
}

static float pass_through(JNIEnv *env, jlong ptr, jbyteArray input, jbyteArray output, jint length) {
    rn_state *state = (rn_state *) (intptr_t) ptr;
    if (state == NULL || length < 0 || (*env)->GetArrayLength(env, input) < length
            || (*env)->GetArrayLength(env, output) < length) {
        return -1.0f;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    float p = level_probability(in, length);
    (*env)->SetByteArrayRegion(env, output, 0, length, in);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    state->frames++;
    return p;
}

JNIEXPORT jlong JNICALL Java_com_bradarex_tingnaoai_audiorecord_RNNoiseProcessor_nativeCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(rn_state));
}

JNIEXPORT void JNICALL Java_com_bradarex_tingnaoai_audiorecord_RNNoiseProcessor_nativeDestroy(JNIEnv *env, jobject self,
        jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jboolean JNICALL Java_com_bradarex_tingnaoai_audiorecord_RNNoiseProcessor_nativeProcess(JNIEnv *env,
        jobject self, jlong ptr, jbyteArray input, jbyteArray output, jint length, jint sampleRate) {
    return pass_through(env, ptr, input, output, length) >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL Java_com_bradarex_tingnaoai_audiorecord_RNNoiseProcessor_nativeProcessWithVAD(JNIEnv *env,
        jobject self, jlong ptr, jbyteArray input, jbyteArray output, jint length, jint sampleRate) {
    return pass_through(env, ptr, input, output, length);
}
