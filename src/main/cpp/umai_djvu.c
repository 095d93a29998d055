/*
 * JNI side of kz.sellevex.pdf.DjvuDocument over libdjvulibre's ddjvuapi: open a document, count
 * its pages, read a page's size and render a page into an ARGB_8888 Bitmap. The pixels reach the
 * Bitmap through its own setPixels method, so no AndroidBitmap_* call is needed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libdjvu/ddjvuapi.h>

typedef struct { ddjvu_context_t *ctx; ddjvu_document_t *doc; } djvu_handle;

static void throw_io(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

/* Waits for one message and drops every pending one. */
static void pump(ddjvu_context_t *ctx) {
    ddjvu_message_wait(ctx);
    while (ddjvu_message_peek(ctx)) ddjvu_message_pop(ctx);
}

JNIEXPORT jlong JNICALL Java_kz_sellevex_pdf_DjvuDocument_openNative(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    djvu_handle *h = calloc(1, sizeof *h);
    h->ctx = ddjvu_context_create("umai");
    h->doc = ddjvu_document_create_by_filename_utf8(h->ctx, name, 1);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (h->doc) while (!ddjvu_document_decoding_done(h->doc)) pump(h->ctx);
    if (!h->doc || ddjvu_document_decoding_error(h->doc)) {
        if (h->doc) ddjvu_document_release(h->doc);
        ddjvu_context_release(h->ctx);
        free(h);
        throw_io(env, "Не удалось открыть DjVu.");
        return 0;
    }
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_kz_sellevex_pdf_DjvuDocument_closeNative(JNIEnv *env, jclass cls, jlong handle) {
    djvu_handle *h = (djvu_handle *) (intptr_t) handle;
    ddjvu_document_release(h->doc);
    ddjvu_context_release(h->ctx);
    free(h);
}

JNIEXPORT jint JNICALL Java_kz_sellevex_pdf_DjvuDocument_countNative(JNIEnv *env, jclass cls, jlong handle) {
    return ddjvu_document_get_pagenum(((djvu_handle *) (intptr_t) handle)->doc);
}

JNIEXPORT jintArray JNICALL Java_kz_sellevex_pdf_DjvuDocument_sizeNative(JNIEnv *env, jclass cls, jlong handle, jint page) {
    djvu_handle *h = (djvu_handle *) (intptr_t) handle;
    ddjvu_pageinfo_t info;
    ddjvu_status_t status;
    while ((status = ddjvu_document_get_pageinfo(h->doc, page, &info)) < DDJVU_JOB_OK) pump(h->ctx);
    if (status != DDJVU_JOB_OK) {
        throw_io(env, "Не удалось прочитать страницу DjVu.");
        return NULL;
    }
    jint size[2] = { info.width, info.height };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNICALL Java_kz_sellevex_pdf_DjvuDocument_renderNative(JNIEnv *env, jclass cls, jlong handle, jint page, jobject target) {
    djvu_handle *h = (djvu_handle *) (intptr_t) handle;
    jclass bitmapClass = (*env)->GetObjectClass(env, target);
    int width = (*env)->CallIntMethod(env, target, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, target, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    ddjvu_page_t *p = ddjvu_page_create_by_pageno(h->doc, page);
    if (!p) { throw_io(env, "Не удалось прочитать страницу DjVu."); return; }
    while (!ddjvu_page_decoding_done(p)) pump(h->ctx);
    static unsigned int masks[4] = { 0xff0000, 0xff00, 0xff, 0xff000000 };
    ddjvu_format_t *format = ddjvu_format_create(DDJVU_FORMAT_RGBMASK32, 4, masks);
    ddjvu_format_set_row_order(format, 1);
    ddjvu_rect_t rect = { 0, 0, (unsigned) width, (unsigned) height };
    uint32_t *pixels = malloc((size_t) width * height * 4);
    int ok = pixels && !ddjvu_page_decoding_error(p);
    /* A page with nothing to draw renders nothing: it shows as white paper. */
    if (ok && !ddjvu_page_render(p, DDJVU_RENDER_COLOR, &rect, &rect, format, (unsigned long) width * 4, (char *) pixels))
        memset(pixels, 0xff, (size_t) width * height * 4);
    ddjvu_format_release(format);
    ddjvu_page_release(p);
    if (!ok) {
        free(pixels);
        throw_io(env, "Не удалось прочитать страницу DjVu.");
        return;
    }
    for (size_t i = 0; i < (size_t) width * height; i++) pixels[i] |= 0xff000000u;
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array) {
        (*env)->SetIntArrayRegion(env, array, 0, width * height, (jint *) pixels);
        (*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                array, 0, width, 0, 0, width, height);
    }
    free(pixels);
}
