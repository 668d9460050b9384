/*
 * Stand-in for the native SSL VPN engine libsslvpn, which com.belsario.SslVpn loads and drives
 * through its native methods. Each JNI function hands its call to the Java stand-in engine,
 * stub.SslVpnEngine (stubs/java/stub/SslVpnEngine.java). FindClass runs from the native method's
 * thread, so it finds the engine through the class loader of com.belsario.SslVpn.
 */
#include <jni.h>

static jclass engine(JNIEnv *env)
{
    return (*env)->FindClass(env, "stub/SslVpnEngine");
}

JNIEXPORT jlong JNICALL Java_com_belsario_SslVpn_create(JNIEnv *env, jclass cls, jstring host,
                                                        jint port, jstring config)
{
    jclass type = engine(env);
    if (type == NULL) {
        return 0;
    }
    jmethodID create = (*env)->GetStaticMethodID(env, type, "create",
                                                 "(Ljava/lang/String;ILjava/lang/String;)J");
    return create == NULL ? 0 : (*env)->CallStaticLongMethod(env, type, create, host, port, config);
}

static void hand_on(JNIEnv *env, const char *name, jlong handle)
{
    jclass type = engine(env);
    if (type == NULL) {
        return;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, type, name, "(J)V");
    if (method != NULL) {
        (*env)->CallStaticVoidMethod(env, type, method, handle);
    }
}

#define HAND_ON(native, name)                                                                 \
    JNIEXPORT void JNICALL Java_com_belsario_SslVpn_##native(JNIEnv *env, jclass cls,         \
                                                             jlong handle)                    \
    {                                                                                         \
        hand_on(env, name, handle);                                                           \
    }

HAND_ON(authenticate, "authenticate")
HAND_ON(close_1connection, "closeConnection")
HAND_ON(connect, "connect")
HAND_ON(response_1available, "responseAvailable")
HAND_ON(run_1loop, "runLoop")
HAND_ON(destroy, "destroy")
