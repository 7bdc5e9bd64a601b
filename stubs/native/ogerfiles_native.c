/*
 * ogerfiles_native.c - a stand-in for the native emulator host library
 * (libogerfiles_native.so), for local runs and tests on a plain Linux JVM.
 *
 * It emulates no real console and runs no core code. A "core" is only checked
 * to exist as a readable file. A "game" is any readable file: its size and a
 * checksum colour the background. The built-in test scene is a square that the
 * d-pad and left stick move. B/Y/A/X pick its colour, L/R step through the
 * palette, SELECT centres it, and each START press bumps a counter kept in
 * SRAM (shown as pips on the top edge). Holding A plays a tone. Frames come
 * out as RGBA8888 and audio as 16-bit stereo. A clock-driven consumer drains
 * the audio queue, so the fill level reads like a real output stream.
 * Also here: a small zip extractor (stored and deflate entries, via zlib).
 *
 * Build: gcc -shared -fPIC -O2 -o libogerfiles_native.so ogerfiles_native.c \
 *          -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -lz
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_obranix_ogerfiles_core_native_1_NativeHost_##name

enum { W = 256, H = 224, SQ = 16, SRAM_SIZE = 8192, RING = 16384, PALETTE = 8 };
#define FPS 60.0
#define RATE 48000.0
#define HOST_MAGIC 0x4f47484fu  /* marks a live instance */
#define STATE_MAGIC 0x5453474fu /* "OGST" little-endian */
#define STATE_VERSION 1u
#define STATE_SIZE (44 + SRAM_SIZE + 4)

/* Joypad bit order, as in the app's JoypadButton.kt. */
enum { B_B, B_Y, B_SELECT, B_START, B_UP, B_DOWN, B_LEFT, B_RIGHT, B_A, B_X, B_L, B_R };
#define BIT(b) (1u << (b))

static const uint8_t palette[PALETTE][3] = {
    {255, 255, 255}, {230, 40, 40}, {40, 200, 70}, {50, 90, 240},
    {245, 215, 40}, {220, 60, 220}, {40, 220, 230}, {250, 140, 20},
};

typedef struct { char *key, *value; } option_t;

typedef struct {
    uint32_t magic;
    int core_loaded, game_loaded;
    char *core_path, *game_path, *system_dir, *save_dir;
    option_t *opts;
    int nopts;
    uint32_t game_sum;
    uint64_t game_size;
    uint32_t mask, prev_mask;
    int lx, ly, rx, ry;
    int32_t x, y; /* square's top-left, 8.8 fixed point */
    uint32_t colour;
    uint64_t frames;
    uint32_t tone_phase;
    double audio_carry;
    uint8_t sram[SRAM_SIZE];
    uint8_t pixels[W * H * 4];
} host_t;

/* ---- process-wide state: last error, published frame, audio queue ---- */

static pthread_mutex_t err_lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[1024];
static int have_error;

static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t frame_buf[W * H * 4];
static uint64_t frame_published, frame_copied; /* publish counters */
static uint64_t frame_sequence;                /* frames run, all instances */

static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static int16_t ring[RING * 2];
static size_t ring_head, ring_count;
static int audio_paused;
static double audio_clock; /* ns of consumer time already accounted for */

static void set_error(const char *fmt, ...) {
    pthread_mutex_lock(&err_lock);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    have_error = 1;
    pthread_mutex_unlock(&err_lock);
}

static void clear_error(void) {
    pthread_mutex_lock(&err_lock);
    have_error = 0;
    pthread_mutex_unlock(&err_lock);
}

static jstring error_string(JNIEnv *env) {
    pthread_mutex_lock(&err_lock);
    jstring s = have_error ? (*env)->NewStringUTF(env, last_error) : NULL;
    pthread_mutex_unlock(&err_lock);
    return s;
}

static double now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1e9 + ts.tv_nsec;
}

