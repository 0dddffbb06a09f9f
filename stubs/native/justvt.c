/*
 * Stand-in for libjustvt, the maker's native test engine, which can't be had: the natives of
 * com.zenrimex.mdm.Mmp and Dat, MainActivity, com.zenrimex.avatar and com.zenrimex.Environment.
 * It keeps the three device profiles in memory (its upload copies the local profile to the remote
 * one: no profile server lies behind it) and runs the video test on generated frames, measuring how
 * fast this device takes them through the app's render path. No licence is read or checked.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Profiles: Mmp.EN_MDM_MMP_LOCAL, _REMOTE, _MANUAL; index 3 holds Dat's own settings. */
#define PROFILES 4
#define DAT_CFG 3
#define MAX_KEYS 64

struct param {
    char key[64];
    char value[256];
};

static struct param profiles[PROFILES][MAX_KEYS];
static int counts[PROFILES];

static const char *get_param(int type, const char *key)
{
    for (int i = 0; i < counts[type]; i++)
        if (strcmp(profiles[type][i].key, key) == 0)
            return profiles[type][i].value;
    return NULL;
}

static int set_param(int type, const char *key, const char *value)
{
    int i = 0;
    while (i < counts[type] && strcmp(profiles[type][i].key, key) != 0)
        i++;
    if (i == MAX_KEYS)
        return -1;
    if (i == counts[type])
        counts[type]++;
    snprintf(profiles[type][i].key, sizeof profiles[type][i].key, "%s", key);
    snprintf(profiles[type][i].value, sizeof profiles[type][i].value, "%s", value);
    return 0;
}

static int set_key(JNIEnv *env, int type, jstring key, const char *value)
{
    if (type < 0 || type >= PROFILES || key == NULL)
        return -1;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    int ret = set_param(type, k, value);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return ret;
}

