/*
 * Replacement for the RNNoise JNI library "rnnoise" that audiorecord/RNNoiseProcessor loads (RNNoise is served by
 * no registry). It does no noise suppression. nativeProcessWithVAD passes each frame through unchanged; nativeProcess
 * gives it the gain of RNNoise's output, which its caller (AudioDenoiseProcessor) scales back down by 1/(sqrt(3)*15):
 * the samples times sqrt(3)*15, clamped to 16 bits, so a denoised file keeps its input's level at speech levels.
 * The voice-activity figure its callers read is a level measure: 0 at or below -50 dBFS RMS, rising linearly to 1 at
 * -10 dBFS.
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

static float pass_through(JNIEnv *env, jlong ptr, jbyteArray input, jbyteArray output, jint length, double gain) {
    rn_state *state = (rn_state *) (intptr_t) ptr;
    if (state == NULL || length < 0 || (*env)->GetArrayLength(env, input) < length
            || (*env)->GetArrayLength(env, output) < length) {
        return -1.0f;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    float p = level_probability(in, length);
    jbyte *out = malloc(length > 0 ? length : 1);
    for (jint i = 0; i < length; i++) {
        out[i] = in[i];
    }
    for (jint i = 0; i + 1 < length; i += 2) {
        double s = (short) ((in[i] & 0xFF) | (in[i + 1] << 8)) * gain;
        short sample = (short) (s > 32767 ? 32767 : (s < -32768 ? -32768 : s));
        out[i] = (jbyte) (sample & 0xFF);
        out[i + 1] = (jbyte) (sample >> 8);
    }
    (*env)->SetByteArrayRegion(env, output, 0, length, out);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    free(out);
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
    return pass_through(env, ptr, input, output, length, sqrt(3.0) * 15.0) >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL Java_com_bradarex_tingnaoai_audiorecord_RNNoiseProcessor_nativeProcessWithVAD(JNIEnv *env,
        jobject self, jlong ptr, jbyteArray input, jbyteArray output, jint length, jint sampleRate) {
    return pass_through(env, ptr, input, output, length, 1.0);
}