/* The pretend output device consumes RATE frames per second unless paused. */
static void audio_drain_locked(void) {
    double now = now_ns();
    if (audio_paused || audio_clock == 0) { audio_clock = now; return; }
    size_t due = (size_t)((now - audio_clock) * RATE / 1e9);
    if (due == 0) return;
    audio_clock += due * 1e9 / RATE;
    if (due > ring_count) due = ring_count;
    ring_head = (ring_head + due) % RING;
    ring_count -= due;
}

static void audio_push(const int16_t *lr, size_t frames) {
    pthread_mutex_lock(&audio_lock);
    audio_drain_locked();
    for (size_t i = 0; i < frames && ring_count < RING; i++, ring_count++) {
        size_t at = (ring_head + ring_count) % RING;
        ring[at * 2] = lr[i * 2];
        ring[at * 2 + 1] = lr[i * 2 + 1];
    }
    pthread_mutex_unlock(&audio_lock);
}

static void audio_flush(void) {
    pthread_mutex_lock(&audio_lock);
    ring_head = ring_count = 0;
    audio_clock = 0;
    pthread_mutex_unlock(&audio_lock);
}

/* ---- helpers ---- */

static host_t *host_of(jlong handle) {
    host_t *h = (host_t *)(intptr_t)handle;
    return h && h->magic == HOST_MAGIC ? h : NULL;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static void put32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = (uint8_t)(v >> (8 * i)); }
static void put64(uint8_t *p, uint64_t v) { for (int i = 0; i < 8; i++) p[i] = (uint8_t)(v >> (8 * i)); }
static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t get16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }
static uint64_t get64(const uint8_t *p) { return get32(p) | (uint64_t)get32(p + 4) << 32; }

static uint32_t fnv1a(uint32_t h, const uint8_t *p, size_t n) {
    while (n--) h = (h ^ *p++) * 16777619u;
    return h;
}

/* Opens a readable regular file, or sets an error naming [what] and returns -1. */
static int open_regular(const char *path, const char *what) {
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    struct stat st;
    if (fd < 0) {
        set_error("Couldn't open the %s %s: %s", what, path ? path : "(null)", strerror(path ? errno : EINVAL));
        return -1;
    }
    if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)) {
        set_error("Couldn't open the %s %s: not a regular file", what, path);
        close(fd);
        return -1;
    }
    return fd;
}

static void reset_game(host_t *h) {
    h->x = ((W - SQ) / 2) << 8;
    h->y = ((H - SQ) / 2) << 8;
    h->colour = 0;
    h->frames = 0;
    h->prev_mask = 0;
    h->tone_phase = 0;
    h->audio_carry = 0;
}

static int32_t clampi(int32_t v, int32_t lo, int32_t hi) { return v < lo ? lo : v > hi ? hi : v; }

static uint32_t start_count(const host_t *h) { return get32(h->sram); }

static void render(host_t *h) {
    uint32_t s = h->game_sum;
    uint8_t dark[3] = {(uint8_t)(s & 0x5f), (uint8_t)(s >> 8 & 0x5f), (uint8_t)(s >> 16 & 0x5f)};
    uint8_t light[3] = {(uint8_t)(dark[0] + 32), (uint8_t)(dark[1] + 32), (uint8_t)(dark[2] + 32)};
    int sx = h->x >> 8, sy = h->y >> 8;
    uint32_t pips = start_count(h);
    if (pips > 30) pips = 30;
    const uint8_t *sq = palette[h->colour % PALETTE];
    for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
            const uint8_t *c = ((x >> 4) ^ (y >> 4)) & 1 ? light : dark;
            static const uint8_t pip[3] = {200, 200, 200};
            if (y >= 4 && y < 10 && x >= 4 && (uint32_t)(x - 4) / 8 < pips && (x - 4) % 8 < 6) c = pip;
            if (x >= sx && x < sx + SQ && y >= sy && y < sy + SQ) c = sq;
            uint8_t *p = h->pixels + (y * W + x) * 4;
            p[0] = c[0]; p[1] = c[1]; p[2] = c[2]; p[3] = 255;
        }
    }
}

