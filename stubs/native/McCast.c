/*
 * Stand-in for the board's native McCastA / McCastRX library (the network frame sender behind
 * com.ralroren.mcsvr.McCast). initcast succeeds, the send rate set is kept and returned,
 * cutscreen copies a frame into its slot and sendframe counts that slot's frame as sent; nothing
 * leaves the machine. Built by the pom under both names into target/native.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SLOTS 2

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static float s_fps;
static struct {
	unsigned char *data;
	int size, frameno, full;
} s_slot[SLOTS];
static long s_sent;	/* frames sent */

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McCast_initcast(JNIEnv *env, jobject o, jstring dev)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McCast_uninitcast(JNIEnv *env, jobject o)
{
	int i;
	pthread_mutex_lock(&s_lock);
	for (i = 0; i < SLOTS; i++) {
		free(s_slot[i].data);
		memset(&s_slot[i], 0, sizeof(s_slot[i]));
	}
	pthread_mutex_unlock(&s_lock);
	return 0;
}

/* the wait is in microseconds (McvPlayer.usleep) */
JNIEXPORT void JNICALL Java_com_ralroren_mcsvr_McCast_usleep(JNIEnv *env, jobject o, jint us)
{
	if (us > 0)
		usleep(us);
}

JNIEXPORT jfloat JNICALL Java_com_ralroren_mcsvr_McCast_getsendfps(JNIEnv *env, jobject o)
{
	return s_fps;
}

JNIEXPORT void JNICALL Java_com_ralroren_mcsvr_McCast_setsendfps(JNIEnv *env, jobject o, jfloat fps)
{
	s_fps = fps;
}

/* sends the frame held in slot i: 0, or -1 while the slot holds none */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McCast_sendframe(JNIEnv *env, jobject o, jint i)
{
	int r = -1;
	pthread_mutex_lock(&s_lock);
	if (i >= 0 && i < SLOTS && s_slot[i].full) {
		s_sent++;
		r = 0;
	}
	pthread_mutex_unlock(&s_lock);
	return r;
}

/*
 * The player passes (direct RGBA buffer, visible width, height, row length in pixels, slot,
 * frame number, 0): the visible part of each row is copied into the slot.
 */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McCast_cutscreen(JNIEnv *env, jobject o, jobject buf, jint w, jint h,
		jint row, jint i, jint frameno, jint unused)
{
	unsigned char *src = (*env)->GetDirectBufferAddress(env, buf);
	jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
	int y, size = w * h * 4, r = -1;
	if (src == NULL || i < 0 || i >= SLOTS || w <= 0 || h <= 0 || row < w || (jlong) row * (h - 1) * 4 + w * 4 > cap)
		return -1;
	pthread_mutex_lock(&s_lock);
	if (s_slot[i].size < size) {
		free(s_slot[i].data);
		s_slot[i].data = malloc(size);
		s_slot[i].size = s_slot[i].data ? size : 0;
	}
	if (s_slot[i].data != NULL) {
		for (y = 0; y < h; y++)
			memcpy(s_slot[i].data + (size_t) y * w * 4, src + (size_t) y * row * 4, w * 4);
		s_slot[i].frameno = frameno;
		s_slot[i].full = 1;
		r = 0;
	}
	pthread_mutex_unlock(&s_lock);
	return r;
}

/* the sender starts anew: no frame is held */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McCast_resetmcnet(JNIEnv *env, jobject o)
{
	int i;
	pthread_mutex_lock(&s_lock);
	for (i = 0; i < SLOTS; i++)
		s_slot[i].full = 0;
	pthread_mutex_unlock(&s_lock);
	return 0;
}
