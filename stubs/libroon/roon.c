/*
 * Stand-in for libroon, the app's native core, which can't be had here. It exports the natives
 * that the Java classes declare and does only what they need of it: every call is logged through
 * android.util.Log (tag "libroon"); a RAAT manager keeps its arguments, and its run call blocks
 * until it is stopped; system properties come from android.os.SystemProperties; GUIDs are hashed
 * from their input. No audio, discovery or network.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *datapath, *dbname, *product, *display_name, *display_version;
    int is_dev, stop_requested;
    pthread_mutex_t lock;
    pthread_cond_t stopped;
} raat_manager;

static jobject service_ref, signal_bridge_ref;

static void logi(JNIEnv *env, const char *fmt, ...) {
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libroon"), (*env)->NewStringUTF(env, msg));
}

/* A malloc'd copy of a Java string; NULL for null. */
static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *c = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return c;
}

static void keep_reference(JNIEnv *env, jobject *ref, jobject value) {
    if (*ref != NULL) (*env)->DeleteGlobalRef(env, *ref);
    *ref = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
}

JNIEXPORT jlong JNICALL Java_com_belvolix_RAATServerService_raatManagerNew(JNIEnv *env, jclass c,
        jstring datapath, jstring dbname, jstring product, jstring display_name, jstring display_version, jboolean is_dev) {
    raat_manager *m = calloc(1, sizeof *m);
    m->datapath = copy(env, datapath);
    m->dbname = copy(env, dbname);
    m->product = copy(env, product);
    m->display_name = copy(env, display_name);
    m->display_version = copy(env, display_version);
    m->is_dev = is_dev;
    pthread_mutex_init(&m->lock, NULL);
    pthread_cond_init(&m->stopped, NULL);
    jlong p = (jlong)(intptr_t)m;
    logi(env, "raatManagerNew(%s, %s, %s, %s, %s, %s) = %lld", m->datapath, m->dbname, m->product,
         m->display_name, m->display_version, is_dev ? "true" : "false", (long long)p);
    return p;
}

JNIEXPORT void JNICALL Java_com_belvolix_RAATServerService_raatManagerRun(JNIEnv *env, jclass c, jlong p) {
    raat_manager *m = (raat_manager *)(intptr_t)p;
    logi(env, "raatManagerRun(%lld)", (long long)p);
    pthread_mutex_lock(&m->lock);
    while (!m->stop_requested) pthread_cond_wait(&m->stopped, &m->lock);
    m->stop_requested = 0; /* a later run waits for a later stop */
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_belvolix_RAATServerService_raatManagerStop(JNIEnv *env, jclass c, jlong p) {
    raat_manager *m = (raat_manager *)(intptr_t)p;
    logi(env, "raatManagerStop(%lld)", (long long)p);
    pthread_mutex_lock(&m->lock);
    m->stop_requested = 1;
    pthread_cond_broadcast(&m->stopped);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_belvolix_RAATServerService_raatManagerDelete(JNIEnv *env, jclass c, jlong p) {
    raat_manager *m = (raat_manager *)(intptr_t)p;
    logi(env, "raatManagerDelete(%lld)", (long long)p);
    if (m == NULL) return;
    free(m->datapath); free(m->dbname); free(m->product); free(m->display_name); free(m->display_version);
    pthread_mutex_destroy(&m->lock);
    pthread_cond_destroy(&m->stopped);
    free(m);
}

JNIEXPORT void JNICALL Java_com_belvolix_RAATServerService_raatManagerRefreshDiscovery(JNIEnv *env, jclass c, jlong p) {
    logi(env, "raatManagerRefreshDiscovery(%lld)", (long long)p);
}

JNIEXPORT jstring JNICALL Java_com_belvolix_RAATServerService_getSystemProperty(JNIEnv *env, jclass c, jstring name) {
    jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = (*env)->GetStaticMethodID(env, props, "get", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, props, get, name);
    char *n = copy(env, name), *v = copy(env, value);
    logi(env, "getSystemProperty(%s) = %s", n, v != NULL && *v ? v : "null");
    if (v == NULL || *v == '\0') value = NULL;
    free(n); free(v);
    return value;
}

JNIEXPORT void JNICALL Java_com_belvolix_RAATServerService_setClassReference(JNIEnv *env, jclass c, jobject o) {
    keep_reference(env, &service_ref, o);
    logi(env, "RAATServerService.setClassReference");
}

/* FNV-1a, 64 bits, from the given offset basis. */
static uint64_t fnv1a(const char *s, uint64_t h) {
    for (; *s; s++) h = (h ^ (unsigned char)*s) * 0x100000001b3ULL;
    return h;
}

JNIEXPORT jstring JNICALL Java_com_belvolix_RAATServerService_stringToGuid(JNIEnv *env, jclass c, jstring input) {
    char *in = copy(env, input), guid[37];
    const char *s = in ? in : "";
    uint64_t a = fnv1a(s, 0xcbf29ce484222325ULL), b = fnv1a(s, a ^ 0x9e3779b97f4a7c15ULL);
    snprintf(guid, sizeof guid, "%08x-%04x-%04x-%04x-%012llx", (unsigned)(a >> 32), (unsigned)(a >> 16) & 0xffff,
             (unsigned)a & 0xffff, (unsigned)(b >> 48), (unsigned long long)(b & 0xffffffffffffULL));
    logi(env, "stringToGuid(%s) = %s", s, guid);
    free(in);
    return (*env)->NewStringUTF(env, guid);
}

JNIEXPORT void JNICALL Java_com_belvolix_SignalBridge_setClassReference(JNIEnv *env, jclass c, jobject o) {
    keep_reference(env, &signal_bridge_ref, o);
    logi(env, "SignalBridge.setClassReference");
}

/* The natives that take one int only log it. */
#define LOGGED_INT_CALL(cls, name) \
    JNIEXPORT void JNICALL Java_com_belvolix_##cls##_##name(JNIEnv *env, jclass c, jint v) { logi(env, #name "(%d)", v); }

LOGGED_INT_CALL(SignalBridge, broadcastNetworkUpdate)
LOGGED_INT_CALL(SignalBridge, broadcastPowerUpdate)
LOGGED_INT_CALL(SignalBridge, broadcastSleepUpdate)
LOGGED_INT_CALL(RoonVolumeProvider, volumeProviderAdjustVolume)
LOGGED_INT_CALL(RoonVolumeProvider, volumeProviderSetVolume)

JNIEXPORT void JNICALL Java_com_belvolix_SignalBridge_broadcastTimeUpdate(JNIEnv *env, jclass c) {
    logi(env, "broadcastTimeUpdate()");
}

JNIEXPORT void JNICALL Java_com_belvolix_RoonFirebaseMessagingService_returnFCMToken(JNIEnv *env, jclass c, jstring token) {
    char *t = copy(env, token);
    logi(env, "returnFCMToken(%s)", t ? t : "null");
    free(t);
}
