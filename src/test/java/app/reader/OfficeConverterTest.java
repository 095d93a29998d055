/*
 * Checks how the Office converters turn files into titled HTML sections. Legacy .doc, .xls and
 * .ppt files are written with Apache POI into temp files and read through
 * OfficeConverter.readLegacy, via a helper that returns the filled DocumentReader. The .pptx and
 * .xlsx cases are instead hand-assembled zip packages with minimal XML parts, handed to
 * OfficeTextExtractor so that part order, relationships, styles and shared strings are fully
 * controlled. A final test checks the IOException messages for an oversized, an encrypted and a
 * non-Office file.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens each office format the way DocumentSession does and checks the sections it yields. */
@RunWith(RobolectricTestRunner.class)
public class OfficeConverterTest {
	/** A 1x1 PNG. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the legacy converter on a fresh reader and returns it, so each test starts from an
	 * empty section list and only checks what this one call appended.
	 */
	private DocumentReader readLegacy(File file, String type) throws IOException {
		DocumentReader reader = new DocumentReader();
		OfficeConverter.readLegacy(reader, file, type);
		return reader;
	}

	private BookSection section(DocumentReader reader, int index) {
		return reader.sections.get(index);
	}

	@Test
	public void word95DocumentFallsBackToPlainText() throws Exception {
		// POI writes no .doc: a Word 6 WordDocument stream (nFib 101) with one section over
		// its text, which HWPFDocument refuses as too old.
		byte[] text = "Old <Word> text\r".getBytes(StandardCharsets.ISO_8859_1);
		// The stream is little-endian and sized to end exactly after the text placed at offset
		// 0x400; all header fields are written with absolute puts, so only the final text copy
		// depends on the buffer position.
		ByteBuffer stream = ByteBuffer.allocate(0x400 + text.length).order(ByteOrder.LITTLE_ENDIAN);
		stream.putShort(0, (short) 0xA5DC).putShort(2, (short) 101)
				.putInt(0x18, 0x400).putInt(0x1C, 0x400 + text.length)
				.putInt(0x88, 0x300).putInt(0x8C, 20)
				.putInt(0x300, 0).putInt(0x304, text.length).putInt(0x30A, -1);
		stream.position(0x400);
		stream.put(text);
		File file = folder.newFile("old.doc");
		try (POIFSFileSystem fs = new POIFSFileSystem();
			 FileOutputStream out = new FileOutputStream(file)) {
			// The stream goes into an otherwise empty OLE2 container under the name WordDocument,
			// which is what readLegacy opens for a doc file.
			fs.createDocument(new ByteArrayInputStream(stream.array()), "WordDocument");
			fs.writeFilesystem(out);
		}
		DocumentReader reader = readLegacy(file, "doc");
		assertEquals(1, reader.sections.size());
		assertEquals("Document", section(reader, 0).title);
		// The markup-like text must be escaped and the trailing carriage return turned into a line
		// break; startsWith leaves whatever follows unchecked.
		assertTrue(section(reader, 0).html, section(reader, 0).html.startsWith("<p>Old &lt;Word&gt; text<br>"));
	}

