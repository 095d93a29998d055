/*
 * Turns DOCX, EPUB and plain-text books into a list of titled HTML sections held in `sections`,
 * reading archive entries under size limits. DOCX is converted by a recursive walk over the body
 * XML that emits HTML per element, and footnotes and endnotes are appended after it. EPUB follows
 * the spine order of the package file, inlines images as base64 data URIs and passes each chapter
 * through a cleaner before storing it. Every reader ends in addChunked or addPlainText, which both
 * feed addSection. The counters imageBytes and unpackedBytes add up across all calls on one
 * instance, so their caps apply to the whole book and not to a single entry.
 */
package app.reader;

import java.util.Base64;

import app.render.util.ContentUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.*;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * Instances only accumulate: the readers append to sections and add to the byte counters, and
 * nothing here resets them.
 */
public final class DocumentReader implements AutoCloseable{

	/**
	 * Running byte totals: imageBytes counts inlined image data, capped at 24 MB in inlineImage,
	 * and unpackedBytes counts every entry read, capped at 64 MB in readEntry.
	 */
	public long imageBytes, unpackedBytes;
	/**
	 * Set only from the EPUB metadata; it stays empty when none is found and is passed on as it is
	 * to assignLanguages.
	 */
	public String language = "";
	/**
	 * Closed only in close, and it may stay null.
	 */
	public BookTempStorage source;
	
	public final ArrayList<BookSection> sections = new ArrayList<BookSection>();
	
    /**
     * Keeps every element yielded by parent.getAllElements() whose name without prefix equals tag, in
     * iteration order, so "Relationship" also matches a prefixed name.
     */
    public static ArrayList<Element> childrenNamed(final Element parent, final String tag){
		final ArrayList<Element> out = new ArrayList<Element>();
        for (final Element child : parent.getAllElements())
			if (localName(child).equals(tag)) out.add(child);
		return out;
	}
	
	// Matches the attribute by its plain name or by its local name after a namespace prefix
	public static String attrValue(final Element tag, final String name){
		// A null tag gives the empty string, so a firstChild lookup that may fail can be chained,
		// as convertNode does with pStyle.
		if (tag == null) return "";
		// With name "val", both "val" and "w:val" match, and the first match in attribute order
		// wins.
		for (final Attribute a : tag.attributes()) if (a.getKey().equals(name) || a.getKey().endsWith(":"+name)) return a.getValue();
		return "";
	}
	
	/**
	 * The size is checked before each chunk is written, so with a 16 MB limit exactly 16 MB passes
	 * and one more byte throws. The stream is not closed here.
	 */
	public static byte[] readLimited(final InputStream in, final int limit) throws IOException{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] chunk = new byte[16384];
		int read;
		while ((read = in.read(chunk)) != -1){
			if (buffer.size()+read > limit) throw new IOException("Документ слишком большой для лёгкого режима чтения.");
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}

	// UTF-16 by byte order mark, then strict UTF-8, falling back to windows-1251
	public static String decodeText(final byte[] data){
		// Either byte order mark, FF FE or FE FF, selects UTF-16, which reads the mark to choose
		// the byte order.
		if (data.length >= 2 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe || (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff))
			return new String(data, StandardCharsets.UTF_16);
		try{
			// REPORT makes a malformed byte throw instead of being replaced, so non-UTF-8 text
			// drops to the windows-1251 branch. A leading BOM character is removed.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString().replaceFirst("^\uFEFF", "");
		} catch (final CharacterCodingException error){
			return new String(data, Charset.forName("windows-1251"));
		}
	}
	
	public static Element firstChild(final Element parent, final String tag){
		if (parent == null) return null;
        for (final Element child : parent.getAllElements()) if (localName(child).equals(tag)) return child;
		return null;
	}
	
	public static String localName(final Element tag){
		final String name = tag.tagName();
		// A name without a colon gives indexOf -1, so substring(0) returns it unchanged, while
		// "w:p" gives "p".
		return name.substring(name.indexOf(':')+1);
	}
	
	public static byte[] readFile(final File file) throws IOException{
		try (final InputStream in = new FileInputStream(file)){
			// Uses the same 16 MB cap as a single archive entry.
			return readLimited(in, 16*1024*1024);
		}
	}
	
