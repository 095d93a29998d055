/*
 * Clears temporary files left in the cache by earlier runs each time the process starts. Image
 * work directories are cleared first, then OPDS temp files.
 */
package kz.sellevex.pdf;

import android.app.Application;

import java.io.File;
import java.io.IOException;

public final class ReaderApplication extends Application {
    @Override public final void onCreate() {
        super.onCreate();
        // Remove leftover book-* image work directories under reader-images,
        // deleting only image-* artifacts that are direct children of them.
        var imageRoot = new File(getCacheDir(), "reader-images");
        var staleWorkDirectories = imageRoot.listFiles();
        if (staleWorkDirectories != null) for (var directory : staleWorkDirectories) try {
            // Comparing canonical parents skips entries that only appear under reader-images
            // through a link, so deletion stays inside the real directory.
            if (directory.getName().startsWith("book-")
                    && directory.isDirectory()
                    && directory.getCanonicalFile().getParentFile()
                    .equals(imageRoot.getCanonicalFile())) {
                var imageArtifacts = directory.listFiles();
                if (imageArtifacts != null) {
                    for (var artifact : imageArtifacts) {
                        if (artifact.isFile()
                                && artifact.getName().matches("image-.*\\.(image|base64)")
                                && artifact.getCanonicalFile().getParentFile()
                                .equals(directory.getCanonicalFile())) artifact.delete();
                    }
                    // The directory goes away only if it ended up empty, since deleting a
                    // directory that still has entries fails.
                    directory.delete();
                }
            }
        } catch (IOException ignored) {
            // Best effort only; skip this entry.
        }

        // Remove leftover opds-*.tmp files that are direct children of the cache directory.
        File cacheDirectory = getCacheDir();
        var staleCacheArtifacts = cacheDirectory.listFiles();
        // Unlike the image loop, one canonicalization failure here ends the whole sweep instead of
        // skipping a single entry.
        if (staleCacheArtifacts != null) try {
            File cacheRoot = cacheDirectory.getCanonicalFile();
            for (var artifact : staleCacheArtifacts) {
                // Matches opds-42.tmp and opds--42.tmp but not opds-x.tmp.
                if (artifact.getName().matches("opds--?[0-9]+\\.tmp") && artifact.isFile()
                        && cacheRoot.equals(artifact.getCanonicalFile().getParentFile())) {
                    artifact.delete();
                }
            }
        } catch (IOException ignored) {
            // Canonical-path validation failed; stop cleaning up.
        }
    }
}
