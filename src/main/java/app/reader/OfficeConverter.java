/*
 * Converts legacy Word, spreadsheet and slide files into HTML sections, and also holds standalone
 * helpers for text scanning, hex decoding, language tagging and PDF font creation.
 * convertLegacyOffice rejects oversized files and picks convertWord, convertSpreadsheet or
 * convertSlides by extension. Each converter appends BookSection objects to the caller's
 * reader.sections list. Cell, run and picture content goes through cellText, toHtml and toDataUri,
 * and appendParagraph and appendPictures handle Word paragraphs and slide pictures. Each converter
 * caps the number of sheets, slides, paragraphs, cells or output characters and throws IOException
 * once a cap is passed.
 */
package app.reader;

import android.util.Log;

import java.util.Base64;
import java.util.Collections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.codec.BitField;
import app.codec.ValueCodec;
import app.core.Registry;
import app.crypto.EncryptedFileException;
import app.escher.BlipStoreEntry;
import app.escher.DrawingException;
import app.escher.EscherContainer;
import app.escher.PropertyKey;
import app.escher.RecordType;
import app.escher.ShapeOptions;
import app.escher.SimpleProperty;
import app.formula.FormulaValue;
import app.html.HtmlDocument;
import app.html.HtmlElement;
import app.html.HtmlEscaper;
import app.html.HtmlNode;
import app.html.parser.HtmlParser;
import app.html.parser.HtmlTreeBuilder;
import app.io.ContentSource;
import app.io.Entry;
import app.io.FileDataSource;
import app.log.ErrorLogger;
import app.lookup.Cell;
import app.lookup.ErrorCodes;
import app.lookup.Row;
import app.lookup.RowSize;
import app.lookup.Sheet;
import app.lookup.SheetBase;
import app.lookup.SheetRow;
import app.lookup.SlotLabel;
import app.lookup.Workbook;
import app.office.CharacterProperties;
import app.office.ImagePart;
import app.office.Paragraph;
import app.office.PictureStore;
import app.office.StoryType;
import app.office.StyleSheet;
import app.office.Table;
import app.office.TableRow;
import app.office.TextRun;
import app.office.TextStory;
import app.office.WordDocument;
import app.office.WordFormatException;
import app.opds.Candidate;
import app.opds.CellTypeOrdinals;
import app.opds.ResourceCache;
import app.pdf.core.PdfDictionary;
import app.pdf.core.PdfName;
import app.pdf.core.PdfObject;
import app.pdf.font.CompactType1Font;
import app.pdf.font.MultipleMasterFont;
import app.pdf.font.TextFont;
import app.pdf.font.TrueTypeFont;
import app.pdf.font.Type0Font;
import app.pdf.font.Type1Font;
import app.pdf.font.Type3Font;
import app.powerpoint.GroupShape;
import app.powerpoint.Picture;
import app.powerpoint.PictureShape;
import app.powerpoint.RepoPart;
import app.powerpoint.Shape;
import app.powerpoint.Slide;
import app.powerpoint.SlideParagraph;
import app.powerpoint.SlideShow;
import app.powerpoint.SlideTextRun;
import app.text.PlainTextExtractor;
import app.util.Hex;

/**
 * Subclasses supply the abstract storage and range methods; every static helper below works
 * without an instance.
 */
public abstract class OfficeConverter implements ContentSource {
	/**
	 * Volatile makes a newly assigned registry visible to all threads without further locking.
	 */
	public static volatile Registry registry;

