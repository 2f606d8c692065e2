/*
 * Stand-in for the Superpowered native player library behind fr.zaldevex.player.SuperpoweredPlayer
 * (a device's audio engine, not rebuilt here): every native method of that class, keeping a play
 * clock per player from init's start position. The duration comes from the file's length and the
 * bitrate of its first MP3 frame. No sound is made.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define MAX_PLAYERS 16

typedef struct {
    jweak owner;
    int duration, position, playing, firstBeat;
    long long since;
} player_t;

static player_t players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const int MPEG1_L3_KBPS[16] = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
static const int MPEG2_L3_KBPS[16] = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* The slot of this Java player; with create, a new one when it has none. */
static player_t *find(JNIEnv *env, jobject self, int create) {
    player_t *empty = NULL;
    for (int i = 0; i < MAX_PLAYERS; i++) {
        player_t *p = &players[i];
        if (p->owner && (*env)->IsSameObject(env, p->owner, self)) return p;
        if (p->owner && (*env)->IsSameObject(env, p->owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, p->owner);
            p->owner = NULL;
        }
        if (!p->owner && !empty) empty = p;
    }
    if (!create || !empty) return NULL;
    memset(empty, 0, sizeof *empty);
    empty->owner = (*env)->NewWeakGlobalRef(env, self);
    return empty;
}

/* Moves the clock on to now; a player that reaches the end stops there. */
static void settle(player_t *p) {
    if (!p->playing) return;
    long long t = now_ms();
    p->position += (int) (t - p->since);
    p->since = t;
    if (p->position >= p->duration) {
        p->position = p->duration;
        p->playing = 0;
    }
}

static int clamp(int v, int max) {
    return v < 0 ? 0 : (v > max ? max : v);
}

/* kbps of the first frame after an ID3v2 tag, 128 when none is found; *start gets its offset. */
static int bitrate_kbps(FILE *f, long *start) {
    unsigned char h[10];
    long at = 0;
    if (fread(h, 1, 10, f) == 10 && memcmp(h, "ID3", 3) == 0)
        at = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
    for (int tries = 0; tries < 65536 && fseek(f, at, SEEK_SET) == 0 && fread(h, 1, 4, f) == 4; tries++, at++) {
        if (h[0] == 0xff && (h[1] & 0xe0) == 0xe0 && ((h[1] >> 1) & 3) == 1) {
            int kbps = (((h[1] >> 3) & 3) == 3 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[h[2] >> 4];
            if (kbps > 0) {
                *start = at;
                return kbps;
            }
        }
    }
    *start = 0;
    return 128;
}

#define METHOD(ret, name) JNIEXPORT ret JNICALL Java_fr_zaldevex_player_SuperpoweredPlayer_##name

METHOD(void, init)(JNIEnv *env, jobject self, jint sr, jint bs, jstring path, jint offset, jint length, jint startMs) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    long audioStart = 0;
    int kbps = 128;
    FILE *f = fopen(p, "rb");
    if (f) {
        fseek(f, offset, SEEK_SET);
        kbps = bitrate_kbps(f, &audioStart);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&lock);
    player_t *pl = find(env, self, 1);
    if (pl) {
        long bytes = length - audioStart;
        pl->duration = bytes > 0 ? (int) (bytes * 8 / kbps) : 0;
        pl->position = clamp(startMs, pl->duration);
        pl->playing = 0;
    }
    pthread_mutex_unlock(&lock);
}

METHOD(void, togglePlay)(JNIEnv *env, jobject self, jboolean play) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) {
        settle(p);
        p->playing = play && p->position < p->duration;
        p->since = now_ms();
    }
    pthread_mutex_unlock(&lock);
}

METHOD(jboolean, isPlaying)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) settle(p);
    jboolean r = p && p->playing;
    pthread_mutex_unlock(&lock);
    return r;
}

METHOD(jint, getCurrentPosition)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) settle(p);
    jint r = p ? p->position : 0;
    pthread_mutex_unlock(&lock);
    return r;
}

METHOD(jint, getDuration)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    jint r = p ? p->duration : 0;
    pthread_mutex_unlock(&lock);
    return r;
}

METHOD(void, seekTo)(JNIEnv *env, jobject self, jint pos) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) {
        settle(p);
        p->position = clamp(pos, p->duration);
    }
    pthread_mutex_unlock(&lock);
}

METHOD(void, seekBy)(JNIEnv *env, jobject self, jint delta) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) {
        settle(p);
        p->position = clamp(p->position + delta, p->duration);
    }
    pthread_mutex_unlock(&lock);
}

METHOD(void, setFirstBeatMs)(JNIEnv *env, jobject self, jint ms) {
    pthread_mutex_lock(&lock);
    player_t *p = find(env, self, 0);
    if (p) p->firstBeat = ms;
    pthread_mutex_unlock(&lock);
}
