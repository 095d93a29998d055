/*
 * Writes a minimal Kindle book byte by byte and opens it through DocumentSession to check the
 * parsed result. The mobi helper lays out a Palm database header, a record index and the records.
 * chaptersWithImagesInlined then checks the first section's title and HTML, and refusedFiles
 * checks the size limit and non-MOBI input. Each test writes into its own temporary folder, which
 * is also passed as the session's working directory.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.reader.DocumentReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kindle books opened through DocumentSession and libmobi, on a MOBI the test writes. */
@RunWith(RobolectricTestRunner.class)
public class MobiContentTest {
    /**
     * The rule creates a fresh folder for each test and deletes it afterward, so the book files
     * and anything DocumentSession writes under getRoot() do not outlive the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An uncompressed (PalmDOC) MOBI 6 book: one text record, then one record per image. */
    static byte[] mobi(String html, byte[]... images) {
        byte[] text = html.getBytes(StandardCharsets.UTF_8), title = "Book".getBytes(StandardCharsets.US_ASCII);
        // Record 0 is the 16-byte PalmDOC header, then a MOBI header of length 0xe8, then the
        // title; the header's title offset field below points at 16 + 0xe8.
        ByteBuffer rec0 = ByteBuffer.allocate(16 + 0xe8 + title.length);
        rec0.putShort((short) 1).putShort((short) 0).putInt(text.length).putShort((short) 1).putShort((short) 4096).putInt(0);
        rec0.put("MOBI".getBytes(StandardCharsets.US_ASCII)).putInt(0xe8).putInt(2).putInt(65001).putInt(1).putInt(6);
        while (rec0.position() < 16 + 0x40) rec0.putInt(-1);
        rec0.putInt(2).putInt(16 + 0xe8).putInt(title.length).putInt(9).putInt(0).putInt(0).putInt(6).putInt(2);
        rec0.position(16 + 0x98);
        rec0.putInt(-1).position(16 + 0xb0);
        rec0.putShort((short) 1).putShort((short) 1).putInt(1).putInt(-1).putInt(0).putInt(-1).putInt(0).position(16 + 0xe4);
        rec0.putInt(-1).put(title);
        byte[][] records = new byte[2 + images.length][];
        records[0] = rec0.array();
        records[1] = text;
        // Images follow the text as records 2 onward; the test's recindex "00001" is expected to
        // resolve to the first of them.
        System.arraycopy(images, 0, records, 2, images.length);
        // The Palm header takes 78 bytes, each record entry 8 more, and 2 gap bytes precede the
        // first record; with one image there are 3 records, so the first starts at 78 + 24 + 2 =
        // 104.
        int offset = 78 + 8 * records.length + 2;
        ByteBuffer out = ByteBuffer.allocate(offset + Arrays.stream(records).mapToInt(r -> r.length).sum());
        // The database name is the title padded with zeros to 32 bytes; the type and creator
        // follow at byte 60.
        out.put(Arrays.copyOf(title, 32)).position(60);
        out.put("BOOKMOBI".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putShort((short) records.length);
        // Each entry gives the record's absolute offset and uses its index as the unique id; the
        // update clause advances offset by the record just listed.
        for (int i = 0; i < records.length; offset += records[i].length, i++) out.putInt(offset).putInt(i);
        out.position(out.position() + 2);
        for (byte[] r : records) out.put(r);
        return out.array();
    }

    @Test public void chaptersWithImagesInlined() throws Exception {
        byte[] png = ArchivesTest.image("png", 4, 4, 0xff0000);
        File file = tmp.newFile("book.mobi");
        Files.write(file.toPath(), mobi("<html><body><h1>Глава</h1><p>Текст <img recindex=\"00001\"/>"
                + "<img src=\"missing.gif\"/></p><script>x()</script></body></html>", png));
        DocumentReader book;
        // The session is closed before the assertions on book, so the parsed sections must stay
        // usable after close.
        try (DocumentSession session = new DocumentSession(file, "mobi", tmp.getRoot(), false)) {
            assertEquals(1, session.pageCount);
            book = session.book;
        }
        assertEquals("Глава", book.sections.get(0).title);
        String html = book.sections.get(0).html;
        assertTrue(html, html.contains("<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\">"));
        // The image whose src does not resolve keeps only a bare img tag, and the script element
        // is gone entirely.
        assertTrue(html, html.contains("<img>") && !html.contains("script"));
    }

    /** Over 64 MB is refused before reading; a file that is not a MOBI gives libmobi's IOException. */
    @Test public void refusedFiles() throws Exception {
        File big = tmp.newFile("big.azw3");
        // setLength extends the file to one byte past 64 MB without writing any data, which is
        // enough for the size check to refuse it.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(64L * 1024 * 1024 + 1); }
        IOException e = assertThrows(IOException.class, () -> new DocumentSession(big, "azw3", tmp.getRoot(), false));
        assertEquals("Kindle book exceeds 64 MB", e.getMessage());
        File fake = tmp.newFile("fake.mobi");
        Files.write(fake.toPath(), "not a kindle book".getBytes(StandardCharsets.US_ASCII));
        // Only the exception type is checked for a file that is not a MOBI.
        assertThrows(IOException.class, () -> new DocumentSession(fake, "mobi", tmp.getRoot(), false));
    }
}
