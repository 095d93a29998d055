/*
 * JNI side of kz.sellevex.pdf.MobiContent over libmobi: reads a MOBI/AZW/AZW3 book and returns
 * alternating names and bytes of its reconstructed parts, under the names libmobi writes into the
 * links it rebuilds: part%05zu.html for markup, flow%05zu.<ext> and resource%05zu.<ext>.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <mobi.h>

/* NULL, with nothing allocated, while an exception (an OutOfMemoryError) is pending. */
static jbyteArray bytes(JNIEnv *env, const void *data, size_t size) {
    jbyteArray array = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewByteArray(env, (jsize) size);
    if (array) (*env)->SetByteArrayRegion(env, array, 0, (jsize) size, data);
    return array;
}

/* Appends the name/bytes pairs of one list of parts, from index 2 * at; returns the new count. */
static int add_parts(JNIEnv *env, jobjectArray out, int at, const MOBIPart *part, const char *prefix) {
    char name[64];
    for (; part; part = part->next, at++) {
        if (out) {
            MOBIFileMeta meta = mobi_get_filemeta_by_type(part->type);
            snprintf(name, sizeof name, "%s%05zu.%s", prefix, part->uid, meta.extension);
            jbyteArray key = bytes(env, name, strlen(name)), value = bytes(env, part->data, part->size);
            if (!value) return at;
            (*env)->SetObjectArrayElement(env, out, 2 * at, key);
            (*env)->SetObjectArrayElement(env, out, 2 * at + 1, value);
            /* A book has many parts: free each pair's local references, as the table is small on Android. */
            (*env)->DeleteLocalRef(env, key);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    return at;
}

JNIEXPORT jobjectArray JNICALL Java_kz_sellevex_pdf_MobiContent_readNative(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    MOBIData *m = mobi_init();
    MOBI_RET ret = mobi_load_filename(m, name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    const char *error = NULL;
    MOBIRawml *rawml = NULL;
    if (ret != MOBI_SUCCESS) error = "Не удалось прочитать книгу Kindle.";
    else if (mobi_is_encrypted(m)) error = "Книга Kindle защищена DRM.";
    else if (!(rawml = mobi_init_rawml(m)) || mobi_parse_rawml(rawml, m) != MOBI_SUCCESS) error = "Не удалось прочитать книгу Kindle.";
    jobjectArray out = NULL;
    if (!error) {
        int count = add_parts(env, NULL, 0, rawml->markup, "part");
        count = add_parts(env, NULL, count, rawml->flow, "flow");
        count = add_parts(env, NULL, count, rawml->resources, "resource");
        out = (*env)->NewObjectArray(env, 2 * count, (*env)->FindClass(env, "[B"), NULL);
        if (out) {
            count = add_parts(env, out, 0, rawml->markup, "part");
            count = add_parts(env, out, count, rawml->flow, "flow");
            add_parts(env, out, count, rawml->resources, "resource");
        }
    }
    if (rawml) mobi_free_rawml(rawml);
    mobi_free(m);
    if (error) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
    return out;
}
