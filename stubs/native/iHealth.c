/*
 * Stand-in for the maker's native library libiHealth.so, which can't be had. It holds the three
 * native methods of com.ellelor.communication.ins.GenerateKap:
 *  - getKey: a plain 16-byte zero key, like the placeholder keys the Java code holds;
 *  - decrypt: the licence decrypter; it always refuses and returns an empty string, which no
 *    caller can parse as a licence;
 *  - processSampleDataByte: the audio routine of the audio-jack path. It measures the samples it
 *    is given (16-bit little-endian PCM at the given sample rate) and returns their zero-crossing
 *    rate per second, which for a tone is twice its frequency; SoundDecoder halves it and maps it
 *    onto the meter's tones.
 * Built by gcc during the Maven build (see pom.xml) into target/native/libiHealth.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL
Java_com_ellelor_communication_ins_GenerateKap_getKey(JNIEnv *env, jobject self, jstring name)
{
    return (*env)->NewByteArray(env, 16);
}

JNIEXPORT jstring JNICALL
Java_com_ellelor_communication_ins_GenerateKap_decrypt(JNIEnv *env, jclass cls, jbyteArray data)
{
    return (*env)->NewStringUTF(env, "");
}

/*
 * Crossings are counted where the sign changes between two samples and placed between them by
 * linear interpolation; the rate is taken from the first to the last crossing. Trailing zero
 * samples (SoundDecoder pads each window with zeros) are left out. Fewer than two crossings give 0.
 */
JNIEXPORT jdouble JNICALL
Java_com_ellelor_communication_ins_GenerateKap_processSampleDataByte(JNIEnv *env, jobject self,
                                                                    jbyteArray data, jint rate)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int n = length / 2;
    int count = 0;
    double first = 0, last = 0;
    int i;

    if (bytes == NULL) {
        return 0;
    }
    while (n > 0 && bytes[2 * n - 2] == 0 && bytes[2 * n - 1] == 0) {
        n--;
    }
    for (i = 1; i < n; i++) {
        int a = (int16_t) ((uint8_t) bytes[2 * i - 2] | ((uint8_t) bytes[2 * i - 1] << 8));
        int b = (int16_t) ((uint8_t) bytes[2 * i] | ((uint8_t) bytes[2 * i + 1] << 8));
        if ((a < 0) != (b < 0)) {
            double t = (i - 1) + (double) a / (a - b);
            if (count++ == 0) {
                first = t;
            }
            last = t;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (count < 2 || last <= first) {
        return 0;
    }
    return (count - 1) * (double) rate / (last - first);
}