	// Resolves a link relative to a path inside the archive, refusing external and escaping paths
	public static String resolvePath(final String base, final String link) throws IOException{
		// Plus signs are escaped before decoding, so a literal "+" in a file name survives instead
		// of turning into a space. Anything after '#' is dropped.
		// A stray '%' makes the decoder throw, which is reported like any other unusable link.
		final String[] parts;
		try{ parts = URLDecoder.decode(link.replace("+", "%2B"), "UTF-8").split("#", 2); }
		catch (final IllegalArgumentException e){ throw new IOException("Неверная ссылка в книге: "+link, e); }
		final String raw = parts[0];
		// Any colon, a leading slash or a backslash is refused outright.
		if (raw.contains(":") || raw.startsWith("/") || raw.contains("\\")) throw new IOException("Внешний ресурс книги не поддерживается.");
		// The link is taken relative to the directory of base: base "OEBPS/content.opf" and link
		// "text/ch1.xhtml" give "OEBPS/text/ch1.xhtml". A base without a slash, such as the empty
		// string, leaves the link unchanged.
		final String path = base.contains("/") ? base.substring(0, base.lastIndexOf('/')+1)+raw : raw;
		final ArrayDeque<String> out = new ArrayDeque<String>();
		// Segments are normalised with a stack: "OEBPS/../x" becomes "x", but "OEBPS/../../x"
		// throws. Empty and "." segments are skipped, which collapses double slashes.
		for (final String part : path.split("/")){
			if (part.equals("..")){
				if (out.isEmpty()) throw new IOException("Некорректный путь внутри книги.");
				out.removeLast();
			}
			else if (!part.isEmpty() && !part.equals(".")) out.add(part);
		}
		final StringBuilder value = new StringBuilder();
		for (final Iterator<String> i = out.iterator(); i.hasNext();){
			value.append(i.next());
			if (i.hasNext()) value.append("/");
		}
		return value.toString();
	}
	
	public static Document parseXml(final byte[] data) throws IOException{
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		final Parser parser = Parser.xmlParser();
		return Jsoup.parse(in, null, "", parser);
	}
	
	public final void addSection(String title, final String html){
		// Blank HTML adds nothing. An empty title gets a number from the count before adding, so
		// the third section gets 3.
		if (html.trim().isEmpty()) return;
		if (title.isEmpty()) title = StringMapper.map("Раздел ")+(sections.size()+1);
		sections.add(new BookSection(title, html));
	}
	
	@Override public final void close(){
		if (source != null) source.close();
	}
	
	public final void readDocx(final ZipFile zip) throws IOException{
		final HashMap<String, String> relations = new HashMap<String, String>();
		// The rels part is optional. External targets are left out, so a blip that points at one
		// produces no output.
		if (zip.getEntry("word/_rels/document.xml.rels") != null) for (final Element relation : childrenNamed(parseXml(readEntry(zip, "word/_rels/document.xml.rels")), "Relationship"))
			if (!relation.attr("TargetMode").equals("External")) relations.put(relation.attr("Id"), relation.attr("Target"));
		// document.xml is required, and readEntry throws when it is missing.
		final Element body = firstChild(parseXml(readEntry(zip, "word/document.xml")), "body");
		if (body == null) throw new IOException("Неверная структура DOCX.");
		final StringBuilder html = new StringBuilder();
        for (final Object child : body.children()) html.append(convertNode((Element)child, zip, relations, 0));
        // Each notes part that exists adds a heading, even when none of its notes is kept.
        for (final String notes : new String[]{"footnotes", "endnotes"}) if (zip.getEntry("word/"+notes+".xml") != null){
			html.append(StringMapper.map("<h2>Примечания</h2>"));
			for (final Element note : childrenNamed(parseXml(readEntry(zip, "word/"+notes+".xml")), notes.equals("footnotes") ? "footnote" : "endnote"))
				if (attrValue(note, "type").isEmpty()) html.append(convertNode(note, zip, relations, 0));
		}
		addChunked(StringMapper.map("Документ"), html.toString());
	}
	
