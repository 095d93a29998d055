/*
 * JNI side of kz.sellevex.pdf.TiffReader over libtiff: the page count of a file, and one page as
 * {width, height, ARGB pixels...}, scaled down (nearest neighbour) so neither side exceeds
 * maxDimension when it is positive.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <tiffio.h>

JNIEXPORT jint JNICALL Java_kz_sellevex_pdf_TiffReader_count(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    TIFF *tif = TIFFOpen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!tif) return 0;
    jint count = TIFFNumberOfDirectories(tif);
    TIFFClose(tif);
    return count;
}

JNIEXPORT jintArray JNICALL Java_kz_sellevex_pdf_TiffReader_pixels(JNIEnv *env, jclass cls, jstring path, jint page, jint maxDimension) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    TIFF *tif = TIFFOpen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    uint32_t w = 0, h = 0, *raster = NULL;
    int ok = tif && TIFFSetDirectory(tif, (tdir_t) page)
            && TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &w) && TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &h)
            && (raster = _TIFFmalloc((tmsize_t) w * h * 4)) != NULL
            && TIFFReadRGBAImageOriented(tif, w, h, raster, ORIENTATION_TOPLEFT, 0);
    if (tif) TIFFClose(tif);
    if (!ok) {
        if (raster) _TIFFfree(raster);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "Не удалось прочитать изображение.");
        return NULL;
    }
    uint32_t largest = w > h ? w : h, ow = w, oh = h;
    if (maxDimension > 0 && largest > (uint32_t) maxDimension) {
        ow = (uint32_t) ((uint64_t) w * maxDimension / largest);
        oh = (uint32_t) ((uint64_t) h * maxDimension / largest);
        if (ow < 1) ow = 1;
        if (oh < 1) oh = 1;
    }
    jint *out = malloc(((size_t) ow * oh + 2) * sizeof(jint));
    if (!out) {
        _TIFFfree(raster);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "TIFF page");
        return NULL;
    }
    out[0] = ow;
    out[1] = oh;
    for (uint32_t y = 0; y < oh; y++) {
        const uint32_t *row = raster + (size_t) ((uint64_t) y * h / oh) * w;
        for (uint32_t x = 0; x < ow; x++) {
            uint32_t p = row[(uint64_t) x * w / ow];
            out[2 + (size_t) y * ow + x] = (jint) (TIFFGetA(p) << 24 | TIFFGetR(p) << 16 | TIFFGetG(p) << 8 | TIFFGetB(p));
        }
    }
    _TIFFfree(raster);
    jintArray result = (*env)->NewIntArray(env, (jsize) ((size_t) ow * oh + 2));
    if (result) (*env)->SetIntArrayRegion(env, result, 0, (jsize) ((size_t) ow * oh + 2), out);
    free(out);
    return result;
}
