/*
 * Serves read-only access to stored documents as a content provider. Every entry point first maps
 * the URI's last path segment to a file under the app's documents directory through resolveFile.
 * It then reports the file's type, opens a read-only descriptor, or builds a one-row cursor with
 * its name and size. Inserts, updates and deletes always throw.
 */
package kz.sellevex.pdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.reader.FileNameUtil;

public final class PdfProvider extends ContentProvider {
    public final File resolveFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A null or non-matching segment is reported as not found before any path is built.
        if (name == null || !name.matches(FileNameUtil.FILE_NAME_PATTERN)) throw new FileNotFoundException();
        var file = new File(getContext().getFilesDir(), "documents/" + name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public final boolean onCreate() { return true; }

    @Override public final String getType(Uri uri) {
        // Any failure to resolve or detect the file, including not found, falls back to the
        // generic binary type.
        try { return FileNameUtil.mimeTypeOf(FileNameUtil.detectType(resolveFile(uri))); }
        catch (IOException ignored) { return "application/octet-stream"; }
    }

    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public final Cursor query(Uri uri, String[] columns, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // A file that cannot be resolved yields a null cursor instead of an exception.
        try {
            File file = resolveFile(uri);
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            var cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            String name = getContext().getSharedPreferences("reader", Context.MODE_PRIVATE)
                    .getString("name:" + file.getName(), "document.pdf");
            // Requested columns other than display name and size stay null in the row.
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = name;
                if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row); return cursor;
        } catch (IOException ignored) { return null; }
    }

    @Override public final Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public final int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public final int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
