/*
 * Checks the app's content provider at authority kz.sellevex.pdf.documents from the caller's side,
 * through a ContentResolver. Before each test a PDF is written under files/documents with a
 * 64-hex-character name, and its display name is saved in the "reader" preferences. The tests then
 * check the MIME type, read-only access, the OpenableColumns query and which requests are refused.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfProviderTest {
    /**
     * Stored documents carry a name of 64 hexadecimal characters plus ".pdf"; the short name
     * "x.pdf" used below is refused.
     */
    private static final String NAME = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef.pdf";
    private final byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
    private Context context;
    private ContentResolver resolver;

    @Before
    public void store() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        File dir = new File(context.getFilesDir(), "documents");
        dir.mkdirs();
        Files.write(new File(dir, NAME).toPath(), pdf);
        // The DISPLAY_NAME returned by a query is looked up under the key "name:" plus the stored
        // file name.
        context.getSharedPreferences("reader", 0).edit().putString("name:" + NAME, "Отчёт.pdf").apply();
    }

    private static Uri uri(String name) {
        return Uri.parse("content://kz.sellevex.pdf.documents/" + name);
    }

    @Test
    public void anotherAppReadsAStoredDocument() throws Exception {
        assertEquals("application/pdf", resolver.getType(uri(NAME)));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri(NAME), "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
        try (Cursor c = resolver.query(uri(NAME), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Отчёт.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the stored file's length, here the 15 bytes of pdf.
            assertEquals(pdf.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void badNamesMissingFilesAndWritesAreRefused() throws Exception {
        // Swapping every '0' for 'f' keeps the name's form but matches no stored file.
        String missing = NAME.replace('0', 'f');
        // An encoded "../" that would reach the preferences file returns null instead of a cursor.
        assertNull(resolver.query(uri("..%2Fshared_prefs%2Freader.xml"), null, null, null, null));
        assertNull(resolver.query(uri(missing), null, null, null, null));
        // A missing file still gets a type, the generic octet-stream one.
        assertEquals("application/octet-stream", resolver.getType(uri(missing)));
        // Write modes on a stored file, a missing file and a name not of the stored form must each
        // throw FileNotFoundException.
        for (String[] call : new String[][] {{NAME, "w"}, {NAME, "rw"}, {missing, "r"}, {"x.pdf", "r"}}) {
            try {
                // close runs only if the open succeeded, and fail then reports the name and mode.
                resolver.openFileDescriptor(uri(call[0]), call[1]).close();
                fail(call[0] + " " + call[1]);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
