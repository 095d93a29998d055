package kz.sellevex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.caverock.androidsvg.SVG;
import com.radzivon.bartoshyk.avif.coder.HeifCoder;
import com.radzivon.bartoshyk.avif.coder.PreferredColorConfig;
import com.radzivon.bartoshyk.avif.coder.ScaleMode;
import com.radzivon.bartoshyk.avif.coder.ScalingQuality;

import image.ImageDecoding;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images, comic archives, TIFF, DjVu and HEIF/AVIF pages, each on a file the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] image(String format, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    File write(String name, byte[] data) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 40);
        }
    }

    static void run(File dir, String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    /** A single image file is one page; its bytes decode as renderPage does, at inSampleSize 2. */
    @Test public void singleImages() throws Exception {
        Bitmap webp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        webp.eraseColor(0xffc81e1e);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        webp.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        for (String type : new String[] { "jpg", "png", "gif", "bmp", "webp" }) {
            byte[] data = type.equals("webp") ? out.toByteArray()
                    : image(type.equals("jpg") ? "jpeg" : type, 30, 20, 0xc81e1e);
            ComicArchive archive = new ComicArchive(write("page." + type, data), type);
            assertNull(archive.openArchive);
            assertNull(archive.extractedImages);
            assertEquals(0, archive.tiffPageCount);
            assertEquals(type, archive.imageType(0));
            assertArrayEquals(type, new int[] { 30, 20 }, ImageDecoding.readSize(type, archive.readImage(0)));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(archive.readImage(0), 0, data.length, options);
            assertEquals(type, 15, bitmap.getWidth());
            assertColor(0xffc81e1e, bitmap.getPixel(7, 5));
            archive.close();
        }
    }

    @Test public void svg() throws Exception {
        byte[] data = ("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
                + "<rect width='40' height='20' fill='#ff0000'/></svg>").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(new int[] { 40, 20 }, ImageDecoding.readSize("svg", data));
        SVG svg = ImageDecoding.parseSvg(data);
        svg.setDocumentViewBox(0, 0, 40, 20);
        svg.setDocumentWidth(80);
        svg.setDocumentHeight(40);
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        svg.renderToCanvas(new Canvas(bitmap));
        assertColor(0xffff0000, bitmap.getPixel(70, 35));
    }

    @Test public void multiPageTiff() throws Exception {
        File file = new File(tmp.getRoot(), "book.tiff");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new javax.imageio.IIOImage(ImageIO.read(new java.io.ByteArrayInputStream(
                    image("png", 40, 30, 0xff0000))), null, null), null);
            writer.writeToSequence(new javax.imageio.IIOImage(ImageIO.read(new java.io.ByteArrayInputStream(
                    image("png", 20, 60, 0x0000ff))), null, null), null);
            writer.endWriteSequence();
        }
        assertEquals(2, new ComicArchive(file, "tiff").tiffPageCount);
        Bitmap page = TiffReader.decodePage(file, 1, 30);
        assertEquals(10, page.getWidth());
        assertEquals(30, page.getHeight());
        assertColor(0xff0000ff, page.getPixel(5, 20));
    }

    /** CBZ pages are the image entries in name order, whatever the case of the names. */
    @Test public void cbz() throws Exception {
        File file = new File(tmp.getRoot(), "comic.cbz");
        byte[] b = image("png", 8, 8, 0x00ff00);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[] { "b.png", "A.jpg", "readme.txt", "c.PNG" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("b.png") ? b : image("jpeg", 4, 4, 0));
            }
        }
        ComicArchive archive = new ComicArchive(file, "cbz");
        assertEquals(Arrays.asList("A.jpg", "b.png", "c.PNG"), archive.entries);
        assertArrayEquals(b, archive.readImage(1));
        assertEquals("png", archive.imageType(2));
        archive.close();
    }

    /** A RAR 4 archive with stored (method 0x30) entries, which junrar reads but cannot write. */
    static byte[] rar(String[] names, byte[][] contents) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
        block(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes(StandardCharsets.US_ASCII), data = contents[i];
            CRC32 crc = new CRC32();
            crc.update(data);
            java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(25 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            h.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                    .putInt(0x21 << 16).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
            block(out, 0x74, 0x8000, h.array());
            out.writeBytes(data);
        }
        block(out, 0x7b, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
        int size = 7 + rest.length;
        byte[] head = new byte[5 + rest.length];
        head[0] = (byte) type;
        head[1] = (byte) flags;
        head[2] = (byte) (flags >> 8);
        head[3] = (byte) size;
        head[4] = (byte) (size >> 8);
        System.arraycopy(rest, 0, head, 5, rest.length);
        CRC32 crc = new CRC32();
        crc.update(head);
        out.write((int) crc.getValue());
        out.write((int) crc.getValue() >> 8);
        out.writeBytes(head);
    }

    @Test public void cbr() throws Exception {
        byte[] one = image("png", 8, 8, 0xff0000), two = image("png", 8, 8, 0x0000ff);
        File file = write("comic.cbr", rar(new String[] { "2.png", "notes.txt", "1.png" },
                new byte[][] { two, "x".getBytes(StandardCharsets.US_ASCII), one }));
        ComicArchive archive = new ComicArchive(file, "cbr");
        assertEquals(Arrays.asList("1.png", "2.png"), archive.entries);
        assertEquals(2, archive.extractedImages.size());
        assertArrayEquals(one, archive.readImage(0));
        assertArrayEquals(two, archive.readImage(1));
        assertEquals("png", archive.imageType(1));
    }

    /** Two pages made with djvulibre's c44 and djvm: red 100x150, then blue. */
    @Test public void djvu() throws Exception {
        File dir = tmp.getRoot();
        for (int page = 0; page < 2; page++) {
            write("p" + page + ".ppm", concat("P6 100 150 255\n".getBytes(StandardCharsets.US_ASCII),
                    pixels(100 * 150, page == 0 ? new byte[] { (byte) 255, 0, 0 } : new byte[] { 0, 0, (byte) 255 })));
            run(dir, "c44", "p" + page + ".ppm", "p" + page + ".djvu");
        }
        run(dir, "djvm", "-c", "book.djvu", "p0.djvu", "p1.djvu");
        try (DjvuDocument document = new DjvuDocument(new File(dir, "book.djvu"))) {
            assertEquals(2, document.pageCount());
            Bitmap page = document.renderPage(1, 50);
            assertEquals(50, page.getWidth());
            assertEquals(75, page.getHeight());
            assertColor(0xff0000ff, page.getPixel(25, 40));
        }
    }

    static byte[] pixels(int count, byte[] rgb) {
        byte[] out = new byte[count * 3];
        for (int i = 0; i < out.length; i++) out[i] = rgb[i % 3];
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** HEIC and AVIF from libheif's heif-enc, sized and decoded as renderPage asks the decoder. */
    @Test public void heicAndAvif() throws Exception {
        File dir = tmp.getRoot();
        write("red.png", image("png", 64, 48, 0xc81e1e));
        run(dir, "heif-enc", "-q", "90", "-o", "red.heic", "red.png");
        run(dir, "heif-enc", "-A", "-q", "90", "-o", "red.avif", "red.png");
        for (String type : new String[] { "heic", "avif" }) {
            ComicArchive archive = new ComicArchive(new File(dir, "red." + type), type);
            byte[] data = archive.readImage(0);
            assertArrayEquals(type, new int[] { 64, 48 }, ImageDecoding.readSize(type, data));
            Bitmap bitmap = new HeifCoder().decodeSampled(data, 32, 32,
                    PreferredColorConfig.RGBA_8888, ScaleMode.FIT, ScalingQuality.DEFAULT);
            assertEquals(32, bitmap.getWidth());
            assertEquals(24, bitmap.getHeight());
            assertColor(0xffc81e1e, bitmap.getPixel(16, 12));
        }
    }

    /** A file that is not what its name says gives an IOException. */
    @Test public void wrongContent() throws Exception {
        byte[] text = "just some text, not an image".getBytes(StandardCharsets.US_ASCII);
        for (String type : Arrays.asList("png", "webp", "svg", "heic", "avif")) {
            assertThrows(type, IOException.class, () -> ImageDecoding.readSize(type, text));
        }
        File tiff = write("fake.tiff", text);
        assertEquals(0, new ComicArchive(tiff, "tiff").tiffPageCount);
        assertThrows(IOException.class, () -> TiffReader.decodePage(tiff, 0, 100));
        assertThrows(IOException.class, () -> new DjvuDocument(write("fake.djvu", text)));
        assertThrows(IOException.class, () -> new ComicArchive(write("fake.cbr", text), "cbr"));
        assertThrows(IOException.class, () -> new ComicArchive(write("fake.cbz", text), "cbz"));
    }
}
