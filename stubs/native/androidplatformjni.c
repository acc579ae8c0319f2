/* Stand-in for the game's native engine library androidplatformjni, not the engine: it draws and plays nothing, and reports each call to stubs.EngineRecord. */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define GPA(name) JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_##name

static jclass recorder, cInteger, cLong, cFloat, cBoolean, cObject;
static jmethodID mAdd, mInteger, mLong, mFloat, mBoolean;
static jobject callback;

static jclass globalClass(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	jclass global;
	if (local == NULL)
	{
		(*env)->ExceptionClear(env);
		return NULL;
	}
	global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

/* Resolved from the loading thread, so FindClass sees the class loader of GluPlatformActivityJNI.
   If the recorder is absent then, a later call retries from a native method of that loader. */
static int findRecorder(JNIEnv *env)
{
	if (recorder == NULL && (recorder = globalClass(env, "stubs/EngineRecord")) != NULL)
		mAdd = (*env)->GetStaticMethodID(env, recorder, "add", "(Ljava/lang/String;[Ljava/lang/Object;)V");
	return recorder != NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	cInteger = globalClass(env, "java/lang/Integer");
	cLong = globalClass(env, "java/lang/Long");
	cFloat = globalClass(env, "java/lang/Float");
	cBoolean = globalClass(env, "java/lang/Boolean");
	cObject = globalClass(env, "java/lang/Object");
	mInteger = (*env)->GetStaticMethodID(env, cInteger, "valueOf", "(I)Ljava/lang/Integer;");
	mLong = (*env)->GetStaticMethodID(env, cLong, "valueOf", "(J)Ljava/lang/Long;");
	mFloat = (*env)->GetStaticMethodID(env, cFloat, "valueOf", "(F)Ljava/lang/Float;");
	mBoolean = (*env)->GetStaticMethodID(env, cBoolean, "valueOf", "(Z)Ljava/lang/Boolean;");
	findRecorder(env);
	return JNI_VERSION_1_6;
}

/* Reports one call. Each letter of types takes one argument: I int, J long, F float, Z boolean, L object (passed as is). */
static void record(JNIEnv *env, const char *name, const char *types, ...)
{
	va_list ap;
	jobjectArray args;
	jstring jname = NULL;
	int i, n = (int)strlen(types);
	if (!findRecorder(env))
		return;
	if ((args = (*env)->NewObjectArray(env, n, cObject, NULL)) == NULL)
		return;
	va_start(ap, types);
	for (i = 0; i < n; i++)
	{
		jobject value;
		switch (types[i])
		{
		case 'I': value = (*env)->CallStaticObjectMethod(env, cInteger, mInteger, va_arg(ap, jint)); break;
		case 'J': value = (*env)->CallStaticObjectMethod(env, cLong, mLong, va_arg(ap, jlong)); break;
		case 'F': value = (*env)->CallStaticObjectMethod(env, cFloat, mFloat, (jfloat)va_arg(ap, double)); break;
		case 'Z': value = (*env)->CallStaticObjectMethod(env, cBoolean, mBoolean, (jboolean)va_arg(ap, int)); break;
		default: value = (*env)->NewLocalRef(env, va_arg(ap, jobject)); break;
		}
		if ((*env)->ExceptionCheck(env))
			break;
		(*env)->SetObjectArrayElement(env, args, i, value);
		(*env)->DeleteLocalRef(env, value);
	}
	va_end(ap);
	if (i == n && (jname = (*env)->NewStringUTF(env, name)) != NULL)
		(*env)->CallStaticVoidMethod(env, recorder, mAdd, jname, args);
	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, args);
}

/* GluPlatformActivityJNI: calls that take only the handle */
#define HANDLE_ONLY(name) JNIEXPORT void GPA(name)(JNIEnv *env, jobject thiz, jint h) { record(env, #name, "I", h); }
HANDLE_ONLY(tidy)
HANDLE_ONLY(onSurfaceCreated)
HANDLE_ONLY(onLowMemory)
HANDLE_ONLY(onRestart)
HANDLE_ONLY(onStart)
HANDLE_ONLY(onResume)
HANDLE_ONLY(onPause)
HANDLE_ONLY(onStop)
HANDLE_ONLY(onDestroy)
HANDLE_ONLY(surfaceCreated)
HANDLE_ONLY(surfaceDestroyed)
HANDLE_ONLY(onOrientationChanged)

/* Calls that take four ints (touch: handle, x, y, pointer id as the callers pass them) */
#define FOUR_INTS(name) JNIEXPORT void GPA(name)(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jint d) { record(env, #name, "IIII", a, b, c, d); }
FOUR_INTS(TouchBegan)
FOUR_INTS(TouchCancelled)
FOUR_INTS(TouchEnded)
FOUR_INTS(TouchMoved)
FOUR_INTS(MouseButtonDown)
FOUR_INTS(MouseButtonUp)
FOUR_INTS(surfaceChanged)

JNIEXPORT void GPA(onDrawFrame)(JNIEnv *env, jobject thiz, jint h, jlong frameTime, jboolean running)
{
	record(env, "onDrawFrame", "IJZ", h, frameTime, running);
}

