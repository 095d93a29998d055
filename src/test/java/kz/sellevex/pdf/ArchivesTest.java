/*
 * Writes images, comic archives, TIFF, DjVu and HEIF/AVIF files into a temporary folder, opens
 * each one through DocumentSession as the reader does, and checks the page count, the rendered
 * size and a sampled pixel colour. Images come from ImageIO or Robolectric's Bitmap, TIFF
 * sequences from ImageIO's writer, RAR archives from a byte layout built by hand, and DjVu, HEIC
 * and AVIF from the external tools c44, djvm and heif-enc, which must be on the path. render and
 * assertPageOrder hold the shared checks, and colours are compared per channel with a tolerance so
 * that lossy formats pass.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;


import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images, comic archives, TIFF, DjVu and HEIF/AVIF pages opened through DocumentSession, each on a file the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills a w by h RGB image with one colour and encodes it; ImageIO.write returns false when it
     * has no writer for format, and the assertion turns that into a failure.
     */
    static byte[] image(String format, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    /**
     * Writes data under name in the test folder and returns the file.
     */
    File write(String name, byte[] data) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Compares the blue, green and red bytes, each within 39 of the expected value; alpha is not
     * checked, so 0xffc81e1e matches an RGB pixel. For example, a JPEG pixel 0xc5201c passes,
     * being 3, 2 and 2 away.
     */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 40);
        }
    }

    /** Opens file as the reader does and renders page at targetWidth. */
    Bitmap render(File file, String type, int pages, int page, int targetWidth) throws IOException {
        // The page count is checked first, with type as the failure message, and the session is
        // closed after rendering.
        try (DocumentSession session = new DocumentSession(file, type, tmp.getRoot(), false)) {
            assertEquals(type, pages, session.pageCount);
            return session.renderPage(page, targetWidth);
        }
    }

    /**
     * Runs command in dir with the test's console as its output and fails unless it exits 0; a
     * missing tool makes start throw IOException.
     */
    static void run(File dir, String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    /** A single image is one page, decoded with a sample size that fits the target width. */
    @Test public void singleImages() throws Exception {
        // The WebP bytes come from Bitmap.compress instead of from image.
        Bitmap webp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        webp.eraseColor(0xffc81e1e);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        webp.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        for (String type : new String[] { "jpg", "png", "gif", "bmp", "webp" }) {
            byte[] data = type.equals("webp") ? out.toByteArray()
                    : image(type.equals("jpg") ? "jpeg" : type, 30, 20, 0xc81e1e);
            // Target width 8 for a 30 by 20 source.
            Bitmap bitmap = render(write("page." + type, data), type, 1, 0, 8);
            // Halving once gives 15 by 10, which is still at least 8 wide; halving again would
            // give 7, below the target.
            assertEquals(type, 15, bitmap.getWidth());
            assertEquals(type, 10, bitmap.getHeight());
            // Pixel 7,5 lies inside the 15 by 10 result.
            assertColor(0xffc81e1e, bitmap.getPixel(7, 5));
        }
    }

    @Test public void svg() throws Exception {
        // The red rectangle covers the left half of the 40-wide canvas.
        File file = write("page.svg", ("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
                + "<rect width='20' height='20' fill='#ff0000'/></svg>").getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = render(file, "svg", 1, 0, 10);
        // Rendered at half size, 20 by 10, so the red half ends at x 10: pixel 5,5 is red and
        // pixel 15,5 is the white background.
        assertEquals(20, bitmap.getWidth());
        assertEquals(10, bitmap.getHeight());
        assertColor(0xffff0000, bitmap.getPixel(5, 5));
        assertColor(0xffffffff, bitmap.getPixel(15, 5));
    }

    @Test public void multiPageTiff() throws Exception {
        File file = new File(tmp.getRoot(), "book.tiff");
        // Page 0 is 40 by 30 red, and page 1 is 20 by 60 blue.
        Files.write(file.toPath(), tiff(image("png", 40, 30, 0xff0000), image("png", 20, 60, 0x0000ff)));
        Bitmap page = render(file, "tiff", 2, 1, 30);
        // The expected size for page 1 is 10 by 30, each side half of its 20 by 60.
        assertEquals(10, page.getWidth());
        assertEquals(30, page.getHeight());
        assertColor(0xff0000ff, page.getPixel(5, 20));
    }

    static byte[] tiff(byte[]... pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Takes the first TIFF writer; next throws NoSuchElementException if there is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // A write sequence makes each byte array one page, in argument order.
            writer.prepareWriteSequence(null);
            for (byte[] page : pages) {
                writer.writeToSequence(new IIOImage(ImageIO.read(new ByteArrayInputStream(page)), null, null), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    /**
     * Expected colours of pages 0, 1 and 2.
     */
    static final int[] COLORS = { 0xffff0000, 0xff00ff00, 0xff0000ff };

    /**
     * Renders each page at width 8 and samples pixel 2,2 against the colour at the same index.
     */
    static void assertPageOrder(DocumentSession session) throws IOException {
        assertEquals(3, session.pageCount);
        for (int page = 0; page < 3; page++) assertColor(COLORS[page], session.renderPage(page, 8).getPixel(2, 2));
    }

    /** CBZ pages are the image entries in name order, whatever the case; a TIFF entry is a page too. */
    @Test public void cbz() throws Exception {
        File file = new File(tmp.getRoot(), "comic.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // readme.txt is not an image and must be skipped; sorted without regard to case, A.jpg
            // red, b.png green and C.tif blue become pages 0 to 2.
            for (String name : new String[] { "b.png", "A.jpg", "readme.txt", "C.tif" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("A.jpg") ? image("jpeg", 8, 8, 0xff0000)
                        : name.equals("b.png") ? image("png", 8, 8, 0x00ff00)
                        : name.equals("C.tif") ? tiff(image("png", 8, 8, 0x0000ff)) : new byte[1]);
            }
        }
        try (DocumentSession session = new DocumentSession(file, "cbz", tmp.getRoot(), false)) {
            assertPageOrder(session);
        }
    }

    /** A RAR 4 archive with stored (method 0x30) entries, which junrar reads but cannot write. */
    static byte[] rar(String[] names, byte[][] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive signature comes first, followed by a header block whose body is six zero
        // bytes.
        out.writeBytes(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
        block(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes(StandardCharsets.US_ASCII), data = contents[i];
            CRC32 crc = new CRC32();
            crc.update(data);
            // 25 fixed bytes come before the name: two 4-byte sizes, one byte, a 4-byte CRC, a
            // 4-byte time, two single bytes, a 2-byte name length and 4-byte attributes.
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(25 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The packed and unpacked sizes are both the data length because entries are stored,
            // followed by the data's CRC.
            h.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt(0x21 << 16).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            block(out, 0x74, 0x8000, h.array());
            // The stored data follows its header directly.
            out.writeBytes(data);
        }
        // An empty closing block.
        block(out, 0x7b, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one header block as a 2-byte CRC, then the type, 2-byte flags, a 2-byte size and the
     * body, with all numbers little-endian.
     */
    static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
        // The size counts the CRC bytes too: 7 covers the CRC, type, flags and size, so a 6-byte
        // body gives 13.
        int size = 7 + rest.length;
        byte[] head = new byte[5 + rest.length];
        head[0] = (byte) type;
        head[1] = (byte) flags;
        head[2] = (byte) (flags >> 8);
        head[3] = (byte) size;
        head[4] = (byte) (size >> 8);
        System.arraycopy(rest, 0, head, 5, rest.length);
        CRC32 crc = new CRC32();
        // The CRC covers everything after the CRC field, and only its low 16 bits are written.
        crc.update(head);
        out.write((int) crc.getValue());
        // The cast applies before the shift, so this writes bits 8 to 15; write keeps only the low
        // byte.
        out.write((int) crc.getValue() >> 8);
        out.writeBytes(head);
    }

    @Test public void cbr() throws Exception {
        // The names sort to 1.png red, 2.png green and 3.gif blue, and notes.txt is skipped.
        File file = write("comic.cbr", rar(new String[] { "2.png", "notes.txt", "3.gif", "1.png" },
                new byte[][] { image("png", 8, 8, 0x00ff00), new byte[1], image("gif", 8, 8, 0x0000ff),
                        image("png", 8, 8, 0xff0000) }));
        try (DocumentSession session = new DocumentSession(file, "cbr", tmp.getRoot(), false)) {
            assertPageOrder(session);
        }
    }

    /** Two pages made with djvulibre's c44 and djvm: red 100x150, then blue. */
    @Test public void djvu() throws Exception {
        File dir = tmp.getRoot();
        for (int page = 0; page < 2; page++) {
            // A binary PPM: an ASCII header, then raw RGB bytes for 100 by 150 pixels.
            write("p" + page + ".ppm", concat("P6 100 150 255\n".getBytes(StandardCharsets.US_ASCII),
                    pixels(100 * 150, page == 0 ? new byte[] { (byte) 255, 0, 0 } : new byte[] { 0, 0, (byte) 255 })));
            // Each page is encoded on its own, then djvm bundles both into book.djvu.
            run(dir, "c44", "p" + page + ".ppm", "p" + page + ".djvu");
        }
        run(dir, "djvm", "-c", "book.djvu", "p0.djvu", "p1.djvu");
        Bitmap page = render(new File(dir, "book.djvu"), "djvu", 2, 1, 50);
        // Page 1, at 100 by 150 with target 50, gives 50 by 75.
        assertEquals(50, page.getWidth());
        assertEquals(75, page.getHeight());
        assertColor(0xff0000ff, page.getPixel(25, 40));
    }

    /**
     * Repeats the colour triple count times, so rgb must hold 3 bytes.
     */
    static byte[] pixels(int count, byte[] rgb) {
        byte[] out = new byte[count * 3];
        for (int i = 0; i < out.length; i++) out[i] = rgb[i % 3];
        return out;
    }

    /**
     * Returns a new array holding a followed by b.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** HEIC and AVIF from libheif's heif-enc, through the HeifCoder stand-in. */
    @Test public void heicAndAvif() throws Exception {
        File dir = tmp.getRoot();
        write("red.png", image("png", 64, 48, 0xc81e1e));
        // The second call adds -A to produce the AVIF file from the same PNG.
        run(dir, "heif-enc", "-q", "90", "-o", "red.heic", "red.png");
        run(dir, "heif-enc", "-A", "-q", "90", "-o", "red.avif", "red.png");
        for (String type : new String[] { "heic", "avif" }) {
            Bitmap bitmap = render(new File(dir, "red." + type), type, 1, 0, 16);
            // 64 by 48 at target 16 gives 32 by 24 for both formats.
            assertEquals(32, bitmap.getWidth());
            assertEquals(24, bitmap.getHeight());
            assertColor(0xffc81e1e, bitmap.getPixel(16, 12));
        }
    }

    /** A file that is not what its name says gives an IOException, on opening or on rendering. */
    @Test public void wrongContent() throws Exception {
        byte[] text = "just some text, not an image".getBytes(StandardCharsets.US_ASCII);
        // These types may fail either while opening or while rendering, and render covers both.
        for (String type : Arrays.asList("png", "webp", "svg", "heic", "avif", "tiff")) {
            File file = write("fake." + type, text);
            assertThrows(type, IOException.class, () -> render(file, type, 1, 0, 100));
        }
        // These types must fail in the constructor already, before any page is rendered.
        for (String type : Arrays.asList("djvu", "cbr", "cbz")) {
            File file = write("fake." + type, text);
            assertThrows(type, IOException.class, () -> new DocumentSession(file, type, tmp.getRoot(), false));
        }
    }
}
