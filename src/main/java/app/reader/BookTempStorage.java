/*
 * Owns a private directory of temporary image files for one book and deletes them all on close.
 * The static helpers lock the same instance as the synchronized methods, so creating a file cannot
 * interleave with close. After close, createImageFile throws and openImage returns null.
 */
package app.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public final class BookTempStorage implements AutoCloseable {
    public final File directory;
    public final HashSet<File> files = new HashSet<>();
    public final HashMap<String, CacheEntry> entries = new HashMap<>();
    public boolean closed;

    public BookTempStorage(File cacheRoot) throws IOException {
        // The cache root is created if it is missing; createTempFile supplies a unique name, and
        // that file is then deleted and recreated as a directory.
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs())
            throw new IOException("Cannot create private image cache.");
        File directory = File.createTempFile("book-", "", cacheRoot);
        if (!directory.delete() || !directory.mkdir())
            throw new IOException("Cannot create private book directory.");
        this.directory = directory;
    }

    public final synchronized FileInputStream openImage(String key) throws FileNotFoundException {
        CacheEntry entry = entries.get(key);
        // Returns null, not an exception, for a closed storage or an unknown key.
        return closed || entry == null ? null : new FileInputStream(entry.file);
    }

    @Override
    public final synchronized void close() {
        closed = true;
        entries.clear();
        // Only files recorded in files are deleted; the directory delete then fails without error
        // if anything else remains inside it.
        for (File file : files) file.delete();
        files.clear();
        directory.delete();
    }

    public static File createImageFile(BookTempStorage storage, String suffix) throws IOException {
        synchronized (storage) {
            if (storage.closed) throw new IOException("Book closed.");
            File file = File.createTempFile("image-", suffix, storage.directory);
            storage.files.add(file);
            return file;
        }
    }

    public static void deleteImageFile(BookTempStorage storage, File file) {
        synchronized (storage) {
            // A file leaves the set only if deletion succeeded, so close tries again to delete any
            // file that could not be removed here.
            if (file == null || !file.delete()) return;
            storage.files.remove(file);
        }
    }
}