	public final void readEpub(final ZipFile zip) throws IOException{
		final Element rootfile = firstChild(parseXml(readEntry(zip, "META-INF/container.xml")), "rootfile");
		if (rootfile == null) throw new IOException("Неверная структура EPUB.");
		// Resolved against an empty base, so full-path counts from the archive root and is still
		// checked for escaping paths.
		final String opfPath = resolvePath("", rootfile.attr("full-path"));
		final Document opf = parseXml(readEntry(zip, opfPath));
		final Element langElement = firstChild(opf, "language");
		if (langElement != null) language = OfficeConverter.normalizeLang(langElement.text());
		// Only font obfuscation is accepted; any other encryption means DRM
		if (zip.getEntry("META-INF/encryption.xml") != null) for (final Element method : childrenNamed(parseXml(readEntry(zip, "META-INF/encryption.xml")), "EncryptionMethod")){
			final String algorithm = method.attr("Algorithm");
			// A single method outside the two accepted identifiers rejects the whole book.
			if (!algorithm.equals("http://www.idpf.org/2008/embedding") && !algorithm.equals("http://ns.adobe.com/pdf/enc#RC")) throw new IOException("EPUB защищён DRM. Нужна книга без защиты.");
		}
		final HashMap<String, String> manifest = new HashMap<String, String>();
        // A later item with a repeated id overwrites the earlier one.
        for (final Element item : childrenNamed(opf, "item")) manifest.put(item.attr("id"), item.attr("href"));
		
		final Safelist safety = Safelist.relaxed();
		safety.addTags("span");
		safety.addAttributes(":all", "id", "class", "lang", "xml:lang", "dir");
		safety.removeAttributes("a", "href");
		safety.addAttributes("img", "src", "class");
		safety.addProtocols("img", "src", "data");
		
		// Spine entries are handled in order, and each becomes one or more sections. An idref with
		// no manifest entry aborts the book.
		for (final Element item : childrenNamed(opf, "itemref")){
			final String idref = item.attr("idref");
			final String href = manifest.get(idref);
			if (href == null) throw new IOException("EPUB: отсутствует раздел из оглавления.");
			final String path = resolvePath(opfPath, href);
			final byte[] xhtml = readEntry(zip, path);
			final ByteArrayInputStream in = new ByteArrayInputStream(xhtml);
			final Document doc = Jsoup.parse(in, null, "", Parser.htmlParser());
			// The bytes are decoded again with the charset held by the parsed document, so the SVG
			// prefix stripping can work on text. The chapter is reparsed only when stripping
			// changed something.
			final String xhtmlString = new String(xhtml, doc.charset());
			final String stripped = SvgSanitizer.stripSvgPrefixes(xhtmlString);
			Document doc2 = doc;
			if (!stripped.equals(xhtmlString)) doc2 = OfficeConverter.parseHtmlDoc(stripped);
			doc2.select("script,style,iframe,object,embed,form,link,meta").remove();
			// Images are inlined as data URIs or replaced by a placeholder text
			for (final Element image : doc2.select("img")){
				final String source = image.attr("src");
				if (source.isEmpty()) image.remove();
				else{
					try{
						// Images resolve against the chapter's own path. An external link, a
						// missing file or the image quota throws IOException and is caught below.
						// Since imageBytes is not rolled back, once the quota is passed every
						// later image fails too.
						final String data = inlineImage(zip, resolvePath(path, source));
						if (data.isEmpty()) image.replaceWith(new TextNode(StringMapper.map("[Иллюстрация]")));
						else image.attr("src", data);
					} catch (IOException e){ image.replaceWith(new TextNode(StringMapper.map("[Изображение недоступно]"))); }
				}
			}
			SvgSanitizer.replaceSvgWithImages(doc2);
			// A snapshot copy is iterated, so changes made to the document inside the loop do not
			// change which elements are visited.
			final List<Element> elemensts = new ArrayList<Element>(doc2.getAllElements());
			final int elementsSize = elemensts.size();
			for (int i = 0; i < elementsSize; i++){
				final Element el = elemensts.get(i);
				final String elName = ContentUtils.getLocalName(el);
				if (elName.equals("math")){
					// Replaces the MathML element by a span holding its converted markup
					final Element mathSpan = new Element("span");
					mathSpan.addClass("umai-math");
					// A display value of "block" adds a second class next to umai-math.
					if ("block".equals(el.attr("display"))) mathSpan.addClass("umai-math-block");
					final String latex = ContentUtils.mathmlToHtml(0, el);
					mathSpan.html(latex);
					el.replaceWith(mathSpan);
				}
			}
			// The title is the text of the first h1, h2 or h3; when there is none it falls back to
			// doc2.title().
			final String title = doc2.select("h1,h2,h3").isEmpty() ? doc2.title() : doc2.select("h1,h2,h3").first().text();

			OfficeConverter.assignLanguages(doc2.body(), language);
			final String bodyHtml = doc2.body().html();
			// Each spine item is split on its own, so a long chapter becomes numbered parts that
			// share its title.
			addChunked(title, Jsoup.clean(bodyHtml, "", safety, new Document.OutputSettings().prettyPrint(false)));
		}
	}
	
