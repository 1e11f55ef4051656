/*
 * Stand-in for the native FastCrc library (xlq.mcftp.FastCrc): the CRC-32 of a file, the same
 * value as java.util.zip.CRC32 gives, which the cloud download code compares it with.
 * Built by the pom into target/native.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_xlq_mcftp_FastCrc_hello(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, "FastCrc stand-in");
}

/* the CRC-32 of the file named by the bytes given; 0 when it cannot be read */
JNIEXPORT jlong JNICALL Java_xlq_mcftp_FastCrc_getFastCrc(JNIEnv *env, jobject o, jbyteArray name)
{
	unsigned int table[256];
	unsigned char buf[16384];
	unsigned int crc = 0xFFFFFFFFu, c;
	jsize len = (*env)->GetArrayLength(env, name);
	char *path = malloc(len + 1);
	size_t n, i;
	FILE *f;
	int k;
	if (path == NULL)
		return 0;
	(*env)->GetByteArrayRegion(env, name, 0, len, (jbyte *) path);
	path[len] = 0;
	f = fopen(path, "rb");
	free(path);
	if (f == NULL)
		return 0;
	for (i = 0; i < 256; i++) {
		for (c = i, k = 0; k < 8; k++)
			c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
		table[i] = c;
	}
	while ((n = fread(buf, 1, sizeof(buf), f)) > 0)
		for (i = 0; i < n; i++)
			crc = table[(crc ^ buf[i]) & 0xFF] ^ (crc >> 8);
	fclose(f);
	return (jlong) (crc ^ 0xFFFFFFFFu);
}
