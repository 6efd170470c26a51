/*
 * Stands in for the recorder maker's JNI library "nveasysdk" (not served anywhere), which com.pelbedex.ble.Auth and
 * com.pelbedex.ble.NoiseCancellation load. It is this project's own small replacement, written from those callers:
 * - Auth.init() makes the 16-byte challenge of the SDK-key handshake; Auth.encrypt(data) is the keyed transform a
 *   device answers a challenge with (the replacement's own: the data XOR an xorshift stream seeded by the data's
 *   FNV-1a hash); Auth.auth(challenge, reply) checks a reply against that transform.
 * - NoiseCancellation.init() makes the 16-byte key sent to the device; process(src, dst, key) turns the device's
 *   interleaved two-channel PCM into one channel (the mean of each sample pair). It needs the 16-byte key the
 *   device returns and returns 0 without it.
 * Built with gcc during the Maven build (pom.xml) and loaded from java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <fcntl.h>
#include <unistd.h>
#include <time.h>

#define KEY_SIZE 16

static void random_bytes(uint8_t *out, int n) {
    int fd = open("/dev/urandom", O_RDONLY);
    int got = fd >= 0 ? (int) read(fd, out, n) : 0;
    if (fd >= 0) close(fd);
    if (got == n) return;
    uint32_t x = (uint32_t) time(NULL) | 1u;
    for (int i = 0; i < n; i++) {
        x ^= x << 13; x ^= x >> 17; x ^= x << 5;
        out[i] = (uint8_t) x;
    }
}

static void transform(const uint8_t *in, uint8_t *out, int n) {
    uint32_t h = 2166136261u;
    for (int i = 0; i < n; i++) h = (h ^ in[i]) * 16777619u;
    for (int i = 0; i < n; i++) {
        h ^= h << 13; h ^= h >> 17; h ^= h << 5;
        out[i] = (uint8_t) (in[i] ^ h);
    }
}

static jbyteArray new_random_key(JNIEnv *env) {
    uint8_t key[KEY_SIZE];
    random_bytes(key, KEY_SIZE);
    jbyteArray result = (*env)->NewByteArray(env, KEY_SIZE);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, KEY_SIZE, (const jbyte *) key);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelbedex_ble_Auth_init(JNIEnv *env, jclass cls) {
    return new_random_key(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelbedex_ble_Auth_encrypt(JNIEnv *env, jclass cls, jbyteArray data) {
    if (data == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray result = (*env)->NewByteArray(env, n);
    if (in != NULL && result != NULL) {
        jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
        transform((const uint8_t *) in, (uint8_t *) out, n);
        (*env)->ReleaseByteArrayElements(env, result, out, 0);
    }
    if (in != NULL) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_pelbedex_ble_Auth_auth(JNIEnv *env, jclass cls, jbyteArray challenge, jbyteArray reply) {
    if (challenge == NULL || reply == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, challenge);
    if (n != KEY_SIZE || (*env)->GetArrayLength(env, reply) != n) return JNI_FALSE;
    uint8_t in[KEY_SIZE], expected[KEY_SIZE], got[KEY_SIZE];
    (*env)->GetByteArrayRegion(env, challenge, 0, n, (jbyte *) in);
    (*env)->GetByteArrayRegion(env, reply, 0, n, (jbyte *) got);
    transform(in, expected, n);
    uint8_t diff = 0;
    for (int i = 0; i < n; i++) diff |= (uint8_t) (expected[i] ^ got[i]);
    return diff == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelbedex_ble_NoiseCancellation_init(JNIEnv *env, jclass cls) {
    return new_random_key(env);
}

JNIEXPORT jint JNICALL Java_com_pelbedex_ble_NoiseCancellation_process___3S_3S_3B(JNIEnv *env, jclass cls,
        jshortArray src, jshortArray dst, jbyteArray key) {
    if (src == NULL || dst == NULL || key == NULL || (*env)->GetArrayLength(env, key) != KEY_SIZE) return 0;
    jsize pairs = (*env)->GetArrayLength(env, src) / 2;
    jsize n = (*env)->GetArrayLength(env, dst);
    if (pairs < n) n = pairs;
    jshort *in = (*env)->GetShortArrayElements(env, src, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, dst, NULL);
    if (in == NULL || out == NULL) n = 0;
    for (jsize i = 0; i < n; i++) out[i] = (jshort) (((jint) in[2 * i] + (jint) in[2 * i + 1]) / 2);
    if (out != NULL) (*env)->ReleaseShortArrayElements(env, dst, out, 0);
    if (in != NULL) (*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
    return n;
}
