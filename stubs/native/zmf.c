/*
 * Stand-in for libzmf, the maker's native media engine, which can't be had: the natives of
 * com.zenrimex.zmf.Zmf and CamDrv. It keeps the render callbacks and hands frames to them,
 * converts and enhances pixels, loops the last recorded audio frame back to the output and logs
 * to standard error. No codec, network or device driver lies behind it.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { PIXEL_I420 = 1, PIXEL_ABGR = 4, PIXEL_YV12 = 10, PIXEL_NV21 = 13 };
enum { SOURCE_PEER = 0, SOURCE_CAPTURE = 1, FACE_FRONT = 1, MIRROR_HORIZONTAL = 1 };
#define MAX_CALLBACKS 64

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static jobject callbacks[MAX_CALLBACKS];
static unsigned char *audio_frame;
static int audio_len;

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_zmfInitialize(JNIEnv *env, jclass cls, jstring dir, jint sdk)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_zmfTerminate(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_zmfLog(JNIEnv *env, jclass cls, jint prio, jstring log)
{
    static const char *names[] = { "DEBUG", "INFO", "WARN", "ERROR" };
    if (prio < 1 || prio > 3 || log == NULL)
        return;
    const char *text = (*env)->GetStringUTFChars(env, log, NULL);
    fprintf(stderr, "zmf %s: %s\n", names[prio], text);
    (*env)->ReleaseStringUTFChars(env, log, text);
}

/* Audio: the last recorded frame is what the output plays; silence before any. */
JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onAudioInput(JNIEnv *env, jclass cls, jstring input, jint rate,
        jint channels, jobject data, jint size, jint aec, jint agc)
{
    unsigned char *src = (*env)->GetDirectBufferAddress(env, data);
    if (size <= 0)
        size = (int)(*env)->GetDirectBufferCapacity(env, data);
    if (src == NULL || size <= 0)
        return;
    pthread_mutex_lock(&lock);
    if (size > audio_len)
        audio_frame = realloc(audio_frame, size);
    memcpy(audio_frame, src, size);
    audio_len = size;
    pthread_mutex_unlock(&lock);
}

