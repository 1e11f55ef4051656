/*
 * Stand-in for the board's native McnetManager / McnetManagerRX library (the LED sending-card
 * engine and system service behind com.ralroren.mcsvr.McnetManager). Every call succeeds, keeps
 * what it is given and returns it when asked; nothing on the machine is changed (no clock, no
 * network, no shell command is run). Built by the pom under both names into target/native.
 */
#include <jni.h>
#include <string.h>

#define TXT 256

static int s_cardtype;			/* 103 SETCARDTYPE / 104 SETCARD, asked by 105 GETCARD */
static int s_id;			/* 112 SETID, asked by 113 GETID */
static int s_update;			/* 109 UPDATESTATE: 0 none, 1 updating, 2 done */
static char s_lastmcu[TXT] = "McnetManager stand-in 1.0";	/* 107: the version, then the last .mcu */

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1hello(JNIEnv *env, jobject o, jint src, jint dst)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1init(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1uninit(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1stop(JNIEnv *env, jobject o)
{
	return 0;
}

/* 0: the service is up (MgrUpdate installs only then) */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1active(JNIEnv *env, jobject o)
{
	return 0;
}

/* no message is ever queued by the stand-in */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1getmsg(JNIEnv *env, jobject o, jint id)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1getmsgEx(JNIEnv *env, jobject o, jint id,
		jbyteArray buf, jint size)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1getmsgInt(JNIEnv *env, jobject o, jint id,
		jintArray buf, jint ofs)
{
	return 0;
}

/* a .lso library update: taken (0), copied nowhere */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1install(JNIEnv *env, jobject o, jstring file,
		jstring path)
{
	return 0;
}

/* a temporary address: taken, no interface is touched */
JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1tmpip(JNIEnv *env, jobject o, jstring ip)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1cmd(JNIEnv *env, jobject o, jint cmd, jint a1,
		jint a2, jint a3)
{
	int s;
	switch (cmd) {
	case 103:
	case 104:
		s_cardtype = a1;
		break;
	case 105:
		return s_cardtype;
	case 112:
		s_id = a1;
		break;
	case 113:
		return s_id;
	case 109: /* an update reports "updating" once, then done */
		s = s_update;
		if (s_update == 1)
			s_update = 2;
		return s;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1cmd2(JNIEnv *env, jobject o, jint cmd, jint a1,
		jint a2, jint a3, jint a4, jint a5, jint a6, jint a7)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1cmd3(JNIEnv *env, jobject o, jint cmd, jint a1,
		jint a2, jint a3, jstring a4, jstring a5)
{
	const char *c;
	if (cmd == 106 && a5 != NULL && (c = (*env)->GetStringUTFChars(env, a5, NULL)) != NULL) {
		/* UPDATE from the unpacked .mcu folder a4; a5 names the package */
		strncpy(s_lastmcu, c, TXT - 1);
		(*env)->ReleaseStringUTFChars(env, a5, c);
		s_update = 1;
	}
	if (cmd == 143) /* INSTALLAPK */
		s_update = 1;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_ralroren_mcsvr_McnetManager_mcnet_1cmd4(JNIEnv *env, jobject o, jint cmd, jint a1,
		jint a2, jint a3)
{
	const char *s = "";
	if (cmd == 107) /* LASTMCU */
		s = s_lastmcu;
	else if (cmd == 108) /* VER */
		s = "McnetManager stand-in 1.0";
	else if (cmd == 110 && s_update == 1) /* UPDATEMESS */
		s = "updating";
	return (*env)->NewStringUTF(env, s);
}
