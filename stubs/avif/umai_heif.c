/*
 * JNI side of the HeifCoder stand-in (stubs/avif) over libheif: the size of the primary image of
 * a HEIC/HEIF/AVIF file, and that image decoded and scaled to a given size as
 * {width, height, ARGB pixels...}.
 */
#include <jni.h>
#include <stdlib.h>
#include <libheif/heif.h>

static struct heif_image_handle *open_primary(JNIEnv *env, jbyteArray data, struct heif_context **ctx, jbyte **bytes) {
    struct heif_image_handle *handle = NULL;
    *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    *ctx = heif_context_alloc();
    struct heif_error err = heif_context_read_from_memory_without_copy(*ctx, *bytes, (size_t) (*env)->GetArrayLength(env, data), NULL);
    if (err.code == heif_error_Ok) err = heif_context_get_primary_image_handle(*ctx, &handle);
    if (err.code != heif_error_Ok) {
        heif_context_free(*ctx);
        (*env)->ReleaseByteArrayElements(env, data, *bytes, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Не удалось прочитать изображение.");
        return NULL;
    }
    return handle;
}

static void close_primary(JNIEnv *env, jbyteArray data, struct heif_context *ctx, jbyte *bytes, struct heif_image_handle *handle) {
    heif_image_handle_release(handle);
    heif_context_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jintArray JNICALL Java_com_radzivon_bartoshyk_avif_coder_HeifCoder_sizeNative(JNIEnv *env, jclass cls, jbyteArray data) {
    struct heif_context *ctx;
    jbyte *bytes;
    struct heif_image_handle *handle = open_primary(env, data, &ctx, &bytes);
    if (!handle) return NULL;
    jint size[2] = { heif_image_handle_get_width(handle), heif_image_handle_get_height(handle) };
    close_primary(env, data, ctx, bytes, handle);
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_radzivon_bartoshyk_avif_coder_HeifCoder_decodeNative(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height) {
    struct heif_context *ctx;
    jbyte *bytes;
    struct heif_image_handle *handle = open_primary(env, data, &ctx, &bytes);
    if (!handle) return NULL;
    struct heif_image *image = NULL, *scaled = NULL;
    struct heif_error err = heif_decode_image(handle, &image, heif_colorspace_RGB, heif_chroma_interleaved_RGBA, NULL);
    if (err.code == heif_error_Ok) err = heif_image_scale_image(image, &scaled, width, height, NULL);
    if (image) heif_image_release(image);
    close_primary(env, data, ctx, bytes, handle);
    if (err.code != heif_error_Ok) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Не удалось прочитать изображение.");
        return NULL;
    }
    int stride;
    const uint8_t *plane = heif_image_get_plane_readonly(scaled, heif_channel_interleaved, &stride);
    size_t count = (size_t) width * height + 2;
    jint *out = malloc(count * sizeof(jint));
    if (!out) {
        heif_image_release(scaled);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "HEIF image");
        return NULL;
    }
    out[0] = width;
    out[1] = height;
    for (int y = 0; y < height; y++) {
        const uint8_t *p = plane + (size_t) y * stride;
        for (int x = 0; x < width; x++, p += 4)
            out[2 + (size_t) y * width + x] = (jint) ((uint32_t) p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
    }
    heif_image_release(scaled);
    jintArray result = (*env)->NewIntArray(env, (jsize) count);
    if (result) (*env)->SetIntArrayRegion(env, result, 0, (jsize) count, out);
    free(out);
    return result;
}