static void forget_audio(void)
{
    pthread_mutex_lock(&lock);
    audio_len = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onAudioInputDidStop(JNIEnv *env, jclass cls, jstring input)
{
    forget_audio();
}

JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onAudioOutput(JNIEnv *env, jclass cls, jstring output, jint rate,
        jint channels, jobject data)
{
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, data);
    int cap = (int)(*env)->GetDirectBufferCapacity(env, data);
    if (dst == NULL || cap <= 0)
        return;
    pthread_mutex_lock(&lock);
    int n = audio_len < cap ? audio_len : cap;
    memcpy(dst, audio_frame, n);
    memset(dst + n, 0, cap - n);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onAudioOutputDidStop(JNIEnv *env, jclass cls, jstring output)
{
    forget_audio();
}

/* Render callbacks: a handle is the slot number plus one. */
JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_videoRenderAddCallback(JNIEnv *env, jclass cls, jobject callback)
{
    int handle = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLBACKS && handle < 0; i++) {
        if (callbacks[i] == NULL) {
            callbacks[i] = (*env)->NewGlobalRef(env, callback);
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_videoRenderRemoveCallback(JNIEnv *env, jclass cls, jint handle)
{
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (handle >= 1 && handle <= MAX_CALLBACKS && callbacks[handle - 1] != NULL) {
        (*env)->DeleteGlobalRef(env, callbacks[handle - 1]);
        callbacks[handle - 1] = NULL;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* Hands an I420 frame to every kept callback; each layer takes only its own name. */
static void deliver(JNIEnv *env, jstring name, int source, int angle, int mirror, int width, int height, jobject data)
{
    unsigned char *pixels = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    jlong size = (jlong)width * height * 3 / 2;
    if (pixels == NULL || width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, data) < size)
        return;
    jobject frame = (*env)->NewDirectByteBuffer(env, pixels, size);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CALLBACKS; i++) {
        if (callbacks[i] == NULL)
            continue;
        jclass cb = (*env)->GetObjectClass(env, callbacks[i]);
        jmethodID onFrame = (*env)->GetMethodID(env, cb, "onFrame",
                "(Ljava/lang/String;IIIIILjava/nio/ByteBuffer;)Z");
        (*env)->CallBooleanMethod(env, callbacks[i], onFrame, name, source, angle, mirror, width, height, frame);
        (*env)->DeleteLocalRef(env, cb);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    pthread_mutex_unlock(&lock);
    (*env)->DeleteLocalRef(env, frame);
}

/* As CamView calls it: face, the frame's angle with the device's, the angle left to turn. */
JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onVideoCapture(JNIEnv *env, jclass cls, jstring capture, jint face,
        jint angle, jint outAngle, jint width, jint height, jobject data)
{
    deliver(env, capture, SOURCE_CAPTURE, outAngle, face == FACE_FRONT ? MIRROR_HORIZONTAL : 0, width, height, data);
}

JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onVideoCaptureDidStop(JNIEnv *env, jclass cls, jstring capture)
{
}

/* As ZmfVideo.onRender names them: format, size, angle and mirror of a received frame. */
JNIEXPORT void JNICALL Java_com_zenrimex_zmf_Zmf_onVideoRender(JNIEnv *env, jclass cls, jstring render, jint format,
        jint width, jint height, jint angle, jint mirror, jobject data)
{
    if (format == PIXEL_I420)
        deliver(env, render, SOURCE_PEER, angle, mirror, width, height, data);
}

/* Copies a w x h plane whose pixels lie step bytes apart, turned clockwise by rotation. */
static void rotate_plane(const unsigned char *src, int step, int w, int h, unsigned char *dst, int rotation)
{
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int dx = x, dy = y, dw = w;
            switch (rotation) {
            case 90:  dx = h - 1 - y; dy = x; dw = h; break;
            case 180: dx = w - 1 - x; dy = h - 1 - y; break;
            case 270: dx = y; dy = w - 1 - x; dw = h; break;
            }
            dst[dy * dw + dx] = src[(y * w + x) * step];
        }
    }
}

/* As CamView calls it: the I420 destination, the preview's format and bytes, its size and turn. */
JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_convertToI420(JNIEnv *env, jclass cls, jobject dst, jint format,
        jbyteArray src, jint width, jint height, jint rotation)
{
    int ysize = width * height, csize = ysize / 4;
    unsigned char *out = (*env)->GetDirectBufferAddress(env, dst);
    if (out == NULL || width <= 0 || height <= 0 || (rotation % 90) != 0 || rotation < 0 || rotation >= 360
            || (*env)->GetDirectBufferCapacity(env, dst) < ysize + 2 * csize
            || (*env)->GetArrayLength(env, src) < ysize + 2 * csize)
        return -1;
    int uoff, voff, step = 1;
    switch (format) {
    case PIXEL_I420: uoff = ysize; voff = ysize + csize; break;
    case PIXEL_YV12: voff = ysize; uoff = ysize + csize; break;
    case PIXEL_NV21: voff = ysize; uoff = ysize + 1; step = 2; break;
    default: return -1;
    }
    unsigned char *in = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
    rotate_plane(in, 1, width, height, out, rotation);
    rotate_plane(in + uoff, step, width / 2, height / 2, out + ysize, rotation);
    rotate_plane(in + voff, step, width / 2, height / 2, out + ysize + csize, rotation);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *)in, JNI_ABORT);
    return 0;
}

static unsigned char clamp(double v)
{
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char)(v + 0.5);
}