JNIEXPORT void GPA(onSurfaceChanged)(JNIEnv *env, jobject thiz, jint h, jint width, jint height)
{
	record(env, "onSurfaceChanged", "III", h, width, height);
}

/* The callback is kept for the engine's life; the handle is never 0. */
JNIEXPORT jint GPA(onCreate)(JNIEnv *env, jobject thiz, jbyteArray saveData, jobject cb)
{
	if (callback != NULL)
		(*env)->DeleteGlobalRef(env, callback);
	callback = cb != NULL ? (*env)->NewGlobalRef(env, cb) : NULL;
	record(env, "onCreate", "LL", saveData, cb);
	return 1;
}

JNIEXPORT void GPA(setWindow)(JNIEnv *env, jobject thiz, jobject holder)
{
	record(env, "setWindow", "L", holder);
}

JNIEXPORT void GPA(uninitialise)(JNIEnv *env, jobject thiz)
{
	if (callback != NULL)
		(*env)->DeleteGlobalRef(env, callback);
	callback = NULL;
	record(env, "uninitialise", "");
}

JNIEXPORT void GPA(initialise)(JNIEnv *env, jobject thiz, jobject context, jobject handler,
	jstring s1, jstring s2, jstring s3, jstring s4, jstring s5, jstring s6, jboolean z1, jboolean z2, jboolean z3,
	jstring s7, jstring s8, jstring s9, jstring s10, jint i1, jint i2, jint i3, jint i4, jstring s11)
{
	record(env, "initialise", "LLLLLLLLZZZLLLLIIIIL", context, handler, s1, s2, s3, s4, s5, s6, z1, z2, z3,
		s7, s8, s9, s10, i1, i2, i3, i4, s11);
}

JNIEXPORT void GPA(setUseBeam)(JNIEnv *env, jobject thiz, jint h, jboolean useBeam)
{
	record(env, "setUseBeam", "IZ", h, useBeam);
}

JNIEXPORT jboolean GPA(onKeyUp)(JNIEnv *env, jobject thiz, jint h, jint key)
{
	record(env, "onKeyUp", "II", h, key);
	return JNI_TRUE;
}

JNIEXPORT jboolean GPA(onKeyDown)(JNIEnv *env, jobject thiz, jint h, jint key)
{
	record(env, "onKeyDown", "II", h, key);
	return JNI_TRUE;
}

JNIEXPORT void GPA(MouseMove)(JNIEnv *env, jobject thiz, jint h, jint x, jint y)
{
	record(env, "MouseMove", "III", h, x, y);
}

/* Fills the first bytesBuffered bytes with silence. */
JNIEXPORT void GPA(feedPCMMediaPlayer)(JNIEnv *env, jobject thiz, jint h, jbyteArray bytes, jint bytesBuffered)
{
	if (bytes != NULL)
	{
		jsize n = (*env)->GetArrayLength(env, bytes);
		jbyte *data = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
		if (data != NULL)
		{
			memset(data, 0, bytesBuffered < 0 ? 0 : bytesBuffered < n ? bytesBuffered : n);
			(*env)->ReleasePrimitiveArrayCritical(env, bytes, data, 0);
		}
	}
	record(env, "feedPCMMediaPlayer", "ILI", h, bytes, bytesBuffered);
}

JNIEXPORT void GPA(SoundEventCompleted)(JNIEnv *env, jobject thiz, jint h, jlong data)
{
	record(env, "SoundEventCompleted", "IJ", h, data);
}

JNIEXPORT void GPA(LocalEvent)(JNIEnv *env, jobject thiz, jint h, jstring title, jstring message)
{
	record(env, "LocalEvent", "ILL", h, title, message);
}

JNIEXPORT void GPA(pushAccelerometerValues)(JNIEnv *env, jobject thiz, jint h, jfloat x, jfloat y, jfloat z)
{
	record(env, "pushAccelerometerValues", "IFFF", h, (double)x, (double)y, (double)z);
}

JNIEXPORT void GPA(javaToNativeFacebook)(JNIEnv *env, jobject thiz, jint h, jint event, jint status, jbyteArray data, jobjectArray chars)
{
	record(env, "javaToNativeFacebook", "IIILL", h, event, status, data, chars);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluMovieActivity_OnMovieComplete(JNIEnv *env, jobject thiz, jlong event)
{
	record(env, "OnMovieComplete", "J", event);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluNotificationService_handlePushNotification(JNIEnv *env, jobject thiz, jint id, jstring alert)
{
	record(env, "handlePushNotification", "IL", id, alert);
}

/* Every IAP event is accepted. */
JNIEXPORT jint JNICALL Java_com_nordanix_android_iap_IAPJava_iapCallbackEvent(JNIEnv *env, jclass cls, jint id, jint errorcode, jbyteArray data)
{
	record(env, "iapCallbackEvent", "IIL", id, errorcode, data);
	return 1;
}

/* Every NFC payload is consumed. */
JNIEXPORT jboolean JNICALL Java_com_nordanix_android_GluBeam_onIncomingNFCDataReceived(JNIEnv *env, jclass cls, jbyteArray payload)
{
	record(env, "onIncomingNFCDataReceived", "L", payload);
	return JNI_TRUE;
}