static void step(host_t *h) {
    uint32_t m = h->mask, rising = m & ~h->prev_mask;
    int32_t dx = 0, dy = 0;
    if (m & BIT(B_RIGHT)) dx += 2 << 8;
    if (m & BIT(B_LEFT)) dx -= 2 << 8;
    if (m & BIT(B_DOWN)) dy += 2 << 8;
    if (m & BIT(B_UP)) dy -= 2 << 8;
    /* Left stick: full throw is 3 px per frame; a small dead zone. */
    if (abs(h->lx) > 2048) dx += (int32_t)((int64_t)h->lx * (3 << 8) / 32767);
    if (abs(h->ly) > 2048) dy += (int32_t)((int64_t)h->ly * (3 << 8) / 32767);
    h->x = clampi(h->x + dx, 0, (W - SQ) << 8);
    h->y = clampi(h->y + dy, 0, (H - SQ) << 8);
    if (rising & BIT(B_B)) h->colour = 1;
    if (rising & BIT(B_Y)) h->colour = 2;
    if (rising & BIT(B_A)) h->colour = 3;
    if (rising & BIT(B_X)) h->colour = 4;
    if (rising & BIT(B_L)) h->colour = (h->colour + PALETTE - 1) % PALETTE;
    if (rising & BIT(B_R)) h->colour = (h->colour + 1) % PALETTE;
    if (rising & BIT(B_SELECT)) { h->x = ((W - SQ) / 2) << 8; h->y = ((H - SQ) / 2) << 8; }
    if (rising & BIT(B_START)) put32(h->sram, start_count(h) + 1);
    h->prev_mask = m;
    h->frames++;
}

static void make_audio(host_t *h) {
    int16_t buf[2 * 1024];
    h->audio_carry += RATE / FPS;
    size_t n = (size_t)h->audio_carry;
    if (n > 1024) n = 1024;
    h->audio_carry -= n;
    /* Triangle tone while A is held; pitch rises as the square goes up. */
    uint32_t hz = 220 + (uint32_t)((H - SQ) - (h->y >> 8)) * 2;
    uint32_t inc = (uint32_t)((double)hz * 4294967296.0 / RATE);
    int on = (h->mask & BIT(B_A)) != 0;
    for (size_t i = 0; i < n; i++) {
        int16_t v = 0;
        if (on) {
            int32_t t = (int32_t)(h->tone_phase >> 16);
            int32_t tri = t < 32768 ? t * 2 - 32768 : (65535 - t) * 2 - 32768;
            v = (int16_t)(tri / 5);
            h->tone_phase += inc;
        }
        buf[i * 2] = buf[i * 2 + 1] = v;
    }
    audio_push(buf, n);
}

/* ---- JNI: lifecycle, loading, running ---- */

FN(jlong, nativeCreate)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    host_t *h = calloc(1, sizeof *h);
    if (!h) { set_error("Out of memory"); return 0; }
    h->magic = HOST_MAGIC;
    reset_game(h);
    return (jlong)(intptr_t)h;
}

FN(void, nativeDestroy)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    host_t *h = host_of(handle);
    if (!h) return;
    for (int i = 0; i < h->nopts; i++) { free(h->opts[i].key); free(h->opts[i].value); }
    free(h->opts);
    free(h->core_path); free(h->game_path); free(h->system_dir); free(h->save_dir);
    h->magic = 0;
    free(h);
    audio_flush();
}

FN(jstring, nativeLoadCore)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h) { set_error("No emulator instance"); return error_string(env); }
    char *p = dup_jstring(env, path);
    int fd = open_regular(p, "emulator core");
    if (fd < 0) { free(p); return error_string(env); }
    close(fd);
    free(h->core_path);
    h->core_path = p;
    h->core_loaded = 1;
    clear_error();
    return NULL;
}

