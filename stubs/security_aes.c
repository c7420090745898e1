/*
 * Stand-in for the native AES library that SecurityAes loads by name: the original is outside
 * code that can't be had. It does the work with OpenSSL's AES in ECB mode.
 * encryptByte/decryptByte: a 16-byte key chosen by camID ("" is this stand-in's own public key,
 * any other camID its UTF-8 bytes zero-padded or cut to 16), PKCS#7 padding when the flag is set.
 * encryptByteKey/decryptByteKey: the raw key (16, 24 or 32 bytes), with padding.
 * Any failure returns null.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char PUBLIC_KEY[16] = {
    0x3a, 0x91, 0x5c, 0x07, 0xe4, 0x28, 0xb6, 0x4d, 0x10, 0xf3, 0x6e, 0x85, 0x2b, 0xc9, 0x57, 0xa0
};

static jbyteArray crypt(JNIEnv *env, jbyteArray datain, jint szin, const unsigned char *key,
                        int keylen, int padding, int encrypt) {
    const EVP_CIPHER *cipher = keylen == 16 ? EVP_aes_128_ecb()
                             : keylen == 24 ? EVP_aes_192_ecb()
                             : keylen == 32 ? EVP_aes_256_ecb() : NULL;
    if (cipher == NULL || datain == NULL || szin < 0 || szin > (*env)->GetArrayLength(env, datain)) {
        return NULL;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, datain, NULL);
    unsigned char out[szin + 16];
    int len = 0, last = 0, ok = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx != NULL && EVP_CipherInit_ex(ctx, cipher, NULL, key, NULL, encrypt)
        && EVP_CIPHER_CTX_set_padding(ctx, padding)
        && EVP_CipherUpdate(ctx, out, &len, (unsigned char *) in, szin)
        && EVP_CipherFinal_ex(ctx, out + len, &last)) {
        ok = 1;
    }
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, datain, in, JNI_ABORT);
    if (!ok) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, len + last);
    (*env)->SetByteArrayRegion(env, result, 0, len + last, (jbyte *) out);
    return result;
}

static jbyteArray cryptCamId(JNIEnv *env, jbyteArray datain, jint szin, jboolean padding,
                             jstring camID, int encrypt) {
    unsigned char key[16] = {0};
    const char *id = camID == NULL ? NULL : (*env)->GetStringUTFChars(env, camID, NULL);
    if (id == NULL || id[0] == '\0') {
        memcpy(key, PUBLIC_KEY, 16);
    } else {
        size_t n = strlen(id);
        memcpy(key, id, n < 16 ? n : 16);
    }
    if (id != NULL) {
        (*env)->ReleaseStringUTFChars(env, camID, id);
    }
    return crypt(env, datain, szin, key, 16, padding, encrypt);
}

static jbyteArray cryptKey(JNIEnv *env, jbyteArray datain, jint szin, jbyteArray keyin, int encrypt) {
    if (keyin == NULL) {
        return NULL;
    }
    jsize keylen = (*env)->GetArrayLength(env, keyin);
    unsigned char key[32];
    if (keylen > 32) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, keyin, 0, keylen, (jbyte *) key);
    return crypt(env, datain, szin, key, keylen, 1, encrypt);
}

JNIEXPORT jbyteArray JNICALL Java_syledex_zenlavex_com_securitylibrary_SecurityAes_encryptByte(
        JNIEnv *env, jclass cls, jbyteArray datain, jint szin, jboolean b, jstring camID) {
    return cryptCamId(env, datain, szin, b, camID, 1);
}

JNIEXPORT jbyteArray JNICALL Java_syledex_zenlavex_com_securitylibrary_SecurityAes_decryptByte(
        JNIEnv *env, jclass cls, jbyteArray datain, jint szin, jboolean b, jstring camID) {
    return cryptCamId(env, datain, szin, b, camID, 0);
}

JNIEXPORT jbyteArray JNICALL Java_syledex_zenlavex_com_securitylibrary_SecurityAes_encryptByteKey(
        JNIEnv *env, jclass cls, jbyteArray datain, jint szin, jbyteArray key) {
    return cryptKey(env, datain, szin, key, 1);
}

JNIEXPORT jbyteArray JNICALL Java_syledex_zenlavex_com_securitylibrary_SecurityAes_decryptByteKey(
        JNIEnv *env, jclass cls, jbyteArray datain, jint szin, jbyteArray key) {
    return cryptKey(env, datain, szin, key, 0);
}

JNIEXPORT jboolean JNICALL Java_syledex_zenlavex_com_securitylibrary_SecurityAes_nativeIsPk(
        JNIEnv *env, jclass cls, jstring camID) {
    return camID == NULL || (*env)->GetStringUTFLength(env, camID) == 0;
}
