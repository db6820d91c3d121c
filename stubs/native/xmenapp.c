/*
 * Stand-in for the native (Qt) side of XMenAppActivity, which can't be had here: each of the
 * activity's native methods prints its name and argument on stdout (through System.out), so a run
 * shows what reached the Qt side.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *name, jstring message) {
	const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	size_t size = strlen(name) + (text ? strlen(text) : 0) + 3;
	char *line = malloc(size);
	snprintf(line, size, text ? "%s: %s" : "%s", name, text);
	if (text) {
		(*env)->ReleaseStringUTFChars(env, message, text);
	}
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	free(line);
}

JNIEXPORT void JNICALL Java_com_valroto_xmenlivewallpaper_XMenAppActivity_backButtonPressed(
		JNIEnv *env, jobject activity) {
	say(env, "backButtonPressed", NULL);
}

JNIEXPORT void JNICALL Java_com_valroto_xmenlivewallpaper_XMenAppActivity_onRingtonePlayerStopped(
		JNIEnv *env, jobject activity) {
	say(env, "onRingtonePlayerStopped", NULL);
}

JNIEXPORT void JNICALL Java_com_valroto_xmenlivewallpaper_XMenAppActivity_receivedNotification(
		JNIEnv *env, jobject activity, jstring message) {
	say(env, "receivedNotification", message);
}

JNIEXPORT void JNICALL Java_com_valroto_xmenlivewallpaper_XMenAppActivity_receivedNotificationAtStartup(
		JNIEnv *env, jobject activity, jstring message) {
	say(env, "receivedNotificationAtStartup", message);
}
