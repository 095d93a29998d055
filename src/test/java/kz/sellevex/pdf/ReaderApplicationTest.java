/*
 * Builds leftover files in the cache directory, runs ReaderApplication.onCreate and checks which
 * ones it deletes. Image files under book-* folders and opds-<number>.tmp files go. Other names,
 * other folders and files reached through a symbolic link stay.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderApplicationTest {
    /**
     * Creates dir if needed and writes a one-byte file in it.
     */
    private static File touch(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[] {1});
        return f;
    }

    @Test
    public void startDeletesOnlyLeftoverImageAndOpdsFiles() throws Exception {
        ReaderApplication app = (ReaderApplication) RuntimeEnvironment.getApplication();
        File cache = app.getCacheDir();
        File images = new File(cache, "reader-images");
        File emptied = new File(images, "book-1");
        // book-1 holds only image-*.image and image-*.base64 files, so once they go the folder is
        // removed too; book-2 holds a file of another name and survives.
        File image = touch(emptied, "image-3.image");
        File base64 = touch(emptied, "image-4.base64");
        File kept = new File(images, "book-2");
        File other = touch(kept, "cover.png");
        File notBook = touch(new File(images, "other"), "image-5.image");
        File linked = new File(images, "book-link");
        File outside = touch(new File(cache, "outside"), "image-6.image");
        // book-link matches the book-* pattern but points outside reader-images, and the file
        // behind it must survive.
        Files.createSymbolicLink(linked.toPath(), outside.getParentFile().toPath());
        File opds = touch(cache, "opds-42.tmp");
        // A negative number still counts as a number, while the non-numeric suffix of opds-x.tmp
        // does not.
        File opdsNeg = touch(cache, "opds--7.tmp");
        File opdsOther = touch(cache, "opds-x.tmp");

        // onCreate is called again by hand because Robolectric ran it before these files existed.
        app.onCreate();

        assertFalse(image.exists());
        assertFalse(base64.exists());
        assertFalse(emptied.exists());
        assertTrue(other.exists());
        assertTrue(kept.exists());
        assertTrue(notBook.exists());
        assertTrue(outside.exists());
        assertFalse(opds.exists());
        assertFalse(opdsNeg.exists());
        assertTrue(opdsOther.exists());
    }
}