FN(jstring, nativeLoadGame)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h) { set_error("No emulator instance"); return error_string(env); }
    if (!h->core_loaded) { set_error("No emulator core is loaded"); return error_string(env); }
    char *p = dup_jstring(env, path);
    int fd = open_regular(p, "game");
    if (fd < 0) { free(p); return error_string(env); }
    uint8_t chunk[65536];
    uint32_t sum = 2166136261u;
    uint64_t size = 0;
    ssize_t n;
    while ((n = read(fd, chunk, sizeof chunk)) > 0) { sum = fnv1a(sum, chunk, (size_t)n); size += (uint64_t)n; }
    int err = errno;
    close(fd);
    if (n < 0) { set_error("Couldn't read the game %s: %s", p, strerror(err)); free(p); return error_string(env); }
    free(h->game_path);
    h->game_path = p;
    h->game_sum = fnv1a(sum, (const uint8_t *)&size, sizeof size);
    h->game_size = size;
    h->game_loaded = 1;
    memset(h->sram, 0, sizeof h->sram);
    reset_game(h);
    clear_error();
    return NULL;
}

FN(jdoubleArray, nativeAvInfo)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)thiz; (void)handle;
    const jdouble v[7] = {W, H, W, H, 4.0 / 3.0, FPS, RATE};
    jdoubleArray a = (*env)->NewDoubleArray(env, 7);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, 7, v);
    return a;
}

FN(void, nativeSetInput)(JNIEnv *env, jobject thiz, jlong handle, jint mask, jint lx, jint ly, jint rx, jint ry) {
    (void)env; (void)thiz;
    host_t *h = host_of(handle);
    if (!h) return;
    h->mask = (uint32_t)mask & 0xffffu;
    h->lx = lx; h->ly = ly; h->rx = rx; h->ry = ry;
}

FN(void, nativeRun)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !h->game_loaded) return;
    step(h);
    render(h);
    pthread_mutex_lock(&frame_lock);
    memcpy(frame_buf, h->pixels, sizeof frame_buf);
    frame_published++;
    frame_sequence++;
    pthread_mutex_unlock(&frame_lock);
    make_audio(h);
}

FN(void, nativeReset)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    host_t *h = host_of(handle);
    if (h) reset_game(h); /* battery SRAM survives a reset */
}

FN(jlong, nativeFrameSequence)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&frame_lock);
    jlong s = (jlong)frame_sequence;
    pthread_mutex_unlock(&frame_lock);
    return s;
}

/* Packed (height << 16 | width) when a new frame was copied; 0 when nothing was copied. */
FN(jint, nativeCopyFrame)(JNIEnv *env, jobject thiz, jobject buffer) {
    (void)thiz;
    if (!buffer) return 0;
    void *dst = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (!dst || cap < 0) { set_error("The frame buffer is not a direct ByteBuffer"); return 0; }
    if (cap < (jlong)sizeof frame_buf) {
        set_error("The frame buffer holds %lld bytes; a frame needs %zu", (long long)cap, sizeof frame_buf);
        return 0;
    }
    pthread_mutex_lock(&frame_lock);
    int fresh = frame_published != frame_copied;
    if (fresh) { memcpy(dst, frame_buf, sizeof frame_buf); frame_copied = frame_published; }
    pthread_mutex_unlock(&frame_lock);
    return fresh ? (jint)(H << 16 | W) : 0;
}

/* ---- JNI: audio ---- */

FN(jdouble, nativeAudioFillSeconds)(JNIEnv *env, jobject thiz, jdouble sampleRate) {
    (void)env; (void)thiz;
    if (!(sampleRate > 0)) return 0;
    pthread_mutex_lock(&audio_lock);
    audio_drain_locked();
    double s = ring_count / sampleRate;
    pthread_mutex_unlock(&audio_lock);
    return s;
}

FN(void, nativeAudioPause)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&audio_lock);
    audio_drain_locked();
    audio_paused = 1;
    pthread_mutex_unlock(&audio_lock);
}

