/*
 * Stand-in for the missing native NGL library (libngl.so, loaded by io.vec.ngl.NGL.loadLibrary),
 * written from the app's calls to the native methods of io.vec.ngl (NGLImage, NGLProgram,
 * NGLContext, NGLScreen) and io.vec.ngl.media (MediaImpl, RemixRecord, MPEGTSDemuxer).
 *
 * GL and EGL calls succeed and draw nothing: images, programs and surfaces are kept as state
 * only, and a downloaded image is a black frame in the layout asked for. The screen daemon needs
 * root and never runs here. MediaImpl writes the frames it is given, as MPEG-TS, to its output:
 * a file, an HLS playlist with its segments (profile type 1), or an http:// URL that receives
 * them in one chunked POST. RemixRecord captures silence at the real-time rate. MPEGTSDemuxer
 * reads back the samples of such TS segments.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ---- handles: a Java object's int mNativeContext is an index into this table (0: none) ---- */

enum { IMAGE = 1, PROGRAM, CONTEXT, MUXER, REMIX, DEMUXER };
#define MAX_HANDLES 4096
static void *handles[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID context_field(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "I");
    (*env)->DeleteLocalRef(env, c);
    return f;
}

/* The object behind obj's handle if it is of that kind, else NULL. */
static void *get(JNIEnv *env, jobject obj, int kind)
{
    void *p = NULL;
    if (obj == NULL) return NULL;
    int h = (*env)->GetIntField(env, obj, context_field(env, obj));
    pthread_mutex_lock(&lock);
    if (h > 0 && h < MAX_HANDLES && handles[h] && *(int *) handles[h] == kind) p = handles[h];
    pthread_mutex_unlock(&lock);
    return p;
}

static jboolean put(JNIEnv *env, jobject obj, void *p)
{
    int h;
    pthread_mutex_lock(&lock);
    for (h = 1; h < MAX_HANDLES && handles[h]; h++) ;
    if (h < MAX_HANDLES) handles[h] = p;
    pthread_mutex_unlock(&lock);
    if (h == MAX_HANDLES) { free(p); return JNI_FALSE; }
    (*env)->SetIntField(env, obj, context_field(env, obj), h);
    return JNI_TRUE;
}

/* Detaches and returns the object (mNativeContext becomes 0); the caller frees it. */
static void *take(JNIEnv *env, jobject obj, int kind)
{
    void *p = get(env, obj, kind);
    if (p) {
        int h = (*env)->GetIntField(env, obj, context_field(env, obj));
        pthread_mutex_lock(&lock);
        handles[h] = NULL;
        pthread_mutex_unlock(&lock);
        (*env)->SetIntField(env, obj, context_field(env, obj), 0);
    }
    return p;
}

static long long now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* The bytes between a ByteBuffer's position and limit, direct or not; *copy is set when they
 * had to be copied (free it). */
static unsigned char *buffer_bytes(JNIEnv *env, jobject buf, int *len, unsigned char **copy)
{
    jclass c = (*env)->FindClass(env, "java/nio/Buffer");
    int pos = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, c, "position", "()I"));
    int lim = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, c, "limit", "()I"));
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
    *copy = NULL;
    *len = lim - pos;
    if (p) return p + pos;
    jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject dup = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bc, "duplicate", "()Ljava/nio/ByteBuffer;"));
    jbyteArray a = (*env)->NewByteArray(env, *len);
    (*env)->CallObjectMethod(env, dup, (*env)->GetMethodID(env, bc, "get", "([B)Ljava/nio/ByteBuffer;"), a);
    *copy = malloc(*len ? *len : 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) *copy);
    return *copy;
}

/* ---- NGLImage: a texture's size and format; no pixels are kept ---- */

typedef struct {
    int kind, id, type, width, height, format, usage, texture;
    unsigned char *shm; /* shared memory the screen daemon would capture into */
} image_t;