static int set_jparam(JNIEnv *env, int type, jstring key, jstring value)
{
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    int ret = set_key(env, type, key, v);
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, v);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Mmp_CfgSetStrParam(JNIEnv *env, jclass cls, jint type, jstring key,
        jstring value)
{
    return type == DAT_CFG ? -1 : set_jparam(env, type, key, value);
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Mmp_CfgSetIntParam(JNIEnv *env, jclass cls, jint type, jstring key,
        jint value)
{
    char text[16];
    snprintf(text, sizeof text, "%d", value);
    return type == DAT_CFG ? -1 : set_key(env, type, key, text);
}

/* An unset number reads 0. */
JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Mmp_CfgGetIntParam(JNIEnv *env, jclass cls, jint type, jstring key)
{
    if (type < 0 || type >= DAT_CFG || key == NULL)
        return 0;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = get_param(type, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return v ? atoi(v) : 0;
}

/* The profile as "key=value" lines. */
JNIEXPORT jstring JNICALL Java_com_zenrimex_mdm_Mmp_MmpGetStr(JNIEnv *env, jclass cls, jint type)
{
    static char text[MAX_KEYS * 322];
    text[0] = 0;
    for (int i = 0; type >= 0 && type < DAT_CFG && i < counts[type]; i++)
        snprintf(text + strlen(text), sizeof text - strlen(text), "%s=%s\n", profiles[type][i].key,
                 profiles[type][i].value);
    return (*env)->NewStringUTF(env, text);
}

static void copy_profile(int from, int to)
{
    for (int i = 0; i < counts[from]; i++)
        set_param(to, profiles[from][i].key, profiles[from][i].value);
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Mmp_MmpUpload(JNIEnv *env, jclass cls, jstring app, jboolean force,
        jboolean sync)
{
    copy_profile(0, 1);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Mmp_MmpDownload(JNIEnv *env, jclass cls, jstring app, jboolean force)
{
    copy_profile(1, 0);
    return 0;
}

/* The video test, driven the way Dat.datUpdate is built. */
enum { MSG_VDAT_EVENT = 0, MSG_VDAT_TEST = 1, MSG_VDAT_PROGRESS = 2, MSG_VDAT_FINISH = 3 };
enum { IDLE, FIRST_DRIVE, WAIT_TEST, RUNNING };
#define PIXEL_I420 1

static struct {
    int state, inst, width, height, fps, frames, total;
    struct timespec start;
    unsigned char *buffer;
} vdat;

static void dat_update(JNIEnv *env, jclass dat, int what, int arg1, int arg2)
{
    jmethodID update = (*env)->GetStaticMethodID(env, dat, "datUpdate", "(IIILjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, dat, update, what, arg1, arg2, NULL);
}

/* As VideoDat.start calls it: the test's mode and its frame size. */
JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_VdatStart(JNIEnv *env, jclass dat, jint mode, jint width, jint height)
{
    if (vdat.state != IDLE || width <= 0 || height <= 0)
        return -1;
    vdat.state = FIRST_DRIVE;
    vdat.inst++;
    vdat.width = width & ~1;
    vdat.height = height & ~1;
    dat_update(env, dat, MSG_VDAT_EVENT, vdat.inst, 0);
    return 0;
}

/* As VideoDat.onVdatTest calls it: how long to run, the frame rate asked for, then names. */
JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_VdatTest(JNIEnv *env, jclass dat, jint durationMs, jint fps,
        jstring aecMode, jstring captureId, jstring aCodec, jstring vCodec)
{
    if (vdat.state != WAIT_TEST || fps <= 0)
        return -1;
    vdat.state = RUNNING;
    vdat.fps = fps;
    vdat.frames = 0;
    vdat.total = (int)((long)durationMs * fps / 1000);
    free(vdat.buffer);
    vdat.buffer = malloc(vdat.width * vdat.height * 3 / 2);
    clock_gettime(CLOCK_MONOTONIC, &vdat.start);
    dat_update(env, dat, MSG_VDAT_EVENT, vdat.inst, 0);
    return 0;
}

/* Sends one generated frame to the render named VDAT. */
static int send_frame(JNIEnv *env)
{
    int w = vdat.width, h = vdat.height, n = vdat.frames;
    for (int y = 0; y < h; y++)
        memset(vdat.buffer + y * w, (y + 4 * n) & 0xFF, w);
    memset(vdat.buffer + w * h, 128, w * h / 2);
    jclass video = (*env)->FindClass(env, "com/zenrimex/zmf/ZmfVideo");
    jmethodID onRender = (*env)->GetStaticMethodID(env, video, "onRender",
            "(Ljava/lang/String;IIIIILjava/nio/ByteBuffer;)V");
    jstring name = (*env)->NewStringUTF(env, "VDAT");
    jobject data = (*env)->NewDirectByteBuffer(env, vdat.buffer, w * h * 3 / 2);
    (*env)->CallStaticVoidMethod(env, video, onRender, name, PIXEL_I420, w, h, 0, 0, data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, video);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_VdatCliDrive(JNIEnv *env, jclass dat, jlong inst)
{
    if (inst != vdat.inst || (vdat.state != FIRST_DRIVE && vdat.state != RUNNING))
        return -1;
    if (vdat.state == FIRST_DRIVE) {
        vdat.state = WAIT_TEST;
        dat_update(env, dat, MSG_VDAT_TEST, vdat.width, vdat.height);
        return 0;
    }
    if (!send_frame(env))
        return -1;
    vdat.frames++;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long ms = (now.tv_sec - vdat.start.tv_sec) * 1000L + (now.tv_nsec - vdat.start.tv_nsec) / 1000000L;
    int fps = ms > 0 ? (int)(vdat.frames * 1000L / ms) : vdat.fps;
    if (fps > vdat.fps)
        fps = vdat.fps;
    int done = vdat.frames >= vdat.total;
    if (done)
        vdat.state = IDLE;
    dat_update(env, dat, MSG_VDAT_PROGRESS, vdat.frames * 100 / vdat.total, fps);
    if (done)
        dat_update(env, dat, MSG_VDAT_FINISH, fps * vdat.width * vdat.height, vdat.width << 16 | vdat.height);
    else if (vdat.state == RUNNING && inst == vdat.inst)
        dat_update(env, dat, MSG_VDAT_EVENT, vdat.inst, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_VdatStop(JNIEnv *env, jclass dat)
{
    vdat.state = IDLE;
    return 0;
}

/* The audio test's settings are kept; it runs no test of its own. */
static struct {
    int type, timeout, minLevel, maxTime, minTime;
    char aecMode[32];
} adat;

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_CfgSetStrParam(JNIEnv *env, jclass dat, jstring key, jstring value)
{
    return set_jparam(env, DAT_CFG, key, value);
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_AdatStart(JNIEnv *env, jclass dat, jint type, jint timeout,
        jstring aecMode)
{
    adat.type = type;
    adat.timeout = timeout;
    const char *mode = aecMode ? (*env)->GetStringUTFChars(env, aecMode, NULL) : "";
    snprintf(adat.aecMode, sizeof adat.aecMode, "%s", mode);
    if (aecMode)
        (*env)->ReleaseStringUTFChars(env, aecMode, mode);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_AdatCliDrive(JNIEnv *env, jclass dat, jlong inst)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_AdatStop(JNIEnv *env, jclass dat)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_mdm_Dat_AdatSetMuteDetect(JNIEnv *env, jclass dat, jint minLevel,
        jint maxTime, jint minTime)
{
    adat.minLevel = minLevel;
    adat.maxTime = maxTime;
    adat.minTime = minTime;
    return 0;
}

/* Engine setup: nothing to set up in this stand-in. */
JNIEXPORT jint JNICALL Java_com_zenrimex_justvt_MainActivity_sysInit(JNIEnv *env, jclass cls, jstring dir, jobject ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_justvt_MainActivity_sysDestroy(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_zenrimex_avatar_ZpandTimer_active(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_zenrimex_avatar_ZpandTimer_doInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_zenrimex_avatar_ZpandTimer_doDestroy(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_zenrimex_avatar_ZpandMod_driveMsg(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_zenrimex_Environment_initVideo(JNIEnv *env, jclass cls, jobject ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_Environment_initVoice(JNIEnv *env, jclass cls, jobject ctx)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_Environment_termVideo(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zenrimex_Environment_termVoice(JNIEnv *env, jclass cls)
{
    return 0;
}
