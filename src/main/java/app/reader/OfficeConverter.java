/*
 * Converts legacy Word, spreadsheet and slide files into HTML sections, and also holds standalone
 * helpers for text scanning, hex decoding, language tagging and PDF font creation.
 * readLegacy rejects oversized files and picks convertWord, convertSpreadsheet or
 * convertSlides by extension. Each converter appends BookSection objects to the caller's
 * reader.sections list. Cell, run and picture content goes through cellText, toHtml and toDataUri,
 * and appendParagraph and appendPictures handle Word paragraphs and slide pictures. Each converter
 * caps the number of sheets, slides, paragraphs, cells or output characters and throws IOException
 * once a cap is passed.
 */
package app.reader;

import android.util.Log;

import java.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.poi.util.StringUtil;
import context.Hyphenator;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFPictureData;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.Document;
import org.apache.poi.hslf.usermodel.HSLFPictureShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.model.StyleSheet;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.OldWordFileFormatException;
import com.tom_roush.pdfbox.pdmodel.ResourceCache;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;
import org.apache.poi.hwpf.extractor.Word6Extractor;

/**
 * Subclasses supply the abstract storage and range methods; every static helper below works
 * without an instance.
 */
public abstract class OfficeConverter {
	/**
	 * Volatile makes a newly assigned hyphenator visible to all threads without further locking.
	 */
	public static volatile Hyphenator hyphenator;