FN(void, nativeAudioResume)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&audio_lock);
    audio_paused = 0;
    audio_clock = now_ns();
    pthread_mutex_unlock(&audio_lock);
}

/* ---- JNI: saves ---- */

FN(jint, nativeSramSize)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)env; (void)thiz;
    host_t *h = host_of(handle);
    return h && h->game_loaded ? SRAM_SIZE : 0;
}

FN(jbyteArray, nativeSramRead)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !h->game_loaded) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, SRAM_SIZE);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, SRAM_SIZE, (const jbyte *)h->sram);
    return a;
}

/* Copies up to SRAM_SIZE bytes; a shorter save leaves the rest zeroed. */
FN(jboolean, nativeSramWrite)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray bytes) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !h->game_loaded || !bytes) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, bytes);
    if (n > SRAM_SIZE) n = SRAM_SIZE;
    memset(h->sram, 0, sizeof h->sram);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)h->sram);
    return JNI_TRUE;
}

/*
 * State blob, little-endian: "OGST", version, game checksum, x, y, colour,
 * previous mask, frames (u64), tone phase, SRAM size, SRAM, FNV-1a of the rest.
 */
FN(jbyteArray, nativeStateRead)(JNIEnv *env, jobject thiz, jlong handle) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !h->game_loaded) return NULL;
    uint8_t b[STATE_SIZE];
    put32(b, STATE_MAGIC); put32(b + 4, STATE_VERSION); put32(b + 8, h->game_sum);
    put32(b + 12, (uint32_t)h->x); put32(b + 16, (uint32_t)h->y); put32(b + 20, h->colour);
    put32(b + 24, h->prev_mask); put64(b + 28, h->frames); put32(b + 36, h->tone_phase);
    put32(b + 40, SRAM_SIZE);
    memcpy(b + 44, h->sram, SRAM_SIZE);
    put32(b + STATE_SIZE - 4, fnv1a(2166136261u, b, STATE_SIZE - 4));
    jbyteArray a = (*env)->NewByteArray(env, STATE_SIZE);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, STATE_SIZE, (const jbyte *)b);
    return a;
}

FN(jboolean, nativeStateWrite)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray bytes) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !h->game_loaded || !bytes) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, bytes) != STATE_SIZE) { set_error("Malformed state: wrong size"); return JNI_FALSE; }
    uint8_t b[STATE_SIZE];
    (*env)->GetByteArrayRegion(env, bytes, 0, STATE_SIZE, (jbyte *)b);
    int32_t x = (int32_t)get32(b + 12), y = (int32_t)get32(b + 16);
    const char *why = NULL;
    if (get32(b) != STATE_MAGIC || get32(b + 4) != STATE_VERSION || get32(b + 40) != SRAM_SIZE) why = "bad header";
    else if (get32(b + STATE_SIZE - 4) != fnv1a(2166136261u, b, STATE_SIZE - 4)) why = "checksum mismatch";
    else if (get32(b + 8) != h->game_sum) why = "saved from another game";
    else if (x < 0 || x > (W - SQ) << 8 || y < 0 || y > (H - SQ) << 8 || get32(b + 20) >= PALETTE) why = "values out of range";
    if (why) { set_error("Malformed state: %s", why); return JNI_FALSE; }
    h->x = x; h->y = y; h->colour = get32(b + 20);
    h->prev_mask = get32(b + 24); h->frames = get64(b + 28); h->tone_phase = get32(b + 36);
    memcpy(h->sram, b + 44, SRAM_SIZE);
    return JNI_TRUE;
}

/* ---- JNI: configuration ---- */

FN(void, nativeSetOption)(JNIEnv *env, jobject thiz, jlong handle, jstring key, jstring value) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h || !key || !value) return;
    char *k = dup_jstring(env, key), *v = dup_jstring(env, value);
    if (!k || !v) { free(k); free(v); return; }
    for (int i = 0; i < h->nopts; i++) {
        if (strcmp(h->opts[i].key, k) == 0) { free(k); free(h->opts[i].value); h->opts[i].value = v; return; }
    }
    option_t *grown = realloc(h->opts, (size_t)(h->nopts + 1) * sizeof *grown);
    if (!grown) { free(k); free(v); return; }
    h->opts = grown;
    h->opts[h->nopts++] = (option_t){k, v};
}