	public final String inlineImage(final ZipFile zip, final String path) throws IOException{
		// The MIME type comes only from the extension, ignoring case. Other extensions, such as
		// .svg, return empty before anything is read, so they use no quota.
		final String lower = path.toLowerCase(Locale.ROOT);
		String mime = "";
		if (lower.endsWith(".png")) mime = "image/png";
		else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) mime = "image/jpeg";
		else if (lower.endsWith(".gif")) mime = "image/gif";
		else if (lower.endsWith(".webp")) mime = "image/webp";
		if (mime.isEmpty()) return "";
		final byte[] data = readEntry(zip, path);
		if (!Arrays.asList("image/png", "image/jpeg", "image/gif", "image/webp").contains(mime)) return "";
		// The size is added before the check, so the image that crosses 24 MB still counts and
		// throws: after 23 MB, a 2 MB image fails.
		if ((imageBytes += data.length) > 24*1024*1024) throw new IOException("Слишком много изображений для лёгкого режима чтения.");
		// The data URI is about four thirds of the image size.
		return "data:"+mime+";base64,"+Base64.getEncoder().encodeToString(data);
	}
	
	// Limits a single entry to 16 MB and the whole unpacked book to 64 MB
	public final byte[] readEntry(final ZipFile zip, final String path) throws IOException{
		// Checked first, so no further entry is opened once the total has reached 64 MB.
		if (unpackedBytes >= 64L*1024*1024) throw new IOException("Распакованная книга превышает лимит 64 МБ.");
		final ZipEntry e = zip.getEntry(path);
		if (e == null || e.isDirectory()) throw new IOException("В книге отсутствует файл: "+path);
		// The declared size may be unknown (-1), so readLimited enforces the same cap on the bytes
		// actually read.
		if (e.getSize() > 16*1024*1024) throw new IOException("Слишком большой раздел книги.");
		byte[] data; 
		try(final InputStream in = zip.getInputStream(e)){ data = readLimited(in, 16*1024*1024); }
		if ((unpackedBytes += data.length) > 64L*1024*1024) throw new IOException("Распакованная книга превышает лимит 64 МБ.");
		return data;
	}
	
	// Splits the HTML into sections of roughly 100000 characters between top-level nodes
	public final void addChunked(final String title, final String html){
		// The HTML is reparsed so cuts fall only between top-level nodes of the body, and a single
		// node longer than 100000 characters stays whole.
		final Document doc = Jsoup.parseBodyFragment(html);
		final StringBuilder part = new StringBuilder();
		int number = 1;
        for (final Object node : doc.body().childNodes()){
			part.append(((Node)node).outerHtml());
			// The check runs after appending, so a part can go over 100000 by up to one node.
			// Titles run "T", then "T · 2", "T · 3".
			if (part.length() > 100000){
				addSection(title+(number > 1 ? " · "+number : ""), part.toString());
				part.setLength(0);
				number++;
			}
		}
		if (part.length() > 0) addSection(title+(number > 1 ? " · "+number : ""), part.toString());
	}
	
	// Splits the text into sections of up to 40000 characters, preferring line breaks
	public final void addPlainText(final String text) throws IOException{
		// A NUL character is taken as a sign of binary or wrongly decoded input and rejects the
		// whole text.
		if (text.indexOf(0) >= 0) throw new IOException("TXT содержит двоичные данные или неподдерживаемую кодировку.");
		final String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
		int offset = 0;
		while (offset < normalized.length()){
			int limit = Math.min(normalized.length(), offset+40000);
			if (limit < normalized.length()){
				// The cut moves to just after the last newline at or before offset+40000 if that
				// newline lies more than 20000 characters in. From offset 0, a newline at 35000
				// ends the chunk at 35001, but one at 15000 is ignored and the cut stays at 40000,
				// moved back one character if it would split a surrogate pair.
				final int newline = normalized.lastIndexOf('\n', limit);
				if (newline > offset+20000) limit = newline+1;
				else if (Character.isHighSurrogate(normalized.charAt(limit-1))) limit--;
			}
			// Titles are numbered from the total section count, so they continue after any
			// sections already added.
			addSection(StringMapper.map("Текст · ")+(sections.size()+1), "<div class=\"plain\">"+Entities.escape(normalized.substring(offset, limit))+"</div>");
			offset = limit;
		}
	}
	
	public final String convertNode(final Element node, final ZipFile zip, final HashMap<String, String> relations, final int depth) throws IOException{
		// Caps the recursion at 128 levels, so deeply nested XML cannot exhaust the stack.
		if (depth > 128) throw new IOException("Слишком сложный DOCX.");
		final String name = localName(node);
		if (name.equals("t")) return Entities.escape(node.wholeText());
		if (name.equals("tab")) return "&emsp;";
		if (name.equals("br") || name.equals("cr")) return "<br>";
		// Deleted text, every element whose name ends in "Pr" and field instructions produce
		// nothing. Properties such as rPr are read from the parent element instead.
		if (name.equals("del") || name.endsWith("Pr") || name.equals("instrText")) return "";
		if (name.equals("blip")){
			final String path = relations.get(attrValue(node, "embed"));
			if (path == null) return "";
			try{
				// Targets are relative to word/document.xml, so "media/a.png" resolves to
				// "word/media/a.png".
				final String image = inlineImage(zip, resolvePath("word/document.xml", path));
				return image.isEmpty() ? StringMapper.map("[Иллюстрация]") : "<img src=\""+image+"\">";
			} catch (IOException e){ return StringMapper.map("[Изображение недоступно]"); }
		}
		final StringBuilder children = new StringBuilder();
        // Children are converted first, so the cases below wrap HTML that is already converted.
        for (final Object child : node.children()) children.append(convertNode((Element)child, zip, relations, depth+1));
		final String inside = children.toString();
		switch (name){
			case "footnoteReference":
			case "endnoteReference":
				return "<sup>["+Entities.escape(attrValue(node, "id"))+"]</sup>";
			case "p":
				final String style = attrValue(firstChild(node, "pStyle"), "val").toLowerCase(Locale.ROOT);
				// Styles heading1 to heading6, in any case, become h1 to h6, so "Heading2" gives
				// h2. Any other style, or none, gives p.
				final String tag = style.matches("heading[1-6]") ? "h"+style.charAt(style.length()-1) : "p";
				final boolean list = firstChild(node, "numPr") != null;
				// Any numbering properties mark a list item, shown only as a bullet prefix;
				// numbers and levels are not reproduced.
				return "<"+tag+">"+(list ? "• " : "")+inside+"</"+tag+">";
			case "r":
				final Element props = firstChild(node, "rPr");
				String value = inside;
				if (props != null){
					final Element bold = firstChild(props, "b");
					final Element italic = firstChild(props, "i");
					// A b or i element counts as on unless its val is 0, false or off, so a
					// missing val means on. Bold ends up inside italic.
					if (bold != null && !attrValue(bold, "val").matches("0|false|off")) value = "<strong>" + value + "</strong>";
					if (italic != null && !attrValue(italic, "val").matches("0|false|off")) value = "<em>" + value + "</em>";
				}
				return value;
			case "tbl": return "<table>" + inside + "</table>";
			case "tr": return "<tr>" + inside + "</tr>";
			case "tc": return "<td>" + inside + "</td>";
			// Elements with no case here pass their children's output through unchanged.
			default: return inside;
		}
	}
}
