/*
 * Stand-in for the native library behind com.lanrerix.natives.Natives, which can't be had.
 * It implements only the members the app calls: getMcid and getServerUrl. Their values are
 * settings of this machine, the environment variables LANRERIX_MCID and LANRERIX_SERVER_URL
 * (empty when unset), so that runs and tests point the app at the stand-in server.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name)
{
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value == NULL ? "" : value);
}

JNIEXPORT jstring JNICALL Java_com_lanrerix_natives_Natives_getMcid(JNIEnv *env, jclass cls)
{
	return setting(env, "LANRERIX_MCID");
}

JNIEXPORT jstring JNICALL Java_com_lanrerix_natives_Natives_getServerUrl(JNIEnv *env, jclass cls)
{
	return setting(env, "LANRERIX_SERVER_URL");
}
