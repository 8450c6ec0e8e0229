/*
 * Stand-in for the game's native library, which provides Downloader.nativeAuthHeaders in the game.
 * It is not the game's code: it returns one "Name: value" line whose value is an FNV-1a hash of
 * the method and the URL, so every request carries a header that depends on both. The build makes
 * target/libtellefenauth.so from it; the start and the tests load it with System.load.
 */
#include <jni.h>
#include <stdio.h>

static unsigned long long mix(JNIEnv *env, jstring str, unsigned long long h)
{
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    for (const char *p = s; p != NULL && *p; p++) h = (h ^ (unsigned char) *p) * 1099511628211ULL;
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, str, s);
    return (h ^ '\n') * 1099511628211ULL;
}

JNIEXPORT jstring JNICALL
Java_com_tellefen_client_Downloader_nativeAuthHeaders(JNIEnv *env, jclass cls, jstring method, jstring url)
{
    char line[64];
    snprintf(line, sizeof line, "X-Auth: %016llx", mix(env, url, mix(env, method, 14695981039346656037ULL)));
    return (*env)->NewStringUTF(env, line);
}
