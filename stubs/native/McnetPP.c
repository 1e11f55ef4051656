/*
 * Stand-in for the native McnetPP library (com.briletor.connect.android.pgJniConnect, the
 * peer-to-peer link). An instance starts and ends as asked; it answers as a service with no
 * peers: opening a peer fails (not connected), no session exists, waiting for an event times out.
 * No relay server is rebuilt and nothing goes on the network. Built by the pom into target/native.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

#define PG_ERROR_INIT -1
#define PG_ERROR_NODATA -5
#define PG_ERROR_TIMEOUT -7
#define PG_ERROR_NOLOGIN -9
#define PG_ERROR_NOCONNECT -11
#define PG_ERROR_MAXINST -12
#define MAXINST 8

static char s_user[MAXINST + 1][128];	/* the user of each instance (1..MAXINST), "" when free */

static int live(int id)
{
	return id > 0 && id <= MAXINST && s_user[id][0];
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniInitialize(JNIEnv *env, jclass c,
		jint mode, jstring user, jstring pwd, jstring addr, jstring pb, jstring pc, jint maxcnnt, jint inband,
		jint outband, jint minout, jint ttl, jint natloop, jint reppriv)
{
	const char *u;
	int id;
	for (id = 1; id <= MAXINST && s_user[id][0]; id++)
		;
	if (id > MAXINST)
		return PG_ERROR_MAXINST;
	if (user == NULL || (u = (*env)->GetStringUTFChars(env, user, NULL)) == NULL)
		return PG_ERROR_INIT;
	strncpy(s_user[id], u[0] ? u : "-", sizeof(s_user[id]) - 1);
	(*env)->ReleaseStringUTFChars(env, user, u);
	return id;
}

JNIEXPORT void JNICALL Java_com_briletor_connect_android_pgJniConnect_jniCleanup(JNIEnv *env, jclass c, jint id)
{
	if (live(id))
		s_user[id][0] = 0;
}

JNIEXPORT jstring JNICALL Java_com_briletor_connect_android_pgJniConnect_jniSelf(JNIEnv *env, jclass c, jint id)
{
	return (*env)->NewStringUTF(env, live(id) ? s_user[id] : "");
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniOpen(JNIEnv *env, jclass c, jint id,
		jstring peer)
{
	return live(id) ? PG_ERROR_NOCONNECT : PG_ERROR_INIT;
}

JNIEXPORT void JNICALL Java_com_briletor_connect_android_pgJniConnect_jniClose(JNIEnv *env, jclass c, jint id,
		jint sess)
{
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniInfo(JNIEnv *env, jclass c, jint id,
		jint sess, jobject out)
{
	return live(id) ? PG_ERROR_NOCONNECT : PG_ERROR_INIT;
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniWrite(JNIEnv *env, jclass c, jint id,
		jint sess, jbyteArray data, jint prio)
{
	return live(id) ? PG_ERROR_NOCONNECT : PG_ERROR_INIT;
}

/* no server is logged in to */
JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniServerRequest(JNIEnv *env, jclass c,
		jint id, jstring data, jint param)
{
	return live(id) ? PG_ERROR_NOLOGIN : PG_ERROR_INIT;
}

JNIEXPORT jstring JNICALL Java_com_briletor_connect_android_pgJniConnect_jniVersion(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, "McnetPP stand-in 1.0");
}

/* no event comes: the wait (ms) ends in a timeout */
JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniEvent(JNIEnv *env, jclass c, jint id,
		jint ms, jobject out)
{
	if (!live(id))
		return PG_ERROR_INIT;
	if (ms > 0)
		usleep(ms * 1000);
	return PG_ERROR_TIMEOUT;
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniServerReply(JNIEnv *env, jclass c, jint id,
		jobject out)
{
	return live(id) ? PG_ERROR_NODATA : PG_ERROR_INIT;
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniServerNotify(JNIEnv *env, jclass c, jint id,
		jobject out)
{
	return live(id) ? PG_ERROR_NODATA : PG_ERROR_INIT;
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniReadBuf(JNIEnv *env, jclass c, jint id,
		jint sess, jbyteArray data, jint ofs, jint max)
{
	return live(id) ? PG_ERROR_NOCONNECT : PG_ERROR_INIT;
}

JNIEXPORT jint JNICALL Java_com_briletor_connect_android_pgJniConnect_jniWriteBuf(JNIEnv *env, jclass c, jint id,
		jint sess, jbyteArray data, jint ofs, jint max)
{
	return live(id) ? PG_ERROR_NOCONNECT : PG_ERROR_INIT;
}