	/**
	 * Decodes a hexadecimal string into a byte array, ignoring line comments.
	 */
	public static byte[] decodeHex(String ascii) {
		// Reads the text back as bytes so that each character can be handled as one int; an
		// IOException is wrapped in IllegalStateException.
		try (InputStream in = new ByteArrayInputStream(ascii.getBytes(ValueCodec.charset))) {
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

	public boolean accepts(Candidate candidate) {
		return true;
	}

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

	public abstract boolean tryAdd(Entry entry);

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
		safe = HtmlEscaper.escape(safe.replace('\r', '\n'));
		return safe.replace("\n", "<br>");
	}

	public static String cellText(Cell cell, boolean dateSystem1904) {
		// A formula cell is resolved to the type of its cached result, so it is rendered like a
		// plain value of that type.
		int kind = cell.type;
		/* Type codes are ordinals plus one; 4 marks a formula cell. */
		if (kind == 4) {
			if (kind != 4) {
				throw new IllegalStateException("Only formula cells have cached results");
			}
			kind = ((FormulaValue) cell.value).result.index();
		}
		/* Ordinals: 1 numeric, 2 string, 5 boolean, 6 error. */
		switch (CellTypeOrdinals.ordinal(kind)) {
			case 2:
				return cell.stringValue().body.text;
			case 1:
				SlotLabel slot = cell.slotLabel();
				// BigDecimal.valueOf uses the double's shortest decimal form, so 100.0 becomes
				// 100.0, stripTrailingZeros gives 1E+2 and toPlainString prints "100"; 1.50 prints
				// "1.5".
				BigDecimal number =
						BigDecimal.valueOf(cell.numberValue());
				// Zero is rebuilt with scale 0 so that it always prints as "0" and never as "0.0".
				String value =
						(number.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : number.stripTrailingZeros()).toPlainString();
				// The plain number text, the slot's format code and the date system go to
				// CellFormatter, which produces the shown text.
				return CellFormatter.format(slot.ref.code, value,
						slot.resolve(), dateSystem1904
				);
			case 5:
				return cell.boolValue() ? "TRUE" : "FALSE";
			case 6:
				return ErrorCodes.forCode(cell.errorValue()).text;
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
					ArrayList<Shape> list,
					StringBuilder output,
					int depth) {
		// Stops recursion into groups nested more than 32 levels deep.
		if (depth > 32) return;
		final ErrorLogger log = PictureShape.LOG;
		for (Shape item : list) {
			if (item instanceof PictureShape) {
				PictureShape pictureShape = (PictureShape) item;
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
				 * we cannot resolve the picture index we return empty result.*/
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
					differ by the record id. the blip id we want is in ESCHER_OPT*/
					ShapeOptions optRecord =
							(ShapeOptions) pictureShape.findEscherChild(RecordType.OPT.id);
					if (optRecord == null) {
						optRecord = (ShapeOptions) pictureShape.findEscherChild(RecordType.USER_DEFINED.id);
					}
					SimpleProperty property =
							(SimpleProperty) (optRecord == null ? null : optRecord.lookup(PropertyKey.BLIP));
					/* the value is one based. 0 means we dont have a value. */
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
							/* we found it */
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
				if (ourPicture != null) {
					// Normalises the picture type's extension, so ".PNG" becomes "png", before
					// checking it against the formats a browser can show.
					String pt = ourPicture.type().extension
							.replace(".", "").toLowerCase(Locale.ROOT);
					if (Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp")
							.contains(pt)) {
						output.append(toDataUri(pt, ourPicture.getData()));
					}
				}
			} else if (item instanceof GroupShape) {
				// Group shapes are walked recursively so that pictures inside groups are emitted
				// in document order.
				appendPictures(((GroupShape) item).shapes(), output, depth + 1);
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
	public static int edgePosition(float position, float length, boolean enabled, boolean locked) {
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
	public static String shortLabel(String text) {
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
	public static TextFont createFont(PdfDictionary dictionary, ResourceCache resourceCache) {
		try {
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
				/* An embedded FontFile3 selects the compact variant. */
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
			 Workbook workbook = new Workbook(stream)) {
			if (workbook.sheets.size() > 500) {
				throw new IOException("Too many worksheets");
			}
			boolean dates1904 = workbook.settings.dates1904;
			ArrayList sheets = workbook.sheets;
			// The cell counter spans all sheets, so the 200000 cap applies to the whole workbook,
			// not to each sheet.
			int cellCount = 0;
			for (Object item : sheets) {
				SheetBase base = (SheetBase) item;
				StringBuilder html = new StringBuilder("<h1>");
				Sheet sheet = (Sheet) base;
				Workbook owner = sheet.workbook;
				html.append(HtmlEscaper.escape(owner.sheetName(owner.sheets.indexOf(sheet))));
				html.append("</h1><table>");
				for (SheetRow sheetRow : (Iterable<SheetRow>) sheet) {
					html.append("<tr>");
					RowSize rowSize = ((Row) sheetRow).size;
					int firstColumn = rowSize.firstColumn;
					int lastColumn = rowSize.lastColumn;
					// Columns always start at 0, so leading empty cells still give td elements and
					// rows stay aligned; a row whose first and last columns are both 0 yields -1
					// and no cells, and the width is capped at 256.
					int columns = Math.min((firstColumn | lastColumn) == 0 ? -1 : (int) (short) lastColumn, 256);
					for (int column = 0; column < columns; column++) {
						if (++cellCount > 200000) {
							throw new IOException("Spreadsheet cell limit exceeded");
						}
						// Missing cells come back as null and are rendered as an empty td.
						Cell cell = ((Row) sheetRow).cell(column);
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
				Workbook sheetOwner = sheet.workbook;
				// One section per sheet, titled with the sheet's name looked up by its position in
				// the workbook.
				reader.sections.add(new BookSection(sheetOwner.sheetName(sheetOwner.sheets.indexOf(sheet)), html.toString()));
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
	public static String normalizeLanguageTag(String tag) {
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
	public static void tagLanguages(HtmlElement root, String fallbackLanguage) {
		ArrayList paragraphs = root.select("p,.plain");
		for (Object item : paragraphs) {
			HtmlElement paragraph = (HtmlElement) item;
			String language = "";
			// Walks from the paragraph up through its ancestors and takes the first well-formed
			// lang, with xml:lang checked at each level before moving up.
			for (HtmlNode node = paragraph; node != null && language.isEmpty(); node = node.parent) {
				language = normalizeLanguageTag(node.attribute("lang"));
				if (language.isEmpty()) {
					language = normalizeLanguageTag(node.attribute("xml:lang"));
				}
			}
			if (language.isEmpty()) {
				language = normalizeLanguageTag(fallbackLanguage);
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
				paragraph.setAttribute("lang", language);
			}
			// Paragraphs holding line breaks get the reader-preserve class.
			if (!paragraph.select("br").isEmpty()) {
				paragraph.addClass("reader-preserve");
			}
		}
	}

	public static void convertLegacyOffice(DocumentReader reader, File file, String extension) throws IOException {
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
		} catch (EncryptedFileException e) {
			throw new IOException("Password-protected Office files are not supported", e);
		} catch (RuntimeException | LinkageError e) {
			throw new IOException("Cannot read this legacy Office document", e);
		}
	}

	public static void appendParagraph(WordDocument document, Paragraph paragraph, StringBuilder html) {
		PictureStore pictures = document.pictures;
		String tag = "p";
		try {
			StyleSheet styles = document.styles;
			short styleIndex = paragraph.styleIndex;
			// An out-of-range style index or missing style table throws here and is caught below,
			// leaving the tag as p.
			String styleName = styles.styles[styleIndex].name;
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
		for (int i = 0; i < paragraph.runCount(); i++) {
			TextRun run = paragraph.run(i);
			CharacterProperties properties = run.properties;
			// Hidden runs and special-character runs are skipped entirely; a special run with a
			// picture therefore emits no image.
			if (!CharacterProperties.HIDDEN.isSet(properties.flags) && !CharacterProperties.SPECIAL.isSet(properties.flags)) {
				if (pictures.hasPicture(run)) {
					ImagePart picture = pictures.extractPicture(run, false);
					// Picture bytes must be loaded before content is read; toDataUri returns ""
					// for unsupported formats, so those pictures vanish.
					picture.load();
					byte[] content = picture.content;
					html.append(toDataUri(picture.extension(), content));
				} else {
					BitField bold = CharacterProperties.BOLD;
					if (bold.isSet(properties.flags)) {
						// Tags open in the order strong, em, u and close in reverse further down,
						// keeping the markup properly nested.
						html.append("<strong>");
					}
					BitField italic = CharacterProperties.ITALIC;
					if (italic.isSet(properties.flags)) {
						html.append("<em>");
					}
					if (properties.underline != 0) {
						html.append("<u>");
					}
					html.append(toHtml(run.text()));
					if (properties.underline != 0) {
						html.append("</u>");
					}
					if (italic.isSet(properties.flags)) {
						html.append("</em>");
					}
					if (bold.isSet(properties.flags)) {
						html.append("</strong>");
					}
				}
			}
		}
		html.append("</");
		html.append(tag);
		html.append('>');
	}

	public static HtmlDocument parseHtml(String html) {
		HtmlTreeBuilder builder = new HtmlTreeBuilder();
		// Parses with an empty base URI, so relative links in the markup stay unresolved.
		builder.initialise(new StringReader(html), "", new HtmlParser(builder));
		builder.run();
		return builder.document;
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
			 SlideShow show = new SlideShow(stream)) {
			ArrayList slides = show.slides;
			if (slides.size() > 5000) {
				throw new IOException("Too many slides");
			}
			for (Object item : slides) {
				Slide slide = (Slide) item;
				StringBuilder html = new StringBuilder();
				// Each slide's paragraphs come in groups; every paragraph becomes one p element
				// regardless of its group.
				for (Object group : slide.paragraphs) {
					for (SlideParagraph paragraph : (List<SlideParagraph>) group) {
						html.append("<p>");
						for (Object runItem : paragraph.runs) {
							SlideTextRun run = (SlideTextRun) runItem;
							// Style 0 is rendered as strong and style 1 as em, closed in reverse
							// order.
							if (run.hasStyle(0)) {
								html.append("<strong>");
							}
							if (run.hasStyle(1)) {
								html.append("<em>");
							}
							html.append(toHtml(run.text));
							if (run.hasStyle(1)) {
								html.append("</em>");
							}
							if (run.hasStyle(0)) {
								html.append("</strong>");
							}
						}
						html.append("</p>");
					}
				}
				// Pictures follow all the slide's text, so images always appear after the
				// paragraphs.
				appendPictures(slide.shapes(), html, 0);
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
			 WordDocument document = new WordDocument(stream)) {
			TextStory range = document.range(StoryType.MAIN);
			StringBuilder html = new StringBuilder();
			// The paragraph count is checked before the loop, so an oversized document fails
			// before any HTML is built.
			if (range.paragraphCount() > 100000) {
				throw new IOException("Too many Word paragraphs");
			}
			for (int i = 0; i < range.paragraphCount(); i++) {
				Paragraph paragraph = range.paragraph(i);
				if (paragraph.properties.inTable) {
					// The table is built from its first paragraph; its rows and cells are then
					// read by index.
					Table table = range.table(paragraph);
					html.append("<table>");
					int rowIndex = 0;
					while (true) {
						// initRows runs before every read of rows, and initCells before every read
						// of cells, so the lists are ready whenever they are sized or indexed.
						table.initRows();
						if (rowIndex >= table.rows.size()) {
							break;
						}
						table.initRows();
						TableRow row = (TableRow) table.rows.get(rowIndex);
						html.append("<tr>");
						int cellIndex = 0;
						while (true) {
							row.initCells();
							if (cellIndex >= row.cells.length) {
								break;
							}
							row.initCells();
							TextStory cell = row.cells[cellIndex];
							html.append("<td>");
							for (int k = 0; k < cell.paragraphCount(); k++) {
								appendParagraph(document, cell.paragraph(k), html);
							}
							html.append("</td>");
							cellIndex++;
						}
						html.append("</tr>");
						if (html.length() > 50331648) {
							throw new IOException("Spreadsheet output limit exceeded");
						}
						rowIndex++;
					}
					html.append("</table>");
					// Skips the rest of the table's paragraphs; the loop's increment covers the
					// last, so a 6-paragraph table at i = 10 resumes at 16.
					i += Math.max(0, table.paragraphCount() - 1);
				} else {
					appendParagraph(document, paragraph, html);
				}
				if (html.length() > 50331648) {
					throw new IOException("Word output too large");
				}
			}
			for (Object item : document.pictures.allPictures()) {
				ImagePart picture = (ImagePart) item;
				picture.load();
				byte[] content = picture.content;
				String image = toDataUri(picture.extension(), content);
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
		} catch (WordFormatException e) {
			/* Older Word formats are read as plain text below. */
		}
		// The first stream has already been closed by its try block before the file is reopened
		// here.
		try (FileDataSource source = new FileDataSource(file)) {
			PlainTextExtractor extractor = new PlainTextExtractor(source);
			// The whole extracted text becomes one escaped paragraph, with line breaks kept as
			// <br>.
			sections.add(new BookSection("Document", "<p>" + toHtml(extractor.text()) + "</p>"));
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