	@Test
	public void spreadsheetGivesOneTablePerSheet() throws Exception {
		File file = folder.newFile("book.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Итоги");
			Row row = sheet.createRow(0);
			row.createCell(0).setCellValue("a<b");
			row.createCell(1).setCellValue(1.5);
			// The formula doubles B1 (1.5), so the expected cell shows 3; evaluateAll stores that
			// result in the written file before the converter reads it.
			row.createCell(2).setCellFormula("B1*2");
			CellStyle date = workbook.createCellStyle();
			date.setDataFormat((short) 14);
			CellStyle percent = workbook.createCellStyle();
			percent.setDataFormat((short) 10);
			Row second = sheet.createRow(1);
			// Row 2 begins at column B, so the expected HTML has an empty leading cell; format 14
			// on the date and format 10 on 0.125 drive the expected 2023-03-15 and 12.5% strings.
			second.createCell(1).setCellValue(LocalDate.of(2023, 3, 15));
			second.getCell(1).setCellStyle(date);
			second.createCell(2).setCellValue(0.125);
			second.getCell(2).setCellStyle(percent);
			second.createCell(3).setCellValue(true);
			workbook.createSheet("Второй").createRow(0).createCell(0).setCellValue("x");
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
			workbook.write(out);
		}
		DocumentReader reader = readLegacy(file, "xls");
		assertEquals(2, reader.sections.size());
		assertEquals("Итоги", section(reader, 0).title);
		// Each sheet becomes its own section whose HTML starts with the sheet name as h1; text is
		// escaped (a&lt;b) and the boolean prints as TRUE.
		assertEquals("<h1>Итоги</h1><table><tr><td>a&lt;b</td><td>1.5</td><td>3</td></tr>"
				+ "<tr><td></td><td>2023-03-15</td><td>12.5%</td><td>TRUE</td></tr></table>", section(reader, 0).html);
		assertEquals("Второй", section(reader, 1).title);
	}

	@Test
	public void slideShowGivesOneSectionPerSlideWithPictures() throws Exception {
		File file = folder.newFile("deck.ppt");
		try (HSLFSlideShow show = new HSLFSlideShow(); FileOutputStream out = new FileOutputStream(file)) {
			// The same picture is placed once directly on slide 1 and once inside a group on slide
			// 2, so slide 2's expected HTML proves pictures inside groups are found too.
			HSLFPictureData picture = show.addPicture(PNG, PictureType.PNG);
			HSLFSlide first = show.createSlide();
			HSLFTextBox box = first.createTextBox();
			box.setText("Жирный");
			box.getTextParagraphs().get(0).getTextRuns().get(0).setBold(true);
			first.createPicture(picture);
			show.createSlide().createGroup().createPicture(picture);
			show.write(out);
		}
		DocumentReader reader = readLegacy(file, "ppt");
		String image = "<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\">";
		assertEquals(2, reader.sections.size());
		assertEquals("Slide 1", section(reader, 0).title);
		// The bold run becomes strong, and the picture follows the text as a PNG data URI of the
		// exact bytes added.
		assertEquals("<p><strong>Жирный</strong></p>" + image, section(reader, 0).html);
		assertEquals("Slide 2", section(reader, 1).title);
		assertEquals(image, section(reader, 1).html);
	}

	/**
	 * Entries alternate name and content, so the array length must be even; content is written as
	 * UTF-8.
	 */
	private static File zip(File file, String... entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	@Test
	public void presentationGivesSlidesInDeckOrder() throws Exception {
		String ns = " xmlns:p='p' xmlns:a='a' xmlns:r='r'";
		// The slide list names rId3 before rId2, so slide2.xml must come out first; one target is
		// relative to ppt/ and the other absolute, and both must resolve. slide1.xml has show='0',
		// marking it hidden.
		File file = zip(folder.newFile("deck.pptx"),
				"ppt/presentation.xml", "<p:presentation" + ns + "><p:sldIdLst><p:sldId id='257' r:id='rId3'/>"
						+ "<p:sldId id='256' r:id='rId2'/></p:sldIdLst></p:presentation>",
				"ppt/_rels/presentation.xml.rels", "<Relationships><Relationship Id='rId2' Target='slides/slide1.xml'/>"
						+ "<Relationship Id='rId3' Target='/ppt/slides/slide2.xml'/></Relationships>",
				"ppt/slides/slide1.xml", "<p:sld" + ns + " show='0'><p:cSld><p:spTree><p:sp><p:txBody><a:p>"
						+ "<a:r><a:t>one</a:t></a:r></a:p></p:txBody></p:sp></p:spTree></p:cSld></p:sld>",
				"ppt/slides/slide2.xml", "<p:sld" + ns + "><p:cSld><p:spTree><p:sp><p:nvSpPr><p:nvPr><p:ph type='title'/>"
						+ "</p:nvPr></p:nvSpPr><p:txBody><a:p><a:r><a:t>Title</a:t></a:r></a:p></p:txBody></p:sp>"
						+ "<p:grpSp><p:sp><p:txBody><a:p><a:pPr><a:buChar char='x'/></a:pPr><a:r><a:rPr b='1'/>"
						+ "<a:t>a&amp;b</a:t></a:r><a:br/><a:r><a:t>c</a:t></a:r></a:p></p:txBody></p:sp></p:grpSp>"
						+ "</p:spTree></p:cSld></p:sld>");
		DocumentReader reader = new DocumentReader();
		try (ZipFile zip = new ZipFile(file)) {
			OfficeTextExtractor.extractPresentation(reader, zip);
		}
		assertEquals(2, reader.sections.size());
		// Slides are numbered by deck position, and the title placeholder's text is appended to
		// the section title as well as rendered as h2.
		assertEquals("Слайд 1 · Title", section(reader, 0).title);
		assertTrue(section(reader, 0).html, section(reader, 0).html.endsWith(
				"<article class='slide-content'><h2>Title</h2><p>• <strong>a&amp;b</strong><br>c</p></article>"));
		// The hidden slide comes second in deck order and its title carries the hidden marker.
		assertEquals("Слайд 2 (скрытый)", section(reader, 1).title);
	}

	@Test
	public void workbookGivesOneTablePerSheet() throws Exception {
		// Shared string 1 joins its two runs and skips the rPh text; cells without an r attribute
		// follow B2 as C2, D2, E2; style 1 maps to format 10, style 2 to custom format 164
		// (yyyy-mm-dd); t='b' with 1 is a true boolean. The second sheet is hidden, has an empty
		// name and no data.
		File file = zip(folder.newFile("book.xlsx"),
				"xl/workbook.xml", "<workbook xmlns:r='r'><sheets><sheet name='Данные' r:id='rId1'/>"
						+ "<sheet name='' state='hidden' r:id='rId2'/></sheets></workbook>",
				"xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id='rId1' Target='worksheets/sheet1.xml'/>"
						+ "<Relationship Id='rId2' Target='worksheets/sheet2.xml'/></Relationships>",
				"xl/sharedStrings.xml", "<sst><si><t>x</t></si><si><r><t>a&lt;</t></r><rPh><t>no</t></rPh><r><t>b</t></r></si></sst>",
				"xl/styles.xml", "<styleSheet><numFmts><numFmt numFmtId='164' formatCode='yyyy-mm-dd'/></numFmts>"
						+ "<cellXfs><xf numFmtId='0'/><xf numFmtId='10'/><xf numFmtId='164'/></cellXfs></styleSheet>",
				"xl/worksheets/sheet1.xml", "<worksheet><sheetData><row r='2'><c r='B2' t='s'><v>1</v></c>"
						+ "<c s='1'><v>0.125</v></c><c s='2'><f>C2</f><v>45000</v></c><c t='b'><v>1</v></c></row>"
						+ "</sheetData></worksheet>",
				"xl/worksheets/sheet2.xml", "<worksheet><sheetData/></worksheet>");
		DocumentReader reader = new DocumentReader();
		try (ZipFile zip = new ZipFile(file)) {
			OfficeTextExtractor.extractWorkbook(reader, zip);
		}
		assertEquals(2, reader.sections.size());
		assertEquals("Данные", section(reader, 0).title);
		// Columns start at the first used one (B), the header column is labelled №, rows are
		// labelled by their number, and each cell's title attribute holds its reference; the
		// cached 45000 under format 164 must read 2023-03-15 and the boolean uses the Russian
		// word.
		assertTrue(section(reader, 0).html, section(reader, 0).html.contains(
				"<thead><tr><th>№</th><th>B</th><th>C</th><th>D</th><th>E</th></tr></thead><tbody><tr><th>2</th>"
						+ "<td title='B2'>a&lt;b</td><td title='C2'>12.5%</td><td title='D2'>2023-03-15</td>"
						+ "<td title='E2'>ИСТИНА</td></tr></tbody>"));
		// An empty name falls back to a numbered sheet title, and the hidden state is still shown
		// even though the sheet has no data.
		assertEquals("Лист 2 (скрытый)", section(reader, 1).title);
	}

	@Test
	public void unreadableFilesGiveTheConvertersErrors() throws Exception {
		File big = folder.newFile("big.xls");
		try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
			// 33554433 bytes is one byte over 32 × 1024 × 1024, so the size check must fire before
			// any parsing of the empty content.
			out.setLength(33554433L);
		}
		assertError(big, "xls", "Legacy Office document exceeds 32 MB");

		File locked = folder.newFile("locked.xls");
		// The encryption key is static and global in POI, so it is cleared in finally; otherwise
		// later workbooks written in the same JVM would also be encrypted.
		Biff8EncryptionKey.setCurrentUserPassword("secret");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(locked)) {
			workbook.createSheet("s").createRow(0).createCell(0).setCellValue("hidden");
			workbook.write(out);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
		assertError(locked, "xls", "Password-protected Office files are not supported");

		File garbage = folder.newFile("garbage.doc");
		Files.write(garbage.toPath(), "not an office file".getBytes(StandardCharsets.US_ASCII));
		// Plain ASCII text with a doc extension must give the generic read error rather than the
		// size or password message.
		assertError(garbage, "doc", "Cannot read this legacy Office document");
	}

	/**
	 * Fails when readLegacy returns normally, and otherwise requires the exact IOException
	 * message.
	 */
	private void assertError(File file, String type, String message) {
		try {
			readLegacy(file, type);
			fail("no error for " + file);
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
