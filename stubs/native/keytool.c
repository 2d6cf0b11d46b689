/*
 * Stand-in for the native key tool (libkeytool.so) behind
 * com.zenrevik.tskit.utils.crypt.KeyToolJNI.getCipher, which no package registry serves.
 * It enciphers the query text with a key of its own (not the maker's): each UTF-8 byte is XORed
 * with the repeated bytes of STAND_IN_KEY. The content server stand-in
 * (stubs/server/java/stubs/server/AudioHost.java) reads it back with the same key.
 *
 * Build: gcc -shared -fPIC -I<jdk>/include -I<jdk>/include/linux -o libkeytool.so keytool.c
 */
#include <jni.h>
#include <string.h>

static const char STAND_IN_KEY[] = "stand-in-keytool";

JNIEXPORT jbyteArray JNICALL
Java_com_zenrevik_tskit_utils_crypt_KeyToolJNI_getCipher(JNIEnv *env, jclass cls, jobject context,
                                                        jstring nonSecret) {
    (void) cls;
    (void) context;
    if (nonSecret == NULL) {
        return (*env)->NewByteArray(env, 0);
    }
    /* GetStringUTFChars gives modified UTF-8; the queries are URL text, so it equals UTF-8 here */
    const char *text = (*env)->GetStringUTFChars(env, nonSecret, NULL);
    if (text == NULL) {
        return NULL;
    }
    jsize len = (jsize) strlen(text);
    size_t keyLen = sizeof(STAND_IN_KEY) - 1;
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
        for (jsize i = 0; i < len; i++) {
            bytes[i] = (jbyte) (text[i] ^ STAND_IN_KEY[i % keyLen]);
        }
        (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    }
    (*env)->ReleaseStringUTFChars(env, nonSecret, text);
    return out;
}