FN(void, nativeSetDirectories)(JNIEnv *env, jobject thiz, jlong handle, jstring systemDir, jstring saveDir) {
    (void)thiz;
    host_t *h = host_of(handle);
    if (!h) return;
    free(h->system_dir); free(h->save_dir);
    h->system_dir = dup_jstring(env, systemDir);
    h->save_dir = dup_jstring(env, saveDir);
}

FN(jstring, nativeLastError)(JNIEnv *env, jobject thiz) {
    (void)thiz;
    return error_string(env);
}

/* ---- JNI: zip ---- */

enum { ZIP_IO = -1, ZIP_FORMAT = -2, ZIP_UNSAFE = -3, ZIP_TOO_BIG = -4, ZIP_WRITE = -5, ZIP_UNSUPPORTED = -6 };

FN(jboolean, nativeIsZip)(JNIEnv *env, jobject thiz, jstring path) {
    (void)thiz;
    char *p = dup_jstring(env, path);
    int fd = p ? open(p, O_RDONLY | O_CLOEXEC) : -1;
    free(p);
    if (fd < 0) return JNI_FALSE;
    uint8_t sig[4];
    int ok = pread(fd, sig, 4, 0) == 4 && memcmp(sig, "PK\3\4", 4) == 0;
    close(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Relative, no "..", no drive letter, no NUL; backslashes count as separators. */
static int safe_name(char *name, size_t len) {
    if (len == 0 || memchr(name, 0, len)) return 0;
    for (size_t i = 0; i < len; i++) if (name[i] == '\\') name[i] = '/';
    if (name[0] == '/' || (len >= 2 && name[1] == ':')) return 0;
    for (const char *c = name; c < name + len;) {
        const char *e = memchr(c, '/', (size_t)(name + len - c));
        size_t n = e ? (size_t)(e - c) : (size_t)(name + len - c);
        if (n == 2 && c[0] == '.' && c[1] == '.') return 0;
        c += n + 1;
    }
    return 1;
}

/* mkdir -p for the part of [path] before its last '/' (or all of it with whole=1). */
static int make_dirs(char *path, int whole) {
    char *end = whole ? path + strlen(path) : strrchr(path, '/');
    if (!end) return 0;
    for (char *c = path + 1; c <= end; c++) {
        if (*c != '/' && c != end) continue;
        char keep = *c;
        *c = 0;
        int bad = mkdir(path, 0755) != 0 && errno != EEXIST;
        struct stat st;
        if (!bad) bad = stat(path, &st) != 0 || !S_ISDIR(st.st_mode);
        *c = keep;
        if (bad) return -1;
    }
    return 0;
}

/* Writes one entry's data from [at] to [out]; returns 0 or a ZIP_ code. */
static int unpack(int zfd, off_t at, uint32_t csize, int method, int out, int64_t budget, uint32_t *crc, uint64_t *written) {
    enum { CHUNK = 65536 };
    uint8_t *in = malloc(2 * CHUNK), *buf = in + CHUNK;
    z_stream z;
    memset(&z, 0, sizeof z);
    if (!in) return ZIP_WRITE;
    if (method == 8 && inflateInit2(&z, -MAX_WBITS) != Z_OK) { free(in); return ZIP_IO; }
    int rc = 0, done = 0;
    uint32_t left = csize;
    while (!rc && !done) {
        size_t want = left < CHUNK ? left : CHUNK;
        ssize_t got = want ? pread(zfd, in, want, at) : 0;
        if (got < 0 || (size_t)got != want) { rc = ZIP_FORMAT; break; }
        at += got; left -= (uint32_t)got;
        if (method == 0) {
            if (*written + (uint64_t)got > (uint64_t)budget) { rc = ZIP_TOO_BIG; break; }
            if (got && write(out, in, (size_t)got) != got) { rc = ZIP_WRITE; break; }
            *crc = (uint32_t)crc32(*crc, in, (uInt)got);
            *written += (uint64_t)got;
            done = left == 0;
            continue;
        }
        z.next_in = in; z.avail_in = (uInt)got;
        do {
            z.next_out = buf; z.avail_out = CHUNK;
            int zr = inflate(&z, Z_NO_FLUSH);
            if (zr != Z_OK && zr != Z_STREAM_END && zr != Z_BUF_ERROR) { rc = ZIP_FORMAT; break; }
            size_t n = CHUNK - z.avail_out;
            if (*written + n > (uint64_t)budget) { rc = ZIP_TOO_BIG; break; }
            if (n && write(out, buf, n) != (ssize_t)n) { rc = ZIP_WRITE; break; }
            *crc = (uint32_t)crc32(*crc, buf, (uInt)n);
            *written += n;
            if (zr == Z_STREAM_END) { done = 1; break; }
            if (zr == Z_BUF_ERROR && left == 0 && z.avail_in == 0) { rc = ZIP_FORMAT; break; } /* truncated */
        } while (z.avail_out == 0 || z.avail_in > 0);
    }
    if (method == 8) inflateEnd(&z);
    free(in);
    return rc;
}

static int extract(const char *zip, const char *dest, int64_t max_bytes) {
    int fd = open(zip, O_RDONLY | O_CLOEXEC);
    if (fd < 0) { set_error("Couldn't open %s: %s", zip, strerror(errno)); return ZIP_IO; }
    struct stat st;
    uint8_t *cd = NULL, tail[22 + 65535];
    char **made = NULL, path[4096];
    int rc = 0, count = 0, nmade = 0;
    if (fstat(fd, &st) != 0 || st.st_size < 22) { rc = ZIP_FORMAT; goto out; }
    size_t tn = st.st_size < (off_t)sizeof tail ? (size_t)st.st_size : sizeof tail;
    off_t tail_at = st.st_size - (off_t)tn;
    if (pread(fd, tail, tn, tail_at) != (ssize_t)tn) { rc = ZIP_IO; goto out; }
    ssize_t e = (ssize_t)tn - 22;
    while (e >= 0 && !(get32(tail + e) == 0x06054b50u && (size_t)e + 22 + get16(tail + e + 20) <= tn)) e--;
    if (e < 0) { rc = ZIP_FORMAT; goto out; }
    uint16_t entries = get16(tail + e + 10);
    uint32_t cd_size = get32(tail + e + 12), cd_off = get32(tail + e + 16);
    if (get16(tail + e + 4) || get16(tail + e + 6) || entries != get16(tail + e + 8) || entries == 0xffff ||
        cd_off == 0xffffffffu || (off_t)cd_off + cd_size > tail_at + e) { rc = ZIP_FORMAT; goto out; }
    cd = malloc(cd_size ? cd_size : 1);
    if (!cd || pread(fd, cd, cd_size, cd_off) != (ssize_t)cd_size) { rc = cd ? ZIP_IO : ZIP_WRITE; goto out; }
    /* Pass 1: validate every entry before writing anything. */
    uint64_t declared = 0;
    for (uint32_t i = 0, p = 0; i < entries; i++) {
        if (p + 46 > cd_size || get32(cd + p) != 0x02014b50u) { rc = ZIP_FORMAT; goto out; }
        uint16_t nlen = get16(cd + p + 28), method = get16(cd + p + 10);
        uint32_t csize = get32(cd + p + 20), usize = get32(cd + p + 24);
        uint32_t next = p + 46 + nlen + get16(cd + p + 30) + get16(cd + p + 32);
        if (next > cd_size || csize == 0xffffffffu || usize == 0xffffffffu) { rc = ZIP_FORMAT; goto out; }
        if (!safe_name((char *)cd + p + 46, nlen)) {
            set_error("Unsafe path in zip: %.*s", (int)nlen, (char *)cd + p + 46);
            rc = ZIP_UNSAFE; goto fail;
        }
        if ((get16(cd + p + 8) & 1) || (method != 0 && method != 8)) { rc = ZIP_UNSUPPORTED; goto out; }
        if (method == 0 && csize != usize) { rc = ZIP_FORMAT; goto out; }
        declared += usize;
        p = next;
    }
    if (declared > (uint64_t)max_bytes) { rc = ZIP_TOO_BIG; goto out; }
    snprintf(path, sizeof path, "%s/", dest);
    if (make_dirs(path, 0) != 0) { rc = ZIP_WRITE; goto out; }
    made = calloc(entries ? entries : 1, sizeof *made);
    if (!made) { rc = ZIP_WRITE; goto out; }
    /* Pass 2: extract. */
    uint64_t written = 0;
    for (uint32_t i = 0, p = 0; i < entries && !rc; p += 46 + get16(cd + p + 28) + get16(cd + p + 30) + get16(cd + p + 32), i++) {
        uint16_t nlen = get16(cd + p + 28), method = get16(cd + p + 10);
        uint32_t csize = get32(cd + p + 20), crc = get32(cd + p + 16), lho = get32(cd + p + 42);
        const char *name = (char *)cd + p + 46;
        if ((size_t)snprintf(path, sizeof path, "%s/%.*s", dest, (int)nlen, name) >= sizeof path) { rc = ZIP_WRITE; break; }
        if (name[nlen - 1] == '/') { if (make_dirs(path, 1) != 0) rc = ZIP_WRITE; continue; }
        uint8_t lh[30];
        if (pread(fd, lh, 30, lho) != 30 || get32(lh) != 0x04034b50u) { rc = ZIP_FORMAT; break; }
        off_t data = (off_t)lho + 30 + get16(lh + 26) + get16(lh + 28);
        if (data + csize > (off_t)cd_off) { rc = ZIP_FORMAT; break; }
        if (make_dirs(path, 0) != 0) { rc = ZIP_WRITE; break; }
        int out = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC, 0644);
        if (out < 0) { rc = ZIP_WRITE; break; }
        made[nmade++] = strdup(path);
        uint32_t got_crc = 0;
        uint64_t n = 0;
        rc = unpack(fd, data, csize, method, out, max_bytes - (int64_t)written, &got_crc, &n);
        if (close(out) != 0 && !rc) rc = ZIP_WRITE;
        if (!rc && (n != get32(cd + p + 24) || got_crc != crc)) rc = ZIP_FORMAT;
        written += n;
        if (!rc) count++;
    }
out:
    if (rc) {
        static const char *const what[] = {"", "couldn't read it", "not a valid zip", "unsafe path",
                                           "larger than the allowed size", "couldn't write the files",
                                           "unsupported compression or encryption"};
        set_error("Couldn't extract %s: %s", zip, what[-rc]);
    }
fail:
    if (rc) for (int i = 0; i < nmade; i++) if (made[i]) unlink(made[i]);
    for (int i = 0; i < nmade; i++) free(made[i]);
    free(made);
    free(cd);
    close(fd);
    return rc ? rc : count;
}

/* Number of files extracted (>= 0), or a negative ZIP_ code; a failed run removes what it wrote. */
FN(jint, nativeExtractZip)(JNIEnv *env, jobject thiz, jstring zipPath, jstring destDir, jlong maxBytes) {
    (void)thiz;
    char *zip = dup_jstring(env, zipPath), *dest = dup_jstring(env, destDir);
    int rc;
    if (!zip || !dest || !*dest || maxBytes < 0) { set_error("Bad zip extraction arguments"); rc = ZIP_IO; }
    else rc = extract(zip, dest, maxBytes);
    free(zip); free(dest);
    return rc;
}