static int next_texture = 1;

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeAllocate(JNIEnv *env, jobject obj, jint id, jint type, jint width, jint height, jint format, jint usage)
{
    if (width <= 0 || height <= 0) return JNI_FALSE;
    image_t *i = calloc(1, sizeof *i);
    *i = (image_t) {IMAGE, id, type, width, height, format, usage, 0, NULL};
    pthread_mutex_lock(&lock);
    i->texture = next_texture++;
    pthread_mutex_unlock(&lock);
    return put(env, obj, i);
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeRelease(JNIEnv *env, jobject obj)
{
    image_t *i = take(env, obj, IMAGE);
    if (!i) return JNI_FALSE;
    free(i->shm);
    free(i);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeTextureBindSampler(JNIEnv *env, jobject obj, jstring name)
{
    return get(env, obj, IMAGE) && name ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLImage_nativeTextureId(JNIEnv *env, jobject obj)
{
    image_t *i = get(env, obj, IMAGE);
    return i ? i->texture : 0;
}

/* Called as download(buffer, imageFormat, colorFormat): writes a black frame of the image's size
 * in the codec colour format (YUV 4:2:0 planar when it is none of the others). */
JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeTextureDownload(JNIEnv *env, jobject obj, jobject buffer, jint imageFormat, jint colorFormat)
{
    image_t *i = get(env, obj, IMAGE);
    unsigned char *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!i || !p) return JNI_FALSE;
    long pixels = (long) i->width * i->height, size, n;
    switch (colorFormat) {
        case 11: case 12: /* 24-bit RGB / BGR */
            size = pixels * 3;
            if ((*env)->GetDirectBufferCapacity(env, buffer) < size) return JNI_FALSE;
            memset(p, 0, size);
            break;
        case 15: case 16: /* 32-bit BGRA / ARGB: opaque black */
            size = pixels * 4;
            if ((*env)->GetDirectBufferCapacity(env, buffer) < size) return JNI_FALSE;
            for (n = 0; n < size; n += 4) {
                p[n] = p[n + 1] = p[n + 2] = p[n + 3] = 0;
                p[colorFormat == 15 ? n + 3 : n] = 255;
            }
            break;
        case 25: case 26: case 27: case 28: /* packed 4:2:2, luma first (25, 26) or chroma first */
            size = pixels * 2;
            if ((*env)->GetDirectBufferCapacity(env, buffer) < size) return JNI_FALSE;
            for (n = 0; n < size; n++) p[n] = (n % 2 == 0) == (colorFormat <= 26) ? 16 : 128;
            break;
        case 29: /* YUV 4:4:4 interleaved */
            size = pixels * 3;
            if ((*env)->GetDirectBufferCapacity(env, buffer) < size) return JNI_FALSE;
            for (n = 0; n < size; n++) p[n] = n % 3 == 0 ? 16 : 128;
            break;
        default: /* planar and semi-planar YUV: the luma plane, then the chroma */
            size = (colorFormat == 22 || colorFormat == 23 || colorFormat == 24 || colorFormat == 40) ? pixels * 2 : pixels * 3 / 2;
            if ((*env)->GetDirectBufferCapacity(env, buffer) < size) return JNI_FALSE;
            memset(p, 16, pixels);
            memset(p + pixels, 128, size - pixels);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeTextureUpload__Ljava_nio_ByteBuffer_2(JNIEnv *env, jobject obj, jobject buffer)
{
    return get(env, obj, IMAGE) && buffer && (*env)->GetDirectBufferAddress(env, buffer) ? JNI_TRUE : JNI_FALSE;
}

/* Uploads the image's shared memory. */
JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLImage_nativeTextureUpload__(JNIEnv *env, jobject obj)
{
    image_t *i = get(env, obj, IMAGE);
    return i && i->shm ? JNI_TRUE : JNI_FALSE;
}

/* The id of the shared memory is the image's handle. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLImage_nativeAllocateSharedMemory(JNIEnv *env, jobject obj, jstring key)
{
    image_t *i = get(env, obj, IMAGE);
    if (!i) return -1;
    if (!i->shm) i->shm = calloc((size_t) i->width * i->height, 4);
    return (*env)->GetIntField(env, obj, context_field(env, obj));
}

/* ---- NGLProgram ---- */

typedef struct {
    int kind, viewport[4], clear[4];
    long renders;
} program_t;

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeAllocate(JNIEnv *env, jobject obj, jstring vertexShader, jstring fragmentShader)
{
    program_t *p = calloc(1, sizeof *p);
    p->kind = PROGRAM;
    return put(env, obj, p);
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeRelease(JNIEnv *env, jobject obj)
{
    program_t *p = take(env, obj, PROGRAM);
    free(p);
    return p ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeSetClearColor(JNIEnv *env, jobject obj, jint r, jint g, jint b, jint a)
{
    program_t *p = get(env, obj, PROGRAM);
    if (!p) return JNI_FALSE;
    p->clear[0] = r; p->clear[1] = g; p->clear[2] = b; p->clear[3] = a;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeSetViewport(JNIEnv *env, jobject obj, jint x, jint y, jint width, jint height)
{
    program_t *p = get(env, obj, PROGRAM);
    if (!p) return JNI_FALSE;
    p->viewport[0] = x; p->viewport[1] = y; p->viewport[2] = width; p->viewport[3] = height;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeSetUniform(JNIEnv *env, jobject obj, jstring name, jobject value)
{
    return get(env, obj, PROGRAM) && name && value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeSetAttribute(JNIEnv *env, jobject obj, jstring name, jobject value, jint count)
{
    return get(env, obj, PROGRAM) && name && value && count >= 1 && count <= 4 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeActiveImage(JNIEnv *env, jobject obj, jobject image)
{
    return get(env, obj, PROGRAM) && get(env, image, IMAGE) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeDeactiveImage(JNIEnv *env, jobject obj, jobject image)
{
    return get(env, obj, PROGRAM) && get(env, image, IMAGE) ? JNI_TRUE : JNI_FALSE;
}

/* Into an image, or (null) onto the current surface. */
JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLProgram_nativeRender(JNIEnv *env, jobject obj, jobject target)
{
    program_t *p = get(env, obj, PROGRAM);
    if (!p || (target && !get(env, target, IMAGE))) return JNI_FALSE;
    p->renders++;
    return JNI_TRUE;
}

/* ---- NGLContext: surfaces by id (1..63) ---- */

#define MAX_SURFACES 64
typedef struct {
    int kind, surfaces[MAX_SURFACES]; /* 0 free, 1 window, 2 recordable */
    int current;
    long long presentation[MAX_SURFACES], frames[MAX_SURFACES];
} egl_t;

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeAllocate(JNIEnv *env, jobject obj)
{
    egl_t *c = calloc(1, sizeof *c);
    c->kind = CONTEXT;
    return put(env, obj, c);
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeRelease(JNIEnv *env, jobject obj)
{
    egl_t *c = take(env, obj, CONTEXT);
    free(c);
    return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLContext_nativeCreateSurface(JNIEnv *env, jobject obj, jobject surface, jboolean recordable)
{
    egl_t *c = get(env, obj, CONTEXT);
    int id = 0;
    if (!c || !surface) return 0;
    pthread_mutex_lock(&lock);
    for (id = 1; id < MAX_SURFACES && c->surfaces[id]; id++) ;
    if (id < MAX_SURFACES) {
        c->surfaces[id] = recordable ? 2 : 1;
        c->frames[id] = 0;
    } else {
        id = 0;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeReleaseSurface(JNIEnv *env, jobject obj, jint id)
{
    egl_t *c = get(env, obj, CONTEXT);
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (c && id > 0 && id < MAX_SURFACES && c->surfaces[id]) {
        c->surfaces[id] = 0;
        if (c->current == id) c->current = 0;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeMakeCurrent(JNIEnv *env, jobject obj, jint id)
{
    egl_t *c = get(env, obj, CONTEXT);
    if (!c || id <= 0 || id >= MAX_SURFACES || !c->surfaces[id]) return JNI_FALSE;
    c->current = id;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeSetPresentationTime(JNIEnv *env, jobject obj, jlong nanos)
{
    egl_t *c = get(env, obj, CONTEXT);
    if (!c || !c->current) return JNI_FALSE;
    c->presentation[c->current] = nanos;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLContext_nativeSwapBuffers(JNIEnv *env, jobject obj)
{
    egl_t *c = get(env, obj, CONTEXT);
    if (!c || !c->current) return JNI_FALSE;
    c->frames[c->current]++;
    return JNI_TRUE;
}

/* ---- NGLScreen: no daemon answers here, so there is no screen to report or capture ---- */

static struct {
    int width, height, format, shm;
} screen;

JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLScreen_nativeGetScreenWidth(JNIEnv *env, jclass c) { return screen.width; }

JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLScreen_nativeGetScreenHeight(JNIEnv *env, jclass c) { return screen.height; }

JNIEXPORT jint JNICALL Java_io_vec_ngl_NGLScreen_nativeGetScreenPixelFormat(JNIEnv *env, jclass c) { return screen.format; }

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLScreen_nativeSetSharedMemory(JNIEnv *env, jclass c, jint id)
{
    jboolean ok;
    pthread_mutex_lock(&lock);
    ok = id > 0 && id < MAX_HANDLES && handles[id] && *(int *) handles[id] == IMAGE && ((image_t *) handles[id])->shm;
    if (ok) screen.shm = id;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLScreen_nativeResetSharedMemory(JNIEnv *env, jclass c)
{
    screen.shm = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_NGLScreen_nativeCaptureScreen(JNIEnv *env, jclass c)
{
    return JNI_FALSE; /* the daemon would fill screen.shm */
}

/* ---- RemixRecord: silence, delivered at the rate a capture device would deliver it ---- */

typedef struct {
    int kind, source, rate, channels, recording;
    long long start, delivered;
} remix_t;

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_RemixRecord_nativeAllocate(JNIEnv *env, jobject obj, jint audioSource, jint sampleRate, jint channels)
{
    if (sampleRate <= 0 || channels <= 0) return JNI_FALSE;
    remix_t *r = calloc(1, sizeof *r);
    *r = (remix_t) {REMIX, audioSource, sampleRate, channels, 0, 0, 0};
    return put(env, obj, r);
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_RemixRecord_nativeStart(JNIEnv *env, jobject obj)
{
    remix_t *r = get(env, obj, REMIX);
    if (!r) return JNI_FALSE;
    r->recording = 1;
    r->start = now_us();
    r->delivered = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_RemixRecord_nativeStop(JNIEnv *env, jobject obj)
{
    remix_t *r = get(env, obj, REMIX);
    if (!r) return JNI_FALSE;
    r->recording = 0;
    return JNI_TRUE;
}

/* Blocks until size bytes of 16-bit PCM are due; -3 (AudioRecord's invalid operation) when not
 * recording. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_RemixRecord_nativeRead(JNIEnv *env, jobject obj, jobject buffer, jint size)
{
    remix_t *r = get(env, obj, REMIX);
    unsigned char *p = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!r || !r->recording || !p) return -3;
    long cap = (*env)->GetDirectBufferCapacity(env, buffer);
    int frame = 2 * r->channels;
    size = (size < cap ? size : cap) / frame * frame;
    long long due = (r->delivered + size) * 1000000LL / ((long long) r->rate * frame);
    long long wait = r->start + due - now_us();
    if (wait > 0) usleep(wait);
    memset(p, 0, size);
    r->delivered += size;
    return size;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_RemixRecord_nativeRelease(JNIEnv *env, jobject obj)
{
    remix_t *r = take(env, obj, REMIX);
    free(r);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* ---- MediaImpl: an MPEG-TS muxer ---- */

enum { AUDIO = 1, VIDEO, DATA };
typedef struct {
    int kind, pid, stream_id, stream_type, channels;
    unsigned char cc;
} track_t;

typedef struct {
    int kind, type, bitrate;
    pthread_mutex_t mutex;
    jobject weak;              /* WeakReference to the MediaImpl, for its events */
    jclass cls;
    char *path, *headers;
    int fd, http, hls;         /* output: a file or socket; http: chunked POST; hls: segments */
    int started, paused, failed;
    track_t tracks[8];
    int ntracks, h264;         /* h264: the H.264 video track, -1 if none */
    unsigned char *csd;        /* SPS and PPS, sent before each key frame */
    int csd_len;
    long long first_pts, last_pts, last_psi, segment_start;
    int segments;
    double *durations;
    unsigned char *buf;        /* the TS packets of one frame */
    size_t len, cap;
    unsigned char pat_cc, pmt_cc;
} muxer_t;

static void append(muxer_t *m, const void *p, size_t n)
{
    if (m->len + n > m->cap) {
        m->cap = (m->len + n) * 2;
        m->buf = realloc(m->buf, m->cap);
    }
    memcpy(m->buf + m->len, p, n);
    m->len += n;
}

/* One 188-byte packet with as much of data as fits (after a PCR when pcr >= 0); returns how much
 * of data it took. */
static int ts_packet(muxer_t *m, int pid, int start, unsigned char *cc, const unsigned char *data, int len, long long pcr)
{
    unsigned char p[188];
    int n = len < (pcr >= 0 ? 176 : 184) ? len : (pcr >= 0 ? 176 : 184);
    p[0] = 0x47;
    p[1] = (start ? 0x40 : 0) | ((pid >> 8) & 0x1f);
    p[2] = pid & 0xff;
    if (n < 184) {
        int af = 183 - n, i = 6;   /* adaptation field: its length byte, then af bytes */
        p[3] = 0x30 | (*cc & 0x0f);
        p[4] = af;
        if (af > 0) {
            p[5] = pcr >= 0 ? 0x10 : 0;
            if (pcr >= 0) {
                p[6] = pcr >> 25; p[7] = pcr >> 17; p[8] = pcr >> 9; p[9] = pcr >> 1;
                p[10] = ((pcr & 1) << 7) | 0x7e; p[11] = 0;
                i = 12;
            }
            memset(p + i, 0xff, 5 + af - i);
        }
        memcpy(p + 5 + af, data, n);
    } else {
        p[3] = 0x10 | (*cc & 0x0f);
        memcpy(p + 4, data, n);
    }
    *cc = (*cc + 1) & 0x0f;
    append(m, p, 188);
    return n;
}

static uint32_t crc32_mpeg(const unsigned char *d, int n)
{
    uint32_t c = 0xffffffff;
    while (n--) {
        c ^= (uint32_t) *d++ << 24;
        for (int k = 0; k < 8; k++) c = c & 0x80000000 ? (c << 1) ^ 0x04c11db7 : c << 1;
    }
    return c;
}

/* PAT and PMT (program 1, PMT on PID 0x1000, PCR on the first track). */
static void ts_psi(muxer_t *m)
{
    unsigned char s[200];
    int n;
    uint32_t crc;
    unsigned char pat[] = {0, 0x00, 0xb0, 13, 0x00, 0x01, 0xc1, 0, 0, 0x00, 0x01, 0xf0, 0x00, 0, 0, 0, 0};
    crc = crc32_mpeg(pat + 1, 12);
    pat[13] = crc >> 24; pat[14] = crc >> 16; pat[15] = crc >> 8; pat[16] = crc;
    ts_packet(m, 0, 1, &m->pat_cc, pat, sizeof pat, -1);

    n = 0;
    s[n++] = 0;
    s[n++] = 0x02; s[n++] = 0xb0; s[n++] = 13 + 5 * m->ntracks;
    s[n++] = 0x00; s[n++] = 0x01; s[n++] = 0xc1; s[n++] = 0; s[n++] = 0;
    s[n++] = 0xe0 | (m->tracks[0].pid >> 8); s[n++] = m->tracks[0].pid & 0xff;
    s[n++] = 0xf0; s[n++] = 0;
    for (int i = 0; i < m->ntracks; i++) {
        s[n++] = m->tracks[i].stream_type;
        s[n++] = 0xe0 | (m->tracks[i].pid >> 8); s[n++] = m->tracks[i].pid & 0xff;
        s[n++] = 0xf0; s[n++] = 0;
    }
    crc = crc32_mpeg(s + 1, n - 1);
    s[n++] = crc >> 24; s[n++] = crc >> 16; s[n++] = crc >> 8; s[n++] = crc;
    ts_packet(m, 0x1000, 1, &m->pmt_cc, s, n, -1);
}

/* One frame as a PES with its PTS (90 kHz), cut into packets. */
static void ts_pes(muxer_t *m, track_t *t, const unsigned char *data, int len, long long pts, const unsigned char *prefix, int prefix_len)
{
    int total = prefix_len + len, size = total + 8 > 0xffff ? 0 : total + 8, n = 0, off;
    unsigned char *pes = malloc(total + 14);
    pes[0] = 0; pes[1] = 0; pes[2] = 1; pes[3] = t->stream_id;
    pes[4] = size >> 8; pes[5] = size & 0xff;
    pes[6] = 0x80; pes[7] = 0x80; pes[8] = 5;
    pes[9] = 0x21 | ((pts >> 29) & 0x0e); pes[10] = pts >> 22; pes[11] = ((pts >> 14) & 0xfe) | 1;
    pes[12] = pts >> 7; pes[13] = ((pts << 1) & 0xfe) | 1;
    if (prefix_len) memcpy(pes + 14, prefix, prefix_len);
    memcpy(pes + 14 + prefix_len, data, len);
    for (off = 0; off < total + 14; off += n)
        n = ts_packet(m, t->pid, off == 0, &t->cc, pes + off, total + 14 - off,
                      off == 0 && t == &m->tracks[0] ? (pts > 9000 ? pts - 9000 : 0) : -1);
    free(pes);
}

static void post_event(JNIEnv *env, muxer_t *m, int what, int arg1, int arg2)
{
    jmethodID mid = (*env)->GetStaticMethodID(env, m->cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, m->cls, mid, m->weak, what, arg1, arg2, NULL);
}

static int write_all(int fd, const void *p, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == ENOTSOCK) w = write(fd, p, n);
        if (w < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p = (const char *) p + w;
        n -= w;
    }
    return 0;
}

/* Sends the packets gathered in buf: as one chunk of the POST, or into the file. */
static int flush_out(muxer_t *m)
{
    int r = 0;
    if (m->len == 0) return 0;
    if (m->http) {
        char head[32];
        int n = snprintf(head, sizeof head, "%zx\r\n", m->len);
        r = write_all(m->fd, head, n) || write_all(m->fd, m->buf, m->len) || write_all(m->fd, "\r\n", 2);
    } else {
        r = write_all(m->fd, m->buf, m->len);
    }
    m->len = 0;
    return r ? -1 : 0;
}

static void hls_playlist(muxer_t *m, int ended)
{
    char tmp[4200];
    double longest = 1;
    snprintf(tmp, sizeof tmp, "%s.tmp", m->path);
    FILE *f = fopen(tmp, "w");
    if (!f) return;
    for (int i = 0; i < m->segments; i++) if (m->durations[i] > longest) longest = m->durations[i];
    fprintf(f, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n", (int) (longest + 0.999));
    for (int i = 0; i < m->segments; i++) fprintf(f, "#EXTINF:%.3f,\n%d.ts\n", m->durations[i], i);
    if (ended) fprintf(f, "#EXT-X-ENDLIST\n");
    fclose(f);
    rename(tmp, m->path);
}

static int open_file(const char *name)
{
    FILE *f = fopen(name, "wb");
    int fd = f ? dup(fileno(f)) : -1;
    if (f) fclose(f);
    return fd;
}

/* Opens segment <n>.ts next to the playlist. */
static int hls_open(muxer_t *m)
{
    char name[4200];
    const char *slash = strrchr(m->path, '/');
    snprintf(name, sizeof name, "%.*s%d.ts", slash ? (int) (slash - m->path + 1) : 0, m->path, m->segments);
    m->fd = open_file(name);
    return m->fd;
}

static void hls_close(muxer_t *m, long long pts_us, int ended)
{
    if (m->fd < 0) return;
    close(m->fd);
    m->fd = -1;
    m->durations = realloc(m->durations, sizeof(double) * (m->segments + 1));
    m->durations[m->segments++] = (pts_us - m->segment_start) / 1e6;
    hls_playlist(m, ended);
}

static int http_open(muxer_t *m)
{
    char host[256] = "", port[16] = "80", *path, req[8192];
    const char *p = m->path + 7, *end = p + strcspn(p, "/");
    struct addrinfo hints = {0}, *ai;
    int fd = -1, n = (int) strcspn(p, ":/");
    snprintf(host, sizeof host, "%.*s", n, p);
    if (p[n] == ':') snprintf(port, sizeof port, "%.*s", (int) (end - p - n - 1), p + n + 1);
    path = *end ? (char *) end : "/";
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) return -1;
    for (struct addrinfo *a = ai; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(ai);
    if (fd < 0) return -1;
    n = snprintf(req, sizeof req, "POST %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: video/mp2t\r\n"
                 "Transfer-Encoding: chunked\r\n%s\r\n", path, host, port, m->headers);
    if (n >= (int) sizeof req || write_all(fd, req, n) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

/* Ends the output: the last HLS segment and the playlist's end, or the POST's last chunk and the
 * server's answer. */
static void close_out(muxer_t *m)
{
    if (m->fd < 0) return;
    if (m->hls) {
        hls_close(m, m->last_pts, 1);
        return;
    }
    if (m->http && !m->failed && write_all(m->fd, "0\r\n\r\n", 5) == 0) {
        char answer[256] = "";
        struct timeval tv = {5, 0};
        setsockopt(m->fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        ssize_t n = recv(m->fd, answer, sizeof answer - 1, 0);
        if (n > 0) answer[n] = 0;
        fprintf(stderr, "ngl: %s: %.*s\n", m->path, (int) strcspn(answer, "\r\n"), answer);
    }
    close(m->fd);
    m->fd = -1;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativeAllocate(JNIEnv *env, jobject obj, jobject weak, jint type, jstring path, jstring title, jint bitRate)
{
    if (!path) return JNI_FALSE;
    muxer_t *m = calloc(1, sizeof *m);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    m->path = strdup(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    s = title ? (*env)->GetStringUTFChars(env, title, NULL) : NULL;
    m->headers = strdup(s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, title, s);
    m->kind = MUXER;
    m->type = type;
    m->bitrate = bitRate;
    m->h264 = -1;
    m->first_pts = -1;
    m->last_psi = -1;
    pthread_mutex_init(&m->mutex, NULL);

    if (strncmp(m->path, "http://", 7) == 0) {
        m->http = 1;
        m->fd = http_open(m);
    } else if (strstr(m->path, "://")) {
        m->fd = -1; /* no other protocol is spoken here */
    } else if (type == 1) {
        m->hls = 1;
        m->fd = hls_open(m);
    } else {
        m->fd = open_file(m->path);
    }
    if (m->fd < 0) {
        free(m->path); free(m->headers); free(m);
        return JNI_FALSE;
    }
    m->weak = (*env)->NewGlobalRef(env, weak);
    jclass c = (*env)->GetObjectClass(env, obj);
    m->cls = (*env)->NewGlobalRef(env, c);
    return put(env, obj, m);
}

static jint add_track(muxer_t *m, int kind, int stream_id, int stream_type)
{
    int i = m->ntracks;
    if (m->started || i == 8) return -1;
    m->tracks[i] = (track_t) {kind, 0x100 + i, stream_id, stream_type, 0, 0};
    m->ntracks++;
    return i;
}

/* PCM as given, in a private stream. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MediaImpl_nativeAddAudio(JNIEnv *env, jobject obj, jint channels, jint sampleRate, jint bitRate)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m || channels <= 0) return -1;
    pthread_mutex_lock(&m->mutex);
    jint i = add_track(m, AUDIO, 0xc0, 0x06);
    if (i >= 0) m->tracks[i].channels = channels;
    pthread_mutex_unlock(&m->mutex);
    return i;
}

/* H.264 when the encoder gave its SPS/PPS (csd), else the raw frames of the software path. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MediaImpl_nativeAddVideo(JNIEnv *env, jobject obj, jboolean constantBitRate, jint width, jint height, jint bitRate, jobject csd0, jobject csd1)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m) return -1;
    pthread_mutex_lock(&m->mutex);
    jint i = add_track(m, VIDEO, 0xe0, csd0 ? 0x1b : 0x06);
    if (i >= 0 && csd0) {
        jobject csd[2] = {csd0, csd1};
        m->h264 = i;
        for (int k = 0; k < 2; k++) {
            int len;
            unsigned char *copy, *p;
            if (!csd[k]) continue;
            p = buffer_bytes(env, csd[k], &len, &copy);
            m->csd = realloc(m->csd, m->csd_len + len + 1);
            memcpy(m->csd + m->csd_len, p, len);
            m->csd_len += len;
            free(copy);
        }
    }
    pthread_mutex_unlock(&m->mutex);
    return i;
}

JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MediaImpl_nativeAddData(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m) return -1;
    pthread_mutex_lock(&m->mutex);
    jint i = add_track(m, DATA, 0xbd, 0x06);
    pthread_mutex_unlock(&m->mutex);
    return i;
}

/* One AAC frame's worth (1024 samples) of 16-bit PCM for the audio track. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MediaImpl_nativeGetAudioBufferSize(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    for (int i = 0; m && i < m->ntracks; i++)
        if (m->tracks[i].kind == AUDIO) return 1024 * 2 * m->tracks[i].channels;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativeStart(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m || m->ntracks == 0) return JNI_FALSE;
    pthread_mutex_lock(&m->mutex);
    m->started = 1;
    m->paused = 0;
    pthread_mutex_unlock(&m->mutex);
    return JNI_TRUE;
}

/* Frames are dropped while paused or stopped (0 bytes written); -1 once the output failed. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MediaImpl_nativeWriteFrame(JNIEnv *env, jobject obj, jint track, jobject data, jlong pts, jboolean sync)
{
    muxer_t *m = get(env, obj, MUXER);
    int len, error = 0;
    unsigned char *copy, *p;
    if (!m || !data || track < 0) return -1;
    pthread_mutex_lock(&m->mutex);
    if (m->failed || track >= m->ntracks) {
        pthread_mutex_unlock(&m->mutex);
        return -1;
    }
    if (!m->started || m->paused || (m->fd < 0 && !m->hls)) {
        pthread_mutex_unlock(&m->mutex);
        return 0;
    }
    track_t *t = &m->tracks[track];
    int key = m->h264 < 0 || (track == m->h264 && sync);
    if (m->first_pts < 0) m->first_pts = m->segment_start = pts;
    if (m->hls && key && pts - m->segment_start >= 2000000) {
        hls_close(m, pts, 0);
        m->segment_start = pts;
        hls_open(m);
        m->last_psi = -1;
    }
    m->last_pts = pts;
    /* PAT/PMT start each segment and come again before key frames, at least once a second */
    if (m->last_psi < 0 || pts - m->last_psi >= 1000000 || (track == m->h264 && sync)) {
        ts_psi(m);
        m->last_psi = pts;
    }
    p = buffer_bytes(env, data, &len, &copy);
    /* 90 kHz from 1 s after the first frame, so slightly earlier frames of other tracks fit */
    ts_pes(m, t, p, len, ((pts - m->first_pts) * 9 / 100 + 90000) & 0x1ffffffffLL,
           track == m->h264 && sync ? m->csd : NULL, track == m->h264 && sync ? m->csd_len : 0);
    free(copy);
    if (flush_out(m) != 0) {
        /* the server closed or reset the connection (101), or the network failed (102) */
        error = m->http && (errno == EPIPE || errno == ECONNRESET) ? 101 : 102;
        m->failed = 1;
    }
    pthread_mutex_unlock(&m->mutex);
    if (error) {
        post_event(env, m, 2, error, 0);
        return -1;
    }
    return len;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativePause(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->mutex);
    m->paused = 1;
    pthread_mutex_unlock(&m->mutex);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativeResume(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->mutex);
    m->paused = 0;
    pthread_mutex_unlock(&m->mutex);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativeStop(JNIEnv *env, jobject obj)
{
    muxer_t *m = get(env, obj, MUXER);
    if (!m || !m->started) return JNI_FALSE;
    pthread_mutex_lock(&m->mutex);
    m->started = 0;
    close_out(m);
    pthread_mutex_unlock(&m->mutex);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MediaImpl_nativeRelease(JNIEnv *env, jobject obj)
{
    muxer_t *m = take(env, obj, MUXER);
    if (!m) return JNI_FALSE;
    pthread_mutex_lock(&m->mutex);
    close_out(m);
    pthread_mutex_unlock(&m->mutex);
    pthread_mutex_destroy(&m->mutex);
    (*env)->DeleteGlobalRef(env, m->weak);
    (*env)->DeleteGlobalRef(env, m->cls);
    free(m->path); free(m->headers); free(m->csd); free(m->durations); free(m->buf); free(m);
    return JNI_TRUE;
}

/* ---- MPEGTSDemuxer: the PES of the first video (0xE0..) and audio (0xC0..) streams of queued
 * segments, one sample per read ---- */

typedef struct {
    int kind;
    char **files;
    int nfiles, next;
    FILE *f;
    int pid[2];                /* 0 video, 1 audio; -1 not seen yet */
    unsigned char *pes[2];
    int len[2], cap[2];
    long long time[2];
    int width, height;
} demux_t;

JNIEXPORT void JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeAllocate(JNIEnv *env, jobject obj, jobject weak)
{
    demux_t *d = calloc(1, sizeof *d);
    d->kind = DEMUXER;
    d->pid[0] = d->pid[1] = -1;
    d->time[0] = d->time[1] = -1;
    put(env, obj, d);
}

JNIEXPORT jboolean JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeRelease(JNIEnv *env, jobject obj)
{
    demux_t *d = take(env, obj, DEMUXER);
    if (!d) return JNI_FALSE;
    if (d->f) fclose(d->f);
    for (int i = 0; i < d->nfiles; i++) free(d->files[i]);
    free(d->files); free(d->pes[0]); free(d->pes[1]); free(d);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeQueueSegment(JNIEnv *env, jobject obj, jstring filename)
{
    demux_t *d = get(env, obj, DEMUXER);
    if (!d || !filename) return;
    const char *s = (*env)->GetStringUTFChars(env, filename, NULL);
    d->files = realloc(d->files, sizeof(char *) * (d->nfiles + 1));
    d->files[d->nfiles++] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, filename, s);
}

/* Exp-Golomb reading of an SPS (emulation prevention bytes already removed). */
typedef struct { const unsigned char *p; int n, bit; } bits_t;
static int u(bits_t *b, int k)
{
    int v = 0;
    while (k--) {
        int byte = b->bit >> 3;
        v = (v << 1) | (byte < b->n ? (b->p[byte] >> (7 - (b->bit & 7))) & 1 : 0);
        b->bit++;
    }
    return v;
}
static int ue(bits_t *b)
{
    int zeros = 0;
    while (u(b, 1) == 0 && zeros < 32) zeros++;
    return (1 << zeros) - 1 + u(b, zeros);
}
static int se(bits_t *b)
{
    int v = ue(b);
    return v & 1 ? (v + 1) / 2 : -(v / 2);
}

static void parse_sps(demux_t *d, const unsigned char *nal, int n)
{
    unsigned char s[256];
    int k = 0, chroma = 1;
    for (int i = 1; i < n && k < (int) sizeof s; i++) {
        if (i >= 3 && nal[i] == 3 && nal[i - 1] == 0 && nal[i - 2] == 0) continue;
        s[k++] = nal[i];
    }
    bits_t b = {s, k, 0};
    int profile = u(&b, 8);
    u(&b, 16);
    ue(&b);
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 ||
        profile == 83 || profile == 86 || profile == 118 || profile == 128) {
        if ((chroma = ue(&b)) == 3) u(&b, 1);
        ue(&b); ue(&b); u(&b, 1);
        if (u(&b, 1))
            for (int i = 0; i < (chroma == 3 ? 12 : 8); i++)
                if (u(&b, 1))
                    for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next; j++) {
                        next = (last + se(&b) + 256) % 256;
                        if (next) last = next;
                    }
    }
    ue(&b);
    int poc = ue(&b);
    if (poc == 0) {
        ue(&b);
    } else if (poc == 1) {
        u(&b, 1); se(&b); se(&b);
        for (int i = ue(&b); i > 0; i--) se(&b);
    }
    ue(&b); u(&b, 1);
    int w = ue(&b) + 1, h = ue(&b) + 1, frames_only = u(&b, 1);
    if (!frames_only) u(&b, 1);
    u(&b, 1);
    int l = 0, r = 0, t = 0, bo = 0;
    if (u(&b, 1)) { l = ue(&b); r = ue(&b); t = ue(&b); bo = ue(&b); }
    int cx = chroma == 3 ? 1 : 2, cy = (chroma == 1 ? 2 : 1) * (2 - frames_only);
    d->width = w * 16 - (l + r) * cx;
    d->height = (2 - frames_only) * h * 16 - (t + bo) * cy;
}

/* Copies the finished PES of stream i into buffer and returns its payload size. */
static int take_sample(JNIEnv *env, demux_t *d, int i, jobject buffer)
{
    unsigned char *pes = d->pes[i], *out = (*env)->GetDirectBufferAddress(env, buffer);
    int n = d->len[i], head = n > 8 ? 9 + pes[8] : n;
    d->len[i] = 0;
    if (n > 13 && (pes[7] & 0x80))
        d->time[i] = ((((long long) pes[9] & 0x0e) << 29) | (pes[10] << 22) | ((pes[11] & 0xfe) << 14) |
                      (pes[12] << 7) | (pes[13] >> 1)) * 100 / 9;
    if (i == 0)
        for (int k = head; k + 4 < n; k++)
            if (pes[k] == 0 && pes[k + 1] == 0 && pes[k + 2] == 1 && (pes[k + 3] & 0x1f) == 7) {
                parse_sps(d, pes + k + 3, n - k - 3);
                break;
            }
    n -= head;
    long cap = out ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
    if (n > cap) n = cap;
    if (n > 0) memcpy(out, pes + head, n);
    return n;
}

/* The next sample's size, or -1 when the queued segments are used up. */
JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeReadSampleData(JNIEnv *env, jobject obj, jobject buffer)
{
    demux_t *d = get(env, obj, DEMUXER);
    unsigned char p[188];
    if (!d || !buffer) return -1;
    for (;;) {
        if (!d->f || fread(p, 1, 188, d->f) != 188) {
            if (d->f) fclose(d->f);
            d->f = NULL;
            while (!d->f && d->next < d->nfiles) d->f = fopen(d->files[d->next++], "rb");
            if (d->f) continue;
            for (int i = 0; i < 2; i++) if (d->len[i]) return take_sample(env, d, i, buffer);
            return -1;
        }
        if (p[0] != 0x47) continue;
        int pid = ((p[1] & 0x1f) << 8) | p[2], start = p[1] & 0x40, off = 4;
        if (p[3] & 0x20) off += 1 + p[4];
        if (!(p[3] & 0x10) || off >= 188) continue;
        if (start && off + 4 <= 188 && p[off] == 0 && p[off + 1] == 0 && p[off + 2] == 1) {
            int sid = p[off + 3], i = sid >= 0xe0 && sid <= 0xef ? 0 : sid >= 0xc0 && sid <= 0xdf ? 1 : -1;
            if (i >= 0 && d->pid[i] < 0) d->pid[i] = pid;
        }
        int i = pid == d->pid[0] ? 0 : pid == d->pid[1] ? 1 : -1;
        if (i < 0) continue;
        int ready = start && d->len[i] > 0, n = 0;
        if (ready) n = take_sample(env, d, i, buffer);
        if (d->len[i] + 188 > d->cap[i]) d->pes[i] = realloc(d->pes[i], d->cap[i] = (d->len[i] + 188) * 2);
        if (start || d->len[i] > 0) {
            memcpy(d->pes[i] + d->len[i], p + off, 188 - off);
            d->len[i] += 188 - off;
        }
        if (ready) return n;
    }
}

JNIEXPORT jlong JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeGetAudioSampleTime(JNIEnv *env, jobject obj)
{
    demux_t *d = get(env, obj, DEMUXER);
    return d ? d->time[1] : -1;
}

JNIEXPORT jlong JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeGetVideoSampleTime(JNIEnv *env, jobject obj)
{
    demux_t *d = get(env, obj, DEMUXER);
    return d ? d->time[0] : -1;
}

JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeGetVideoWidth(JNIEnv *env, jobject obj)
{
    demux_t *d = get(env, obj, DEMUXER);
    return d ? d->width : 0;
}

JNIEXPORT jint JNICALL Java_io_vec_ngl_media_MPEGTSDemuxer_nativeGetVideoHeight(JNIEnv *env, jobject obj)
{
    demux_t *d = get(env, obj, DEMUXER);
    return d ? d->height : 0;
}
