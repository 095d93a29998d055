package app.opds;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import java.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import app.net.UrlValidator;
import app.reader.DocumentReader;
import app.reader.OfficeConverter;
import app.reader.OpdsFeed;
import app.reader.FeedLink;
/* Unused copy of AndroidSVG's classes (SvgContainer, SvgElementBase, ...) as imported by the fenced members below; not compiled.
import app.opds.b1_2;
import app.opds.d1_2;
import app.opds.d2_2;
import app.opds.f1_2;
import app.opds.f2_2;
import app.opds.i0_2;
import app.opds.j1_2;
import app.opds.u_2;
import app.opds.v_2;
import app.opds.x0_2;
import app.opds.y0_2;
*/

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class OpdsParser {
	public static boolean enabled = true;
	public Object items;
	public Object value;
	public Object result;

	public OpdsParser(Document document) {
		this.result = document;
		Node html = document.createElement("html");
		document.appendChild(html);
		Element body = document.createElement("body");
		this.value = body;
		Node head = document.createElement("head");
		html.appendChild(head);
		html.appendChild(body);
		this.items = document.createElement("title");
		document.createTextNode("");
		head.appendChild((Element) this.items);
	}

	public OpdsParser(int kind) {
		switch (kind) {
			case 4:
				this.items = new HashMap();
				new HashMap();
				this.value = new HashMap();
				this.result = new HashMap();
				new HashMap();
				new HashMap();
				new HashMap();
				return;
			case 6:
				this.value = "OPDS";
				this.result = new ArrayList();
				this.items = new ArrayList();
				return;
			case 7:
				this.items = new ArrayList();
				return;
			default:
				this.items = new HashMap();
				this.value = null;
				this.result = null;
				return;
		}
	}

	public static URL buildSearchUrl(String template, String query) throws IOException {
		if (!template.matches("(?s).*\\{(?:searchTerms\\??|query|[?&]query)}.*"))
			throw new IOException("Search template has no supported query parameter.");
		String encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
		String values = template
				.replace("{searchTerms}", encoded)
				.replace("{searchTerms?}", encoded)
				.replace("{query}", encoded)
				.replace("{?query}", "?query=" + encoded)
				.replace("{&query}", "&query=" + encoded);
		for (String[] value : new String[][]{
				{"count", "30"},
				{"startIndex", "1"},
				{"startPage", "1"},
				{"language", Locale.getDefault().getLanguage()},
				{"inputEncoding", "UTF-8"},
				{"outputEncoding", "UTF-8"}
		}) {
			values = values.replace("{" + value[0] + "}", value[1]).replace("{" + value[0] + "?}", value[1]);
		}
		String url = values.replaceAll("\\{[A-Za-z0-9_:]+\\?}", "");
		if (url.contains("{") || url.contains("}"))
			throw new IOException("Unsupported required search parameter.");
		return UrlValidator.parse(url);
	}

	// Applies every xml:base from the outermost ancestor down to the element itself.
	public static URL resolveBase(org.jsoup.nodes.Element xmlElement, URL url) throws IOException {
		URL result = url;
		List<org.jsoup.nodes.Element> list = new ArrayList<>(xmlElement.parents());
		Collections.reverse(list);
		list.add(xmlElement);
		for (org.jsoup.nodes.Element element : list) {
			if (element.hasAttr("xml:base"))
				result = UrlValidator.resolve(result, element.attr("xml:base"));
		}
		return result;
	}

	public static ArrayList<org.jsoup.nodes.Element> findChildren(org.jsoup.nodes.Element xmlElement, String name) {
		ArrayList<org.jsoup.nodes.Element> list = new ArrayList<>();
		for (org.jsoup.nodes.Element element : xmlElement.children()) {
			if (DocumentReader.localName(element).equals(name)) list.add(element);
		}
		return list;
	}

	public static ArrayList<FeedLink> parseLinks(org.jsoup.nodes.Element xmlElement, URL url) {
		ArrayList<FeedLink> list = new ArrayList<>();
		ArrayList<org.jsoup.nodes.Element> elements = findChildren(xmlElement, "link");
		for (org.jsoup.nodes.Element element : elements) {
			boolean templated = element.attr("href").contains("{");
			try {
				URL base = resolveBase(element, url);
				String href = resolveHref(base, element.attr("href"), templated);
				String type = element.attr("type");
				String title = OfficeConverter.parseHtmlDoc(element.attr("title")).text().trim();
				HashSet<String> rels = new HashSet<>(Arrays.asList(element.attr("rel").trim().split("\\s+")));
				boolean indirect = !findChildren(element, "indirectAcquisition").isEmpty();
				list.add(new FeedLink(href, type, title, rels, indirect, templated, false));
				org.jsoup.nodes.Attributes attributes = element.attributes();
				for (Iterator<org.jsoup.nodes.Attribute> it = attributes.iterator(); it.hasNext(); ) {
					org.jsoup.nodes.Attribute attribute = it.next();
					if (attribute.getKey().equals("count") || attribute.getKey().endsWith(":count")) {
						try {
							list.get(list.size() - 1).count = Math
									.max(-1L, Long.parseLong(attribute.getValue()));
						} catch (NumberFormatException ignored) {
						}
					}
				}
			} catch (IOException ignored) {
			}
		}
		return list;
	}

	public static String joinAuthors(Object obj) {
		if (obj instanceof JSONArray) {
			ArrayList<String> arrayList = new ArrayList<String>();
			for (int i = 0; i < ((JSONArray) obj).length(); i++) {
				String name = joinAuthors(((JSONArray) obj).opt(i));
				if (!name.isEmpty()) arrayList.add(name);
			}
			StringBuilder builder = new StringBuilder();
			for (Iterator<String> it = arrayList.iterator(); it.hasNext(); ) {
				builder.append(it.next());
				if (it.hasNext()) builder.append(", ");
			}
			return builder.toString();
		} else if (obj instanceof JSONObject) {
			return getLocalizedText(((JSONObject) obj).opt("name"));
		}
		return getLocalizedText(obj);
	}

	public static String resolveHref(URL url, String href, boolean templated) throws IOException {
		URL resolved;
		if (href.isEmpty()) throw new IOException("Catalog link has no address.");
		if (templated) {
			resolved = new URL(url, href);
			UrlValidator.parse(resolved.toString().replaceAll("\\{[^{}]*}", "query"));
			return resolved.toString();
		}
		resolved = UrlValidator.resolve(url, href);
		return resolved.toString();
	}

	public static OpdsFeed parsePublication(JSONObject json, URL baseUrl, String prefix) {
		ArrayList<FeedLink> list = parseJsonLinks(json.optJSONArray("links"), baseUrl, false);
		for (FeedLink link : parseJsonLinks(json.optJSONArray("images"), baseUrl, false)) {
			link.rels.add("http://opds-spec.org/image");
			list.add(link);
		}
		JSONObject metadata = json.optJSONObject("metadata");
		return new OpdsFeed(
				prefix + (metadata == null ? "" : getLocalizedText(metadata.opt("title"))),
				metadata == null ? "" : joinAuthors(metadata.opt("author")),
				metadata == null ? ""
						: getLocalizedText(metadata.opt("description")),
				list
		);
	}

	public static byte[] decodeBase64Attribute(Element element, String str) {
		String attribute = element.getAttribute(str);
		if (attribute.isEmpty()) {
			return null;
		}

		return Base64.getDecoder().decode(attribute);
	}

	public static Element findEncryptionChild(Element element, String str) {
		NodeList elementsByTagNameNS =
				element.getElementsByTagNameNS("http://schemas.microsoft.com/office/2006/encryption", str);

		if (elementsByTagNameNS.getLength() > 0) {
			return (Element) elementsByTagNameNS.item(0);
		}

		return null;
	}

	// Depth-first search for the element whose id is str.
	/* Unused copy of AndroidSVG's SVG.getElementById; not compiled.
	public static d1_2 findElementById(b1_2 parent, String str) {
		d1_2 element = (d1_2) parent;
		if (str.equals(element.c)) {
			return element;
		}
		for (f1_2 child : (List<f1_2>) parent.g()) {
			if (child instanceof d1_2) {
				element = (d1_2) child;
				if (str.equals(element.c)) {
					return element;
				}
				if (child instanceof b1_2) {
					d1_2 found = findElementById((b1_2) child, str);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}
	*/

	public static Integer parseIntAttribute(Element element, String str) {
		String attribute = element.getAttribute(str);

		if (attribute.isEmpty()) {
			return null;
		}

		return Integer.valueOf(attribute);
	}

	public static org.jsoup.nodes.Element parseCatalogXml(byte[] bytes) throws IOException {
		String text = new String(bytes, StandardCharsets.UTF_8).replace("\u0000", "").toLowerCase(Locale.ROOT);
		if (text.contains("<!doctype") || text.contains("<!entity")) {
			throw new IOException("Catalog DTD/entities are not supported.");
		}
		org.jsoup.nodes.Element xmlElement = DocumentReader.parseXml(bytes).children().first();
		if (xmlElement == null) {
			throw new IOException("Empty catalog.");
		}
		return xmlElement;
	}

	public static ArrayList<FeedLink> parseJsonLinks(JSONArray jsonArray, URL url, boolean navigation) {
		ArrayList<FeedLink> list = new ArrayList<>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject linkObject = jsonArray.optJSONObject(i);
				if (linkObject != null) {
					HashSet<String> rels = new HashSet<>();
					Object relValue = linkObject.opt("rel");
					if (relValue instanceof JSONArray) {
						for (int j = 0; j < ((JSONArray) relValue).length(); j++) {
							rels.add(((JSONArray) relValue).optString(j));
						}
					} else if (relValue instanceof String) {
						rels.add((String) relValue);
					}
					JSONObject properties = linkObject.optJSONObject("properties");
					JSONArray indirectAcquisition = properties == null
							? null
							: properties.optJSONArray("indirectAcquisition");
					boolean indirect = properties != null
							&& properties.has("indirectAcquisition")
							&& !properties.isNull("indirectAcquisition")
							&& (indirectAcquisition == null || indirectAcquisition.length() > 0);
					boolean templated = linkObject.optBoolean("templated", false)
							|| linkObject.optString("href").contains("{");
					try {
						list.add(
								new FeedLink(
										resolveHref(url, linkObject.optString("href"), templated),
										linkObject.optString("type"),
										getLocalizedText(linkObject.opt("title")),
										rels,
										indirect,
										templated,
										navigation
								)
						);
						if (properties != null)
							list.get(list.size() - 1).count = Math.max(
									-1L,
									properties.optLong("numberOfItems", -1L)
							);
					} catch (IOException ignored) {
					}
				}
			}
		}
		return list;
	}

	public static String getElementText(org.jsoup.nodes.Element xmlElement, String str) {
		ArrayList<org.jsoup.nodes.Element> list = findChildren(xmlElement, str);
		if (list.isEmpty()) return "";
		String text = OfficeConverter.parseHtmlDoc(list.get(0).text()).text();

		return text.trim();
	}

	public static String getLocalizedText(Object obj) {
		if (obj instanceof String) {
			return OfficeConverter.parseHtmlDoc((String) obj).text().trim();
		} else if (obj instanceof JSONObject) {
			JSONObject json = (JSONObject) obj;
			String language = Locale.getDefault().getLanguage();
			if (json.has(language))
				return getLocalizedText(json.opt(language));
			Iterator<String> it = json.keys();
			if (it.hasNext())
				return getLocalizedText(json.opt(it.next()));
		}
		return "";
	}

	public static boolean isFeedType(String mimeType) {
		String type = mimeType.split(";", 2)[0].trim();
		return type.equalsIgnoreCase("application/atom+xml")
				|| type.equalsIgnoreCase("application/opds+json")
				|| type.equalsIgnoreCase("application/opds-publication+json");
	}

	public static OpdsFeed parseEntry(org.jsoup.nodes.Element xmlElement, URL url) {
		ArrayList<String> list = new ArrayList<>();
		ArrayList<org.jsoup.nodes.Element> elements = findChildren(xmlElement, "author");
		for (org.jsoup.nodes.Element authorElement : elements) {
			String author = getElementText(authorElement, "name");
			if (!author.isEmpty()) {
				list.add(author);
			}
		}
		String summary = getElementText(xmlElement, "summary");
		if (summary.isEmpty()) {
			summary = getElementText(xmlElement, "content");
		}
		String title = getElementText(xmlElement, "title");
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = list.iterator();
		if (it.hasNext()) {
			while (true) {
				sb.append(it.next());
				if (!it.hasNext()) {
					break;
				}
				sb.append(", ");
			}
		}
		return new OpdsFeed(
				title,
				sb.toString(),
				summary,
				parseLinks(xmlElement, url)
		);
	}

	/* Unused copy of AndroidSVG's SVG.resolveIRI/getDocumentHeight/getDocumentWidth/getDocumentViewBox/getDocumentSize; not compiled.
	public d1_2 findReference(String str) {
		String unquoted;
		d1_2 cachedElement = null;
		if (str == null) {
			return null;
		}
		if (str.startsWith("\"") && str.endsWith("\"")) {
			unquoted = str.substring(1, str.length() - 1).replace("\\\"", "\"");
		} else {
			unquoted =
					(str.startsWith("'") && str.endsWith("'"))
							? str.substring(1, str.length() - 1).replace("\\'", "'")
							: str;
		}
		String reference = unquoted.replace("\\\n", "").replace("\\A", "\n");
		if (reference.length() > 1 && reference.startsWith("#")) {
			String id = reference.substring(1);
			HashMap<String, d1_2> cache = (HashMap<String, d1_2>) this.items;
			if (id != null && id.length() != 0) {
				if (id.equals(((y0_2) this.value).c)) {
					return (y0_2) this.value;
				}
				if (cache.containsKey(id)) {
					return cache.get(id);
				}
				cachedElement = findElementById((y0_2) this.value, id);
				cache.put(id, cachedElement);
			}
		}
		return cachedElement;
	}

	public float getIntrinsicHeight() {
		y0_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		return computeSize().e;

	}

	public float getIntrinsicWidth() {
		y0_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		return computeSize().d;

	}

	public RectF getViewBoxRect() {
		j1_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		v_2 viewBox = rootNode.o;
		if (viewBox == null) {
			return null;
		}
		RectF rectF =
				new RectF(viewBox.b, viewBox.c, viewBox.b(), viewBox.c());

		return rectF;
	}

	// Units 2, 3 and 9 cannot be resolved without a viewport; the result is then an empty box.
	public v_2 computeSize() {
		y0_2 rootNode = (y0_2) this.value;
		i0_2 width = rootNode.r;
		i0_2 height = rootNode.s;
		if (width != null && !width.g()) {
			int unit = width.c;
			if (unit != 9 && unit != 2 && unit != 3) {
				float floatValue = width.c();
				float heightValue;
				if (height != null) {
					int heightUnit;
					if (height.g() || (heightUnit = height.c) == 9 || heightUnit == 2 || heightUnit == 3) {
						return new v_2(-1.0f, -1.0f, -1.0f, -1.0f, 0);
					}
					heightValue = height.c();
				} else {
					v_2 viewBox = ((y0_2) this.value).o;
					heightValue = viewBox != null ? viewBox.e * floatValue / viewBox.d : floatValue;
				}
				return new v_2(0.0f, 0.0f, floatValue, heightValue, 0);
			}
		}
		return new v_2(-1.0f, -1.0f, -1.0f, -1.0f, 0);
	}
	*/

	/* Unused copy of Apache POI HWPF's list level lookup (ListData/ListFormatOverride); not compiled.
	public i3.d0_2 getLevel(char levelIndex) {
		i3.d0_2[] level = ((i3.b0) this.items).a;
		if (levelIndex >= level.length) {
			throw new IllegalArgumentException(
					a2.q_2.p(
							a2.q_2.q(levelIndex, "Required level ", " is more than number of level for list ("),
							((i3.b0) this.items).a.length,
							")"
					)
			);
		}
		return level[levelIndex];
	}

	public boolean isLevelSet(char levelIndex) {
		i3.c0_2 level;
		i3.c0_2[] nestingLevel = ((i3.x_2) this.result).b;
		if (nestingLevel.length > levelIndex) {
			level = nestingLevel[levelIndex];
		} else {
			level = null;
		}
		if (level != null) {
			j3.h_2 levelText = level.a;
			return (levelText.a == 0 || j3.h_2.e.b(levelText.b)) ? false : true;
		}
		return false;
	}
	*/

	/* Unused copy of pdfbox-android's XrefTrailerResolver (nextXrefObj/setStartxref/readXrefTable); not compiled.
	public void addXrefEntry(g0.n key, long offset) {
		j0.m_2 xrefTable = (j0.m_2) this.value;
		if (xrefTable == null) {
			Log.w(
					"PdfBox-Android",
					"Cannot add XRef entry for '" + key.b + "' because XRef start was not signalled."
			);
		} else if (!xrefTable.c.containsKey(key)) {
			((j0.m_2) this.value).c.put(key, Long.valueOf(offset));
		}
	}

	public void addXrefTable(long offset, int type) {
		this.value = new j0.m_2();
		((HashMap) this.items).put(offset, (j0.m_2) this.value);
		((j0.m_2) this.value).b = type;
	}

	// Follows the Prev chain from startXref and merges the sections, oldest first.
	public void readXrefTable(long startXref) {
		HashMap<Long, j0.m_2> xrefTables = (HashMap<Long, j0.m_2>) this.items;
		if ((j0.m_2) this.result != null) {
			Log.w(
					"PdfBox-Android", "Method must be called only ones with last startxref value."
			);
			return;
		}
		this.result = new j0.m_2();
		((j0.m_2) this.result).a = new g0.d_2();
		j0.m_2 xRef = xrefTables.get(startXref);
		ArrayList<Long> xrefOffsets = new ArrayList<Long>();
		if (xRef == null) {
			Log.w(
					"PdfBox-Android",
					"Did not found XRef object at specified startxref position " + startXref
			);
			xrefOffsets.addAll(xrefTables.keySet());
			Collections.sort(xrefOffsets);
		} else {
			((j0.m_2) this.result).b = xRef.b;
			xrefOffsets.add(startXref);
			g0.d_2 trailer;
			while ((trailer = xRef.a) != null) {
				long prev = trailer.w(g0.j_2.T2);
				if (prev != -1) {
					xRef = xrefTables.get(prev);
					if (xRef == null) {
						Log.w(
								"PdfBox-Android",
								"Did not found XRef object pointed to by 'Prev' key at position "
										+ prev
						);
						break;
					} else {
						xrefOffsets.add(prev);
						if (xrefOffsets.size() >= xrefTables.size()) {
							break;
						}
					}
				} else {
					break;
				}
			}
			Collections.reverse(xrefOffsets);
		}
		for (Long offset : xrefOffsets) {
			j0.m_2 xRef2 = xrefTables.get(offset);
			g0.d_2 trailer2 = xRef2.a;
			if (trailer2 != null) {
				((j0.m_2) this.result).a.h(trailer2);
			}
			((j0.m_2) this.result).c.putAll(xRef2.c);
		}
	}
	*/

	/* Unused copy of AndroidSVG's SVG.renderToCanvas; not compiled.
	public void renderSvg(Canvas canvas) {
		float intrinsicWidth = canvas.getWidth();
		float intrinsicHeight = canvas.getHeight();
		v_2 documentViewBox =
				new v_2(0.0f, 0.0f, intrinsicWidth, intrinsicHeight, 0);

		f2_2 renderer = new f2_2();
		renderer.a = canvas;
		renderer.b_3 = this;

		y0_2 document = (y0_2) this.value;
		if (document == null) {
			Log.w("SVGAndroidRenderer", "Nothing to render. Document is empty.");
			return;
		}
		v_2 viewBox = document.o;
		u_2 aspectRatio = document.n;
		renderer.c = new d2_2();
		renderer.d = new Stack();
		renderer.S(renderer.c, x0_2.a());
		d2_2 renderState =
				renderer.c;
		renderState.f = null;
		renderState.h = false;
		renderer.d.push(new d2_2(renderState));
		renderer.f = new Stack();
		renderer.e = new Stack();

		Boolean hidden = document.d;
		if (hidden != null) {
			renderer.c.h = hidden.booleanValue();
		}

		renderer.P();
		v_2 renderArea =
				new v_2(documentViewBox);

		i0_2 width = document.r;
		if (width != null) {
			renderArea.d = width.b(renderer, renderArea.d);
		}
		i0_2 height = document.s;
		if (height != null) {
			renderArea.e = height.b(renderer, renderArea.e);
		}

		renderer.G(document, renderArea, viewBox, aspectRatio);
		renderer.O();
	}
	*/

	/* Unused copy of Apache POI's agile encryption descriptor parser (EncryptionInfo XML); not compiled.
	public void parseEncryptionInfo(Document document) {
		Element documentElement = document.getDocumentElement();
		if (!"http://schemas.microsoft.com/office/2006/encryption".equals(documentElement.getNamespaceURI()) || !"encryption".equals(documentElement.getLocalName())) {
			throw new g2.b_2("Unable to parse encryption descriptor");
		}

		q3.g_2 keyData = new q3.g_2();
		Element keyDataElement = findEncryptionChild(documentElement, "keyData");
		if (keyDataElement == null) {
			throw new g2.b_2("Unable to parse encryption descriptor");
		}

		keyData.a = parseIntAttribute(keyDataElement, "saltSize");
		keyData.b = parseIntAttribute(keyDataElement, "blockSize");
		Integer keyBits = parseIntAttribute(keyDataElement, "keyBits");
		keyData.c = keyBits;
		keyData.d = parseIntAttribute(keyDataElement, "hashSize");
		String attribute = keyDataElement.getAttribute("cipherAlgorithm");
		int intValue = keyBits == null ? -1 : keyBits;
		keyData.e = p3.c_2.a(attribute, intValue);

		String attribute1 = keyDataElement.getAttribute("cipherChaining");
		p3.a_2[] values = p3.a_2.values();
		int length = values.length;
		p3.a_2 chaining = null;
		for (int i = 0; i < length; i++) {
			p3.a_2 candidate = values[i];
			String str = candidate.c;
			if (str != null && str.equals(attribute1)) {
				chaining = candidate;
				break;
			}
		}
		keyData.f = chaining;
		String attribute2 = keyDataElement.getAttribute("hashAlgorithm");
		keyData.g = p3.o.a(attribute2);

		if (chaining == null) {
			throw new g2.b_2("Cipher algorithm, chaining mode or hash algorithm was null");
		}

		keyData.h = decodeBase64Attribute(keyDataElement, "saltValue");

		this.value = keyData;


		r.c0_2 dataIntegrity = new r.c0_2('\0', 12);
		Element dataIntegrityElement = findEncryptionChild(documentElement, "dataIntegrity");
		if (dataIntegrityElement == null) {
			throw new g2.b_2("Unable to parse encryption descriptor");
		}

		dataIntegrity.c = decodeBase64Attribute(dataIntegrityElement, "encryptedHmacKey");
		dataIntegrity.d = decodeBase64Attribute(dataIntegrityElement, "encryptedHmacValue");

		this.result = dataIntegrity;

		Element keyEncryptorsElement = findEncryptionChild(documentElement, "keyEncryptors");
		if (keyEncryptorsElement == null) {
			throw new g2.b_2("Unable to parse encryption descriptor");
		}

		NodeList keyEncryptorNodes = keyEncryptorsElement.getElementsByTagNameNS("http://schemas.microsoft.com/office/2006/encryption", "keyEncryptor");
		for (int i = 0; i < keyEncryptorNodes.getLength(); i++) {
			Element keyEncryptorElement = (Element) keyEncryptorNodes.item(i);

			q3.h_2 keyEncryptor = new q3.h_2();
			if (keyEncryptorElement == null) {
				throw new g2.b_2("Unable to parse encryption descriptor");
			}

			NodeList encryptedKeyNodes = keyEncryptorElement.getElementsByTagNameNS("*", "encryptedKey");
			for (int j = 0; j < encryptedKeyNodes.getLength(); j++) {
				Element encryptedKeyElement = (Element) encryptedKeyNodes.item(j);
				String namespaceURI = encryptedKeyElement.getNamespaceURI();
				if ("http://schemas.microsoft.com/office/2006/keyEncryptor/password".equals(namespaceURI)) {
					q3.i_2 passwordKey = new q3.i_2();
					passwordKey.a = parseIntAttribute(encryptedKeyElement, "saltSize");
					passwordKey.b = parseIntAttribute(encryptedKeyElement, "blockSize");
					Integer passwordKeyBits = parseIntAttribute(encryptedKeyElement, "keyBits");
					passwordKey.c = passwordKeyBits;
					passwordKey.d = parseIntAttribute(encryptedKeyElement, "hashSize");
					String attribute3 = encryptedKeyElement.getAttribute("cipherAlgorithm");
					int intValue2 = passwordKeyBits == null ? -1 : passwordKeyBits;
					passwordKey.e = p3.c_2.a(attribute3, intValue2);

					String attribute4 = encryptedKeyElement.getAttribute("cipherChaining");
					p3.a_2 passwordChaining = null;
					p3.a_2[] values2 = p3.a_2.values();
					int length2 = values2.length;
					for (int k = 0; k < length2; k++) {
						p3.a_2 candidate = values2[k];
						String str2 = candidate.c;
						if (str2 != null && str2.equals(attribute4)) {
							passwordChaining = candidate;
							break;
						}
					}
					passwordKey.f = passwordChaining;
					String attribute5 = encryptedKeyElement.getAttribute("hashAlgorithm");
					passwordKey.g = p3.o.a(attribute5);
					passwordKey.h = decodeBase64Attribute(encryptedKeyElement, "saltValue");
					passwordKey.i = parseIntAttribute(encryptedKeyElement, "spinCount");
					passwordKey.j = decodeBase64Attribute(encryptedKeyElement, "encryptedVerifierHashInput");
					passwordKey.k = decodeBase64Attribute(encryptedKeyElement, "encryptedVerifierHashValue");
					passwordKey.l = decodeBase64Attribute(encryptedKeyElement, "encryptedKeyValue");

					keyEncryptor.a = passwordKey;
				} else if ("http://schemas.microsoft.com/office/2006/keyEncryptor/certificate".equals(namespaceURI)) {
					decodeBase64Attribute(encryptedKeyElement, "encryptedKeyValue");
					decodeBase64Attribute(encryptedKeyElement, "X509Certificate");
					decodeBase64Attribute(encryptedKeyElement, "certVerifier");
				}
			}

			((ArrayList<q3.h_2>) this.items).add(keyEncryptor);
		}
	}
	*/

	/* Unused copy of fontbox's GSUB-substituting cmap lookup (CmapLookup with GsubWorker); not compiled.
	@Override
	public int a(int codePoint) {
		int glyphId = ((v.e_2) this.value).a(codePoint);
		HashMap map = v.i0_2.a;
		if (codePoint < 0 || codePoint > 1114111)
			throw new IllegalArgumentException(r.l_2.b("Invalid codepoint: ", codePoint));
		if (codePoint < 0 || codePoint > 1114111)
			throw new IllegalArgumentException(r.l_2.b("Invalid codepoint: ", codePoint));
		int characterType = Character.getType(codePoint);
		String scriptName = "Unknown";
		if (characterType != 0) {
			int index = Arrays.binarySearch(v.i0_2.b, codePoint);
			if (index < 0) index = (-index) - 2;
			scriptName = v.i0_2.c[index];
		}
		String[] scriptTags = (String[]) v.i0_2.a.get(scriptName);
		v.u_2 gsubTable = (v.u_2) this.result;
		List<String> enabledFeatures = (List) this.items;
		HashMap<Integer, Integer> cache = gsubTable.i;
		if (glyphId == -1) return -1;
		Integer cached = cache.get(glyphId);
		if (cached != null) return cached;
		// Pick the script tag whose lookups apply to this code point.
		String scriptTag;
		selectScript:
		{
			if (scriptTags.length == 1) {
				String onlyTag = scriptTags[0];
				if ("Inherited".equals(onlyTag) || ("DFLT".equals(onlyTag) && !gsubTable.f.containsKey(onlyTag))) {
					if (gsubTable.k == null)
						gsubTable.k = (String) gsubTable.f.keySet().iterator().next();
					scriptTag = gsubTable.k;
					break selectScript;
				}
			}
			scriptTag = scriptTags[0];
			for (String tag : scriptTags) {
				if (gsubTable.f.containsKey(tag)) {
					scriptTag = tag;
					gsubTable.k = tag;
					break;
				}
			}
		}
		List features = Collections.EMPTY_LIST;
		v.t_2 script = (v.t_2) gsubTable.f.get(scriptTag);
		Collection langSystems;
		if (script != null) {
			if (script.a == null) {
				langSystems = script.b.values();
			} else {
				ArrayList allLangSystems = new ArrayList(script.b.values());
				allLangSystems.add(script.a);
				langSystems = allLangSystems;
			}
		} else {
			langSystems = features;
		}
		if (!langSystems.isEmpty()) {
			ArrayList foundFeatures = new ArrayList();
			features = foundFeatures;
			for (Object entry : langSystems) {
				v.q_2 langSystem = (v.q_2) entry;
				int requiredIndex = langSystem.a;
				if (requiredIndex != 65535 && requiredIndex < gsubTable.g.length) {
					foundFeatures.add(gsubTable.g[requiredIndex]);
				}
				for (int featureIndex : langSystem.b) {
					if (featureIndex < gsubTable.g.length && (enabledFeatures == null || enabledFeatures.contains(gsubTable.g[featureIndex].a))) {
						foundFeatures.add(gsubTable.g[featureIndex]);
					}
				}
			}
			// vrt2 replaces vert when both are present.
			int size = foundFeatures.size();
			for (int i = 0; i < size; i++) {
				if (!((v.p_2) foundFeatures.get(i)).a.equals("vrt2")) {
					continue;
				}
				Iterator it = foundFeatures.iterator();
				while (it.hasNext()) {
					if (((v.p_2) it.next()).a.equals("vert")) {
						it.remove();
					}
				}
				break;
			}
			if (enabledFeatures != null && foundFeatures.size() > 1)
				Collections.sort(features, new v.n(enabledFeatures));
		}
		Iterator featureIterator = features.iterator();
		int substituted = glyphId;
		while (featureIterator.hasNext()) {
			v.p_2 feature = (v.p_2) featureIterator.next();
			for (int lookupIndex : ((int[]) feature.b_3.c)) {
				t4.c_2 lookup = gsubTable.h[lookupIndex];
				if (lookup.b == 1) {
					for (l.d_2 subTable : (l.d_2[]) lookup.e) {
						v.o coverage = (v.o) subTable.b;
						int coverageIndex;
						search:
						switch (coverage.b) {
							case 0:
								coverageIndex = Arrays.binarySearch((int[]) coverage.c, substituted);
								break;
							default:
								for (l.j_2 range : (l.j_2[]) coverage.c) {
									int start = range.b;
									if (start <= substituted && substituted <= range.c) {
										coverageIndex = (substituted - start) + range.d;
										break search;
									}
								}
								coverageIndex = -1;
								break;
						}
						if (coverageIndex >= 0) {
							substituted = subTable.a(substituted, coverageIndex);
							break;
						}
					}
				} else {
					Log.d(
							"PdfBox-Android",
							"Skipping GSUB feature '"
									+ feature.a
									+ "' because it requires unsupported lookup table type "
									+ lookup.b
					);
				}
			}
		}
		cache.put(glyphId, substituted);
		gsubTable.j.put(substituted, glyphId);
		return substituted;
	}

	@Override
	public ArrayList b(int glyphId) {
		v.e_2 cmap = (v.e_2) this.value;
		v.u_2 gsubTable = (v.u_2) this.result;
		Integer original = (Integer) gsubTable.j.get(glyphId);
		if (original == null) {
			Log.w("PdfBox-Android", "Trying to un-substitute a never-before-seen gid: " + glyphId);
		} else {
			glyphId = original.intValue();
		}
		return cmap.b(glyphId);
	}
	*/

	public FeedLink findLinkByRel(String rel) {
		for (FeedLink link : (ArrayList<FeedLink>) this.items) {
			if (link.rels.contains(rel)) return link;
		}
		return null;
	}

	/* Unused copy of AndroidSVG's SVG.setDocumentHeight/setDocumentViewBox/setDocumentWidth; not compiled.
	public void setHeight(float height) {
		y0_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		rootNode.s = new i0_2(height);
	}

	public void setViewBox(float width, float height) {
		j1_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		rootNode.o = new v_2(0.0f, 0.0f, width, height, 0);
	}

	public void setWidth(float width) {
		y0_2 rootNode = (y0_2) this.value;
		if (rootNode == null) {
			throw new IllegalArgumentException("SVG document is empty");
		}
		rootNode.r = new i0_2(width);
	}
	*/

	public void parseJsonGroups(JSONObject json, URL url, String prefix, int depth) throws IOException {
		if (depth > 16) throw new IOException("Too many nested catalog groups.");
		JSONObject metadata = json.optJSONObject("metadata");
		if (depth == 0 && metadata != null) {
			this.value = getLocalizedText(metadata.opt("title"));
		}
		ArrayList<FeedLink> links = parseJsonLinks(json.optJSONArray("links"), url, false);
		if (json.has("navigation")
				|| json.has("publications")
				|| json.has("groups")) {
			if (depth == 0) {
				((ArrayList) this.items).addAll(links);
			} else {
				for (FeedLink link : links) {
					if (link.rels.contains("self") && link.isOpenable())
						addEntry(
								new OpdsFeed(
										prefix.replaceAll(" · $", ""),
										"",
										"",
										Collections.singletonList(link)
								)
						);
				}
			}
			for (FeedLink link : parseJsonLinks(json.optJSONArray("navigation"), url, true)) {
				addEntry(
						new OpdsFeed(
								prefix + link.title,
								"",
								"",
								Collections.singletonList(link)
						)
				);
			}
			JSONArray publications = json.optJSONArray("publications");
			if (publications != null) {
				for (int i = 0; i < publications.length(); i++) {
					JSONObject publication = publications.optJSONObject(i);
					if (publication != null) addEntry(parsePublication(publication, url, prefix));
				}
			}
			JSONArray groups = json.optJSONArray("groups");
			if (groups != null) {
				for (int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.optJSONObject(i);
					if (group != null) {
						JSONObject groupMetadata = group.optJSONObject("metadata");
						parseJsonGroups(
								group,
								url,
								((groupMetadata == null
										? ""
										: getLocalizedText(groupMetadata.opt("title")))
										.isEmpty())
										? prefix
										: prefix
										+ ((groupMetadata == null
										? ""
										: getLocalizedText(groupMetadata.opt("title")))
										+ " · "),
								depth + 1
						);
					}
				}
			}
			JSONArray facets = json.optJSONArray("facets");
			if (facets != null) {
				for (int i = 0; i < facets.length(); i++) {
					JSONObject facet = facets.optJSONObject(i);
					if (facet != null) {
						for (FeedLink link : parseJsonLinks(facet.optJSONArray("links"), url, true)) {
							addEntry(
									new OpdsFeed(
											prefix + link.title,
											"",
											"",
											Collections.singletonList(link)
									)
							);
						}
					}
				}
				return;
			}
			return;
		}
		if (metadata == null || links.isEmpty()) {
			throw new IOException("This JSON is not an OPDS catalog.");
		}
		addEntry(parsePublication(json, url, prefix));
	}

	public void addEntry(OpdsFeed opdsEntry) throws IOException {
		ArrayList<OpdsFeed> entries = (ArrayList<OpdsFeed>) this.result;
		if (entries.size() >= 5000) {
			throw new IOException("Catalog has too many entries; use a paginated feed.");
		}
		entries.add(opdsEntry);
	}

	public OpdsParser() {
	}
}
