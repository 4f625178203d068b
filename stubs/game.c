/* Stand-in for the game's native library: each call from Java is logged through android.util.Log (tag "game"). */
#include <jni.h>
#include <stdio.h>

static void Log(JNIEnv *env, const char *call, int id, jstring arg)
{
	char text[4096];
	const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
	snprintf(text, sizeof text, "%s%.0d %s", call, id, s); /* id 0 prints no digits */
	if (arg) (*env)->ReleaseStringUTFChars(env, arg, s);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_weltador_slg01_parab_MainGame_J2CLoginBack(JNIEnv *env, jclass c, jstring uid)
{ Log(env, "J2CLoginBack", 0, uid); }

JNIEXPORT void JNICALL Java_com_weltador_slg01_parab_MainGame_J2CPayBack(JNIEnv *env, jclass c, jstring pay)
{ Log(env, "J2CPayBack", 0, pay); }

JNIEXPORT jstring JNICALL Java_com_weltador_slg01_parab_MainGame_J2CGetStringByType(JNIEnv *env, jclass c, jint id, jstring ex)
{ Log(env, "J2CGetStringByType ", id, ex); return NULL; }