/* As the GL views call it: the destination and its format, the I420 source and its size. */
JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_convertFromI420(JNIEnv *env, jclass cls, jobject dst, jint format,
        jobject src, jint width, jint height)
{
    int ysize = width * height, csize = ysize / 4;
    unsigned char *in = (*env)->GetDirectBufferAddress(env, src);
    unsigned char *out = (*env)->GetDirectBufferAddress(env, dst);
    jlong need = format == PIXEL_I420 ? ysize + 2 * csize : format == PIXEL_ABGR ? 4L * ysize : -1;
    if (in == NULL || out == NULL || width <= 0 || height <= 0 || need < 0
            || (*env)->GetDirectBufferCapacity(env, src) < ysize + 2 * csize
            || (*env)->GetDirectBufferCapacity(env, dst) < need)
        return -1;
    if (format == PIXEL_I420) {
        memcpy(out, in, need);
        return 0;
    }
    /* ABGR as a little-endian word: R, G, B, A in memory, as GL_RGBA reads it. */
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int c = (y / 2) * (width / 2) + x / 2;
            double Y = in[y * width + x], U = in[ysize + c] - 128.0, V = in[ysize + csize + c] - 128.0;
            unsigned char *p = out + 4 * (y * width + x);
            p[0] = clamp(Y + 1.402 * V);
            p[1] = clamp(Y - 0.344 * U - 0.714 * V);
            p[2] = clamp(Y + 1.772 * U);
            p[3] = 255;
        }
    }
    return 0;
}

/*
 * As CamView calls it: the I420 frame, mask bit 1 lifts dark luma (a gamma that brings the running
 * mean luma to mid grey), bit 2 stretches luma to full range; the luma is changed in place.
 */
JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_Zmf_onCaptureEnhance(JNIEnv *env, jclass cls, jobject src, jobject dst,
        jint mask, jint width, jint height, jintArray counter, jdoubleArray gamma, jdoubleArray average,
        jbooleanArray isInit)
{
    unsigned char *y = (*env)->GetDirectBufferAddress(env, src);
    long n = (long)width * height;
    if (y == NULL || n <= 0 || (*env)->GetDirectBufferCapacity(env, src) < n)
        return -1;
    int lo = 255, hi = 0;
    double sum = 0;
    for (long i = 0; i < n; i++) {
        lo = y[i] < lo ? y[i] : lo;
        hi = y[i] > hi ? y[i] : hi;
        sum += y[i];
    }
    jboolean init;
    double mean = sum / n, avg, g = 1.0;
    (*env)->GetBooleanArrayRegion(env, isInit, 0, 1, &init);
    (*env)->GetDoubleArrayRegion(env, average, 0, 1, &avg);
    avg = init ? 0.9 * avg + 0.1 * mean : mean;
    init = JNI_TRUE;
    if ((mask & 1) && avg > 0 && avg < 128)
        g = fmax(0.4, log(0.5) / log(avg / 255.0));
    unsigned char lut[256];
    for (int v = 0; v < 256; v++) {
        double o = v;
        if ((mask & 2) && hi > lo)
            o = (v - lo) * 255.0 / (hi - lo);
        lut[v] = clamp(255.0 * pow(clamp(o) / 255.0, g));
    }
    for (long i = 0; i < n; i++)
        y[i] = lut[y[i]];
    jint frames;
    (*env)->GetIntArrayRegion(env, counter, 0, 1, &frames);
    frames++;
    (*env)->SetIntArrayRegion(env, counter, 0, 1, &frames);
    (*env)->SetDoubleArrayRegion(env, gamma, 0, 1, &g);
    (*env)->SetDoubleArrayRegion(env, average, 0, 1, &avg);
    (*env)->SetBooleanArrayRegion(env, isInit, 0, 1, &init);
    return 0;
}

/* The camera driver that CamDrv opens below API 11: a handle per slot, nothing to drive. */
JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvOpen(JNIEnv *env, jclass cls, jstring id, jint index,
        jint facing, jint orient, jint width, jint height, jint fps)
{
    return index + 1;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvStop(JNIEnv *env, jclass cls, jint handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvRotateAngle(JNIEnv *env, jclass cls, jint handle, jint angle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvOrientAngle(JNIEnv *env, jclass cls, jint angle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_zmf_CamDrv_camdrvTerm(JNIEnv *env, jclass cls)
{
    return 0;
}