	/**
	 * Decodes a hexadecimal string into a byte array, ignoring line comments.
	 */
	public static byte[] decodeHex(String ascii) {
		// Reads the text back as bytes so that each character can be handled as one int; an
		// IOException is wrapped in IllegalStateException.
		try (InputStream in = new ByteArrayInputStream(ascii.getBytes(StringUtil.UTF8))) {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				// Holds the high nibble until its partner digit arrives; parts counts the digits
				// collected for the current byte.
				byte buffer = 0;
				int parts = 0;
				int character;
				while ((character = in.read()) != -1) {
					if (character >= '0' && character <= '9') {
						character = character - '0';
					} else if (character >= 'A'
							&& character <= 'F') {
						character = character - ('A' - 10);
					} else if (character >= 'a'
							&& character <= 'f') {
						character = character - ('a' - 10);
					} else if (character == '#') {
						while ((character = in.read()) != -1
								&& character != '\n' && character != '\r') {
						}
						character = -1;
					} else {
						// Spaces, line breaks and any other non-hex character are ignored, so "4A
						// 6f" and "4a6F" both decode to the two bytes 0x4A and 0x6F.
						character = -1;
					}
					if (character != -1) {
						// Shifts the earlier digit into the high nibble, so for "4A" the buffer
						// goes 4 and then 0x40 + 10 = 0x4A; write keeps only the low 8 bits.
						buffer = (byte) ((byte) (buffer << 4) + (byte) character);
						parts++;
						if (parts == 2) {
							out.write(buffer);
							buffer = 0;
							parts = 0;
						}
					}
				}
				// A lone trailing digit with no partner is dropped, so "ABC" decodes to the single
				// byte 0xAB.
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public abstract void setLabel(String label);

	public void prepare() {}

	/* R8 class-merge leftover: app.opds.Candidate exists nowhere and nothing calls this; not compiled.
	public boolean accepts(Candidate candidate) {
		return true;
	}
	*/

	public abstract int count();

	public abstract ByteBuffer map(long offset, int length);

	public abstract boolean fillRange(
			int fromInclusive,
			int toExclusive,
			long[] offsets,
			long[] lengths,
			long max
	);

	public abstract boolean transfer(
			int index,
			int fileId,
			int namePoolOffset,
			long[] from,
			long[] to
	);

	public abstract long size() throws IOException;

	/* R8 class-merge leftover: app.io.Entry exists nowhere and nothing calls this; not compiled.
	public abstract boolean tryAdd(Entry entry);
	*/

	public abstract void write(
			ByteBuffer data,
			long offset
	) throws IOException;

	public abstract void close() throws IOException;

	/**
	 * Advances a cursor past consecutive occurrences of a single character.
	 */
	public static int skipChar(char expected,
								  CharSequence text,
								  int offset,
								  int end) {
		// Returns the first index in [offset, end) holding a different character, or end when
		// every character matched; an offset already at or past end returns end.
		while (offset < end) {
			if (text.charAt(offset) != expected) {
				return offset;
			}
			offset++;
		}
		return end;
	}

	/**
	 * Advances a forward cursor past spaces and tabs.
	 */
	public static int skipBlanks(CharSequence text,
									int offset,
									int end) {
		while (offset < end) {
			char character = text.charAt(offset);
			if (character != ' ' && character != '\t') {
				return offset;
			}
			offset++;
		}
		return end;
	}

	/**
	 * Moves a backward cursor before trailing spaces and tabs.
	 */
	public static int skipBlanksBackward(CharSequence text,
											int offset,
											int bound) {
		// Scans from offset down to bound inclusive; when every character is blank it returns
		// bound - 1, one before the range, so callers can tell the span is empty.
		while (offset >= bound) {
			char character = text.charAt(offset);
			if (character != ' ' && character != '\t') {
				return offset;
			}
			offset--;
		}
		return bound - 1;
	}

	/**
	 * Finds the next occurrence of one character, advancing the cursor.
	 */
	public static int indexOfChar(
			char expected,
			CharSequence text,
			int offset
	) {
		// Scans from offset to the end of the text and returns -1 when the character is absent,
		// including when offset is already at or past the length.
		for (int i = offset, l = text.length(); i < l; i++) {
			if (text.charAt(i) == expected) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Escapes and preserves line breaks for display.
	 */
	public static String toHtml(String text) {
		// Strips control characters other than tab, line feed and carriage return, which the
		// markup could not show.
		String safe = text.replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]", "");
		// Turning each carriage return into a line feed makes "\r\n" two line feeds, which gives
		// two <br> tags.
		safe = Entities.escape(safe.replace('\r', '\n'));
		return safe.replace("\n", "<br>");
	}

	public static String cellText(Cell cell, boolean dateSystem1904) {
		// A formula cell is resolved to the type of its cached result, so it is rendered like a
		// plain value of that type.
		CellType kind = cell.getCellType();
		/* Type codes are ordinals plus one; 4 marks a formula cell. */
		if (kind == CellType.FORMULA) {
			kind = cell.getCachedFormulaResultType();
		}
		/* Ordinals: 1 numeric, 2 string, 5 boolean, 6 error. */
		switch (kind) {
			case STRING:
				return cell.getRichStringCellValue().getString();
			case NUMERIC:
				CellStyle style = cell.getCellStyle();
				// BigDecimal.valueOf uses the double's shortest decimal form, so 100.0 becomes
				// 100.0, stripTrailingZeros gives 1E+2 and toPlainString prints "100"; 1.50 prints
				// "1.5".
				BigDecimal number =
						BigDecimal.valueOf(cell.getNumericCellValue());
				// Zero is rebuilt with scale 0 so that it always prints as "0" and never as "0.0".
				String value =
						(number.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : number.stripTrailingZeros()).toPlainString();
				// The plain number text, the style's format code and the date system go to
				// formatCellValue, which produces the shown text.
				return OfficeTextExtractor.formatCellValue(style.getDataFormat(), value,
						style.getDataFormatString(), dateSystem1904
				);
			case BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			case ERROR:
				return FormulaError.forInt(cell.getErrorCellValue()).getString();
			// Blank and other kinds map to an empty string, so the caller still emits an empty
			// table cell.
			default:
				return "";
		}
	}

	/**
	 * Recursively appends the pictures of slide shapes as embedded HTML images.
	 */
	public static void appendPictures(
					List<HSLFShape> list,
					StringBuilder output,
					int depth) {
		// Stops recursion into groups nested more than 32 levels deep.
		if (depth > 32) return;
		for (HSLFShape item : list) {
			if (item instanceof HSLFPictureShape) {
				HSLFPictureShape pictureShape = (HSLFPictureShape) item;
				HSLFPictureData ourPicture = pictureShape.getPictureData();
				/* Inlined copy of Apache POI's HSLFPictureShape.getPictureData, replaced by the call above; not compiled.
				RepoPart drawing = pictureShape.sheet.slideShow.data;
				// Picture data is loaded on first use and then reused through drawing.pictures for
				// the later shapes.
				if (drawing.pictures == null) {
					try {
						drawing.loadPictures();
					} catch (IOException e) {
						throw new DrawingException(e.getMessage());
					}
				}
				List<? extends Picture> pictures =
						Collections.unmodifiableList(drawing.pictures);
				Picture ourPicture = null;
				/* An id is an index into the BStore container. If
				 * we cannot resolve the picture index we return empty result.* /
				EscherContainer bstoreContainer = (EscherContainer) pictureShape.sheet.slideShow.document.drawingGroup
				        .container
				        .findChild((short) EscherContainer.BSTORE_CONTAINER);
				BlipStoreEntry blip = null;
				// Without the BStore container no blip can be resolved; the shape is logged and
				// produces no image.
				if (null == bstoreContainer) {
					log.atWarn().log("EscherContainerRecord.BSTORE_CONTAINER was not found ");
				} else {
					/*there are two different property tables that may be found in a shape. They
					differ by the record id. the blip id we want is in ESCHER_OPT* /
					ShapeOptions optRecord =
							(ShapeOptions) pictureShape.findEscherChild(RecordType.OPT.id);
					if (optRecord == null) {
						optRecord = (ShapeOptions) pictureShape.findEscherChild(RecordType.USER_DEFINED.id);
					}
					SimpleProperty property =
							(SimpleProperty) (optRecord == null ? null : optRecord.lookup(PropertyKey.BLIP));
					/* the value is one based. 0 means we dont have a value. * /
					int pictureIndex = property == null ? 0 : property.value;
					// The BLIP property is one based, so value 3 selects child index 2 of the
					// BStore container.
					if (pictureIndex != 0) {
						pictureIndex -= 1;
						blip = (BlipStoreEntry) bstoreContainer.child(
										pictureIndex);
					} else {
						log.atWarn().log("picture index was not found, returning ");
					}
				}
				if (blip != null) {
					// A picture matches when its header offset equals the offset recorded in the
					// BStore entry.
					for (Picture picture : pictures) {
						if (picture.header.offset == blip.offset) {
							/* we found it * /
							ourPicture = picture;
							break;
						}
					}
					if (ourPicture == null) {
						log.atError()
						        .log("no picture found for our BSE offset {}", Hex.toHex(blip.offset));
					}
				} else {
					log.atError()
					        .log("no reference to picture data found ");
				}
				*/
				if (ourPicture != null) {
					// Normalises the picture type's extension, so ".PNG" becomes "png", before
					// checking it against the formats a browser can show.
					String pt = ourPicture.getType().extension
							.replace(".", "").toLowerCase(Locale.ROOT);
					if (Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp")
							.contains(pt)) {
						output.append(toDataUri(pt, ourPicture.getData()));
					}
				}
			} else if (item instanceof HSLFGroupShape) {
				// Group shapes are walked recursively so that pictures inside groups are emitted
				// in document order.
				appendPictures(((HSLFGroupShape) item).getShapes(), output, depth + 1);
			}
		}
	}

	/**
	 * Classifies a position within a length.
	 *
	 * <p>Non-finite values, a non-positive length and positions outside
	 * the length are treated as neutral.</p>
	 *
	 * @return -1 in the first quarter, 1 in the last quarter, otherwise 0.
	 */
	public static int compareRatio(float position, float length, boolean enabled, boolean locked) {
		// Any disabled, locked, non-finite, zero-length or out-of-range input falls through to 0.
		if (enabled && !locked && !Float.isInfinite(position) && !Float.isNaN(position)
				&& !Float.isInfinite(length) && !Float.isNaN(length)
				&& !(length <= 0.0F) && !(position < 0.0F) && !(position > length)) {
			// With length 100, position 20 gives -1, 80 gives 1, and 25, 50 or 75 give 0 because
			// both bounds are strict.
			if (position < 0.25F * length) {
				return -1;
			}
			if (position > length * 0.75F) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Collapses control characters and whitespace and keeps at most 100 code points.
	 */
	public static String shortTitle(String text) {
		// Runs of control characters and whitespace become one space, so "a\n\t b" becomes "a b".
		String collapsed = text.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
		// Cuts by code points rather than chars, so a surrogate pair at the limit is never split;
		// shorter text is returned whole.
		return collapsed.substring(0,
				collapsed.offsetByCodePoints(0, Math.min(100, collapsed.codePointCount(0, collapsed.length()))));
	}

	/**
	 * Creates the font object matching the subtype of a PDF font dictionary.
	 */
	public static PDFont createFont(COSDictionary dictionary, ResourceCache resourceCache) {
		try {
			return PDFontFactory.createFont(dictionary, resourceCache);
			/* Inlined copy of PdfBox-Android's PDFontFactory.createFont, replaced by the call above; not compiled.
			PdfName typeKey = PdfName.TYPE;
			PdfName fontName = PdfName.FONT;
			// A missing or non-name /Type is treated as Font; a different name is only logged and
			// creation continues.
			PdfObject typeObject = dictionary.get(typeKey);
			PdfName type;
			if (typeObject instanceof PdfName) {
				type = (PdfName) typeObject;
			} else {
				type = fontName;
			}
			if (!fontName.equals(type)) {
				Log.e("PdfBox-Android", "Expected 'Font' dictionary but found '" + type.name + "'");
			}
			PdfName subtype = dictionary.getName(PdfName.SUBTYPE);
			// Type1 and MMType1 fonts whose descriptor has a FontFile3 entry both become
			// CompactType1Font; otherwise they keep their own class.
			if (PdfName.TYPE1.equals(subtype)) {
				/* An embedded FontFile3 selects the compact variant. * /
				PdfObject descriptor = dictionary.get(PdfName.FONT_DESC);
				if (descriptor instanceof PdfDictionary) {
					PdfDictionary descriptorDictionary = (PdfDictionary) descriptor;
					PdfName fontFile3 = PdfName.FONT_FILE3;
					if (descriptorDictionary.items.containsKey(fontFile3)) {
						return new CompactType1Font(dictionary);
					}
				}
				return new Type1Font(dictionary);
			}
			if (PdfName.MM_TYPE1.equals(subtype)) {
				PdfObject descriptor = dictionary.get(PdfName.FONT_DESC);
				if (descriptor instanceof PdfDictionary) {
					PdfDictionary descriptorDictionary = (PdfDictionary) descriptor;
					PdfName fontFile3 = PdfName.FONT_FILE3;
					if (descriptorDictionary.items.containsKey(fontFile3)) {
						return new CompactType1Font(dictionary);
					}
				}
				return new MultipleMasterFont(dictionary);
			}
			if (PdfName.TRUE_TYPE.equals(subtype)) {
				return new TrueTypeFont(dictionary);
			}
			if (PdfName.TYPE3.equals(subtype)) {
				return new Type3Font(dictionary, resourceCache);
			}
			if (PdfName.TYPE0.equals(subtype)) {
				return new Type0Font(dictionary);
			}
			// CID font subtypes are only valid as descendants of a Type0 font, so finding one at
			// top level is an error.
			if (PdfName.CID_FONT_TYPE0.equals(subtype)) {
				throw new IOException("Type 0 descendant font not allowed");
			}
			if (PdfName.CID_FONT_TYPE2.equals(subtype)) {
				throw new IOException("Type 2 descendant font not allowed");
			}
			// An unknown or missing subtype falls back to a Type1 font after a warning.
			Log.w("PdfBox-Android", "Invalid font subtype '" + subtype + "'");
			return new Type1Font(dictionary);
			*/
		} catch (IOException e) {
			// sneakyThrow lets the IOException reach callers unwrapped even though this method
			// declares no checked exception.
			throw sneakyThrow(e);
		}
	}

	public static void convertSpreadsheet(DocumentReader reader, File file) throws IOException {
		// Both the stream and the workbook are closed when the method ends, also when a limit
		// check throws.
		try (FileInputStream stream = new FileInputStream(file);
			 HSSFWorkbook workbook = new HSSFWorkbook(stream)) {
			if (workbook.getNumberOfSheets() > 500) {
				throw new IOException("Too many worksheets");
			}
			boolean dates1904 = workbook.getInternalWorkbook().isUsing1904DateWindowing();
			Iterable<Sheet> sheets = workbook;
			// The cell counter spans all sheets, so the 200000 cap applies to the whole workbook,
			// not to each sheet.
			int cellCount = 0;
			for (Object item : sheets) {
				Sheet base = (Sheet) item;
				StringBuilder html = new StringBuilder("<h1>");
				Sheet sheet = (Sheet) base;
				Workbook owner = sheet.getWorkbook();
				html.append(Entities.escape(owner.getSheetName(owner.getSheetIndex(sheet))));
				html.append("</h1><table>");
				for (Row sheetRow : sheet) {
					html.append("<tr>");
					int columns = Math.min(sheetRow.getLastCellNum(), 256);
					// Columns always start at 0, so leading empty cells still give td elements and
					// rows stay aligned; a row whose first and last columns are both 0 yields -1
					// and no cells, and the width is capped at 256.
					for (int column = 0; column < columns; column++) {
						if (++cellCount > 200000) {
							throw new IOException("Spreadsheet cell limit exceeded");
						}
						// Missing cells come back as null and are rendered as an empty td.
						Cell cell = sheetRow.getCell(column);
						html.append("<td>");
						html.append(cell == null ? "" : toHtml(cellText(cell, dates1904)));
						html.append("</td>");
					}
					html.append("</tr>");
					// Output length is checked after every row, so one section never grows far
					// past 50331648 characters.
					if (html.length() > 50331648) {
						throw new IOException("Spreadsheet output limit exceeded");
					}
				}
				html.append("</table>");
				Workbook sheetOwner = sheet.getWorkbook();
				// One section per sheet, titled with the sheet's name looked up by its position in
				// the workbook.
				reader.sections.add(new BookSection(sheetOwner.getSheetName(sheetOwner.getSheetIndex(sheet)), html.toString()));
			}
		}
	}

	public static boolean isDigit(char character) {
		return character >= '0' && character <= '9';
	}

	/**
	 * Tells whether a code point is punctuation or a symbol.
	 */
	public static boolean isPunctuationOrSymbol(int codePoint) {
		switch (Character.getType(codePoint)) {
			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.CONNECTOR_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
			case Character.MATH_SYMBOL:
			case Character.CURRENCY_SYMBOL:
			case Character.MODIFIER_SYMBOL:
			case Character.OTHER_SYMBOL:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
				return true;
			default:
				return codePoint == '$' || codePoint == '+' || codePoint == '^' || codePoint == '`'
						|| codePoint == '|' || codePoint == '~'
						|| codePoint == '<' || codePoint == '=' || codePoint == '>';
		}
	}

	public static boolean isSpace(int codePoint) {
		// Besides the five ASCII whitespace characters, any Unicode space separator such as U+00A0
		// counts as a space.
		if (codePoint != '\t' && codePoint != '\n' && codePoint != '\f' && codePoint != '\r' && codePoint != ' ') {
			return Character.getType(codePoint) == Character.SPACE_SEPARATOR;
		}
		return true;
	}

	/**
	 * Returns a language tag with hyphens, or an empty string when it is not well formed.
	 */
	public static String normalizeLang(String tag) {
		// A primary subtag of 2 or 3 letters followed by optional 2 to 8 character subtags;
		// "en_US" becomes "en-US", while "e", "english" and null give "".
		if (tag != null && tag.matches("[a-zA-Z]{2,3}([_-][a-zA-Z0-9]{2,8})*")) {
			return tag.replace('_', '-');
		}
		return "";
	}

	/**
	 * Sets the language of each paragraph from its own or inherited attributes,
	 * the fallback language, or the letters it contains.
	 */
	public static void assignLanguages(Element root, String fallbackLanguage) {
		ArrayList paragraphs = root.select("p,.plain");
		for (Object item : paragraphs) {
			Element paragraph = (Element) item;
			String language = "";
			// Walks from the paragraph up through its ancestors and takes the first well-formed
			// lang, with xml:lang checked at each level before moving up.
			for (Node node = paragraph; node != null && language.isEmpty(); node = node.parentNode()) {
				language = normalizeLang(node.attr("lang"));
				if (language.isEmpty()) {
					language = normalizeLang(node.attr("xml:lang"));
				}
			}
			if (language.isEmpty()) {
				language = normalizeLang(fallbackLanguage);
			}
			// Guesses only when neither the markup nor the fallback gave a language.
			if (language.isEmpty()) {
				String text = paragraph.text();
				String detected = "";
				int cyrillic = 0;
				int latin = 0;
				for (int i = 0; ; i++) {
					// Looks at no more than the first 4096 characters; "Hello мир" has 5 Latin and
					// 3 Cyrillic letters and is tagged "en", while text with no letters of either
					// script gets no tag.
					if (i >= Math.min(text.length(), 4096)) {
						if (cyrillic > latin) {
							detected = "ru";
						} else if (latin > 0) {
							detected = "en";
						}
						break;
					}
					char character = Character.toLowerCase(text.charAt(i));
					/* Letters used in Kazakh but not in Russian. */
					if ("\u04d9\u0493\u049b\u04a3\u04e9\u04b1\u04af\u04bb\u0456".indexOf(character) >= 0) {
						// One such letter decides at once, whatever the letter counts are so far.
						detected = "kk";
						break;
					}
					if (character >= '\u0430' && character <= '\u044f' || character == '\u0451') {
						cyrillic++;
					}
					if (character >= 'a' && character <= 'z') {
						latin++;
					}
				}
				language = detected;
			}
			if (!language.isEmpty()) {
				paragraph.attr("lang", language);
			}
			// Paragraphs holding line breaks get the reader-preserve class.
			if (!paragraph.select("br").isEmpty()) {
				paragraph.addClass("reader-preserve");
			}
		}
	}

	public static void readLegacy(DocumentReader reader, File file, String extension) throws IOException {
		// The size check comes first, so no parser is started for files over 33554432 bytes.
		if (file.length() > 33554432L) {
			throw new IOException("Legacy Office document exceeds 32 MB");
		}
		try {
			if (extension.equals("doc")) {
				convertWord(reader, file);
				return;
			}
			if (extension.equals("xls")) {
				convertSpreadsheet(reader, file);
				return;
			}
			// Every extension other than "doc" and "xls" is read as a slide show.
			convertSlides(reader, file);
		} catch (EncryptedDocumentException e) {
			throw new IOException("Password-protected Office files are not supported", e);
		} catch (RuntimeException | LinkageError e) {
			throw new IOException("Cannot read this legacy Office document", e);
		}
	}

	public static void appendParagraph(HWPFDocument document, Paragraph paragraph, StringBuilder html) {
		PicturesTable pictures = document.getPicturesTable();
		String tag = "p";
		try {
			StyleSheet styles = document.getStyleSheet();
			short styleIndex = paragraph.getStyleIndex();
			// An out-of-range style index or missing style table throws here and is caught below,
			// leaving the tag as p.
			String styleName = styles.getStyleDescription(styleIndex).getName();
			if (styleName != null && styleName.toLowerCase(Locale.ROOT).matches("heading [1-6]")) {
				// Only names such as "Heading 2" qualify, and their last digit picks the tag, here
				// h2.
				tag = "h" + styleName.charAt(styleName.length() - 1);
			}
		} catch (RuntimeException ignored) {
			/* A missing style keeps the paragraph tag. */
		}
		html.append('<');
		html.append(tag);
		html.append('>');
		for (int i = 0; i < paragraph.numCharacterRuns(); i++) {
			CharacterRun run = paragraph.getCharacterRun(i);
			// Hidden runs and special-character runs are skipped entirely; a special run with a
			// picture therefore emits no image.
			if (!run.isVanished() && !run.isSpecialCharacter()) {
				if (pictures.hasPicture(run)) {
					Picture picture = pictures.extractPicture(run, false);
					// getContent loads the picture bytes; toDataUri returns ""
					// for unsupported formats, so those pictures vanish.
					byte[] content = picture.getContent();
					html.append(toDataUri(picture.suggestFileExtension(), content));
				} else {
					boolean bold = run.isBold();
					if (bold) {
						// Tags open in the order strong, em, u and close in reverse further down,
						// keeping the markup properly nested.
						html.append("<strong>");
					}
					boolean italic = run.isItalic();
					if (italic) {
						html.append("<em>");
					}
					if (run.getUnderlineCode() != 0) {
						html.append("<u>");
					}
					html.append(toHtml(run.text()));
					if (run.getUnderlineCode() != 0) {
						html.append("</u>");
					}
					if (italic) {
						html.append("</em>");
					}
					if (bold) {
						html.append("</strong>");
					}
				}
			}
		}
		html.append("</");
		html.append(tag);
		html.append('>');
	}

	public static Document parseHtmlDoc(String html) {
		// Parses with an empty base URI, so relative links in the markup stay unresolved.
		return Jsoup.parse(html);
	}

	public static Document parseMarkup(String html) {
		return parseHtmlDoc(html);
	}

	/**
	 * Builds an inline image tag for supported formats up to 8 MB, otherwise an empty string.
	 */
	public static String toDataUri(String extension, byte[] data) {
		// Null data or data larger than 8388608 bytes gives "", the same as an unsupported format.
		if (data != null && data.length <= 8388608) {
			String format = extension.toLowerCase(Locale.ROOT);
			// The extension is lowercased and "jpg" becomes "jpeg", so "JPG" yields an image/jpeg
			// data URI.
			if (format.equals("jpg")) {
				format = "jpeg";
			}
			if (!Arrays.asList("png", "jpeg", "gif", "bmp", "webp").contains(format)) {
				return "";
			}
			return "<img src=\"data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(data) + "\">";
		}
		return "";
	}

	public static void convertSlides(DocumentReader reader, File file) throws IOException {
		ArrayList sections = reader.sections;
		try (FileInputStream stream = new FileInputStream(file);
			 HSLFSlideShow show = new HSLFSlideShow(stream)) {
			List<HSLFSlide> slides = show.getSlides();
			if (slides.size() > 5000) {
				throw new IOException("Too many slides");
			}
			for (HSLFSlide slide : slides) {
				StringBuilder html = new StringBuilder();
				// Each slide's paragraphs come in groups; every paragraph becomes one p element
				// regardless of its group.
				for (List<HSLFTextParagraph> group : slide.getTextParagraphs()) {
					for (HSLFTextParagraph paragraph : group) {
						html.append("<p>");
						for (HSLFTextRun run : paragraph.getTextRuns()) {
							// Style 0 is rendered as strong and style 1 as em, closed in reverse
							// order.
							if (run.isBold()) {
								html.append("<strong>");
							}
							if (run.isItalic()) {
								html.append("<em>");
							}
							html.append(toHtml(run.getRawText()));
							if (run.isItalic()) {
								html.append("</em>");
							}
							if (run.isBold()) {
								html.append("</strong>");
							}
						}
						html.append("</p>");
					}
				}
				// Pictures follow all the slide's text, so images always appear after the
				// paragraphs.
				appendPictures(slide.getShapes(), html, 0);
				if (html.length() > 50331648) {
					throw new IOException("Slide output limit exceeded");
				}
				// The title number is the list size plus one, so numbering continues after any
				// sections the reader already holds.
				sections.add(new BookSection("Slide " + (sections.size() + 1), html.toString()));
			}
		}
	}

	public static void convertWord(DocumentReader reader, File file) throws IOException {
		ArrayList sections = reader.sections;
		try (FileInputStream stream = new FileInputStream(file);
			 HWPFDocument document = new HWPFDocument(stream)) {
			Range range = document.getRange();
			StringBuilder html = new StringBuilder();
			// The paragraph count is checked before the loop, so an oversized document fails
			// before any HTML is built.
			if (range.numParagraphs() > 100000) {
				throw new IOException("Too many Word paragraphs");
			}
			for (int i = 0; i < range.numParagraphs(); i++) {
				Paragraph paragraph = range.getParagraph(i);
				if (paragraph.isInTable()) {
					// The table is built from its first paragraph; its rows and cells are then
					// read by index.
					Table table = range.getTable(paragraph);
					html.append("<table>");
					int rowIndex = 0;
					while (true) {
						// numRows and numCells build the row and cell lists on first use, so they are
						// ready whenever they are sized or indexed.
						if (rowIndex >= table.numRows()) {
							break;
						}
						TableRow row = table.getRow(rowIndex);
						html.append("<tr>");
						int cellIndex = 0;
						while (true) {
							if (cellIndex >= row.numCells()) {
								break;
							}
							TableCell cell = row.getCell(cellIndex);
							html.append("<td>");
							for (int k = 0; k < cell.numParagraphs(); k++) {
								appendParagraph(document, cell.getParagraph(k), html);
							}
							html.append("</td>");
							cellIndex++;
						}
						html.append("</tr>");
						if (html.length() > 50331648) {
							throw new IOException("Word output too large");
						}
						rowIndex++;
					}
					html.append("</table>");
					// Skips the rest of the table's paragraphs; the loop's increment covers the
					// last, so a 6-paragraph table at i = 10 resumes at 16.
					i += Math.max(0, table.numParagraphs() - 1);
				} else {
					appendParagraph(document, paragraph, html);
				}
				if (html.length() > 50331648) {
					throw new IOException("Word output too large");
				}
			}
			for (Picture picture : document.getPicturesTable().getAllPictures()) {
				byte[] content = picture.getContent();
				String image = toDataUri(picture.suggestFileExtension(), content);
				// Pictures already placed inline are found by their exact data URI and skipped, so
				// only the rest are added at the end.
				if (!image.isEmpty() && html.indexOf(image) < 0) {
					html.append(image);
				}
			}
			sections.add(new BookSection("Document", html.toString()));
			// Returning here keeps the plain-text fallback below for documents that failed to
			// parse.
			return;
		} catch (OldWordFileFormatException e) {
			/* Older Word formats are read as plain text below. */
		}
		// The first stream has already been closed by its try block before the file is reopened
		// here.
		try (POIFSFileSystem source = new POIFSFileSystem(file)) {
			Word6Extractor extractor = new Word6Extractor(source);
			// The whole extracted text becomes one escaped paragraph, with line breaks kept as
			// <br>.
			sections.add(new BookSection("Document", "<p>" + toHtml(extractor.getText()) + "</p>"));
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Callers infer T as RuntimeException, so the compiler accepts the cast; the method always
		// throws and never returns.
		throw (T) thrown;
	}
}
