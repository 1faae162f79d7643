/*
 * Stand-in for the app's native "mp3lame" library (System.loadLibrary("mp3lame") in
 * com.allelor.stt.MediaLib.Mp3util), which the app ships and the first commit lacks. It implements
 * the two native methods Mp3util declares by handing the work to Debian's LAME (libmp3lame-dev):
 *   initEncoder(numChannels, sampleRate, bitRate kbps, mode, quality) - the order the app's call
 *     and its log line use - sets up one encoder;
 *   encodeBuffer(pcm, mp3) encodes the 16-bit samples, flushes the encoder (the app encodes each
 *     take in one call) and returns the MP3 bytes written, or LAME's negative code.
 * scripts/android-build.sh builds it for this machine into target/native/libmp3lame.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

static lame_t lame = NULL;

JNIEXPORT void JNICALL Java_com_allelor_stt_MediaLib_Mp3util_initEncoder(JNIEnv *env, jobject self,
        jint channels, jint sampleRate, jint bitRate, jint mode, jint quality) {
    if (lame != NULL) lame_close(lame);
    lame = lame_init();
    lame_set_num_channels(lame, channels);
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_out_samplerate(lame, sampleRate);
    lame_set_brate(lame, bitRate);
    lame_set_mode(lame, (MPEG_mode) mode);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_allelor_stt_MediaLib_Mp3util_encodeBuffer(JNIEnv *env, jobject self,
        jshortArray pcm, jbyteArray mp3) {
    if (lame == NULL) return -3; /* LAME's "init_params not called" */
    jsize n = (*env)->GetArrayLength(env, pcm);
    jsize cap = (*env)->GetArrayLength(env, mp3);
    int size = n + n / 4 + 7200 + 7200;
    unsigned char *out = malloc(size);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    int len = lame_encode_buffer(lame, samples, samples, n, out, size);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (len >= 0) {
        int tail = lame_encode_flush(lame, out + len, size - len);
        len = tail < 0 ? tail : len + tail;
    }
    if (len > cap) len = -1; /* LAME's "mp3buf was too small" */
    if (len > 0) (*env)->SetByteArrayRegion(env, mp3, 0, len, (const jbyte *) out);
    free(out);
    return len;
}
