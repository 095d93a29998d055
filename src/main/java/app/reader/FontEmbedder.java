/*
 * Holds six untyped fields that three unrelated constructors fill. The first stores an activity
 * and file-browser arguments for the small view helpers. The second embeds a TrueType font into a
 * PDF as a composite font: it reads the font's tables into a prepared descriptor, copies the raw
 * font bytes into a stream, builds a descendant font with a run-length width array, and writes a
 * ToUnicode CMap from glyph ids to text. The third only keeps six given values. Each field's
 * runtime type depends on which constructor ran, so every reader casts it back to that type.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.markdown.MarkdownPdfUtils;
import app.opds.HtmlTags;
import kz.sellevex.pdf.MainActivity;

public final class FontEmbedder
{

	/**
	 * Declared as Object because each constructor stores a different type here: the embedding
	 * constructor keeps the font, while the first constructor keeps the activity that dpToPx and
	 * the create methods cast to MainActivity.
	 */
	public final Object context;

	public final Object fontDict;

	public final Object cmap;

	/**
	 * Not final, so the last constructor can leave it null.
	 */
	public Object document;

	public final Object descriptor;

	public final Object resources;

	public final Object toUnicodeDict;

	/**
	 * Keeps the activity in context so dpToPx, createIconButton and createLabel can cast it back.
	 */
	public FontEmbedder(MainActivity context, File[] items, String[] labels, File popup, FileActionConsumer toolbar, FileActionConsumer state_panel, MenuAction viewport, int selectedIndex)
	{
		this.context = context;
		fontDict = items;
		cmap = labels;
		document = popup;
		descriptor = toolbar;
		resources = state_panel;
		toUnicodeDict = viewport;
	}

	/**
	 * Scales by the display density: with a density of 2.625, 12 dp gives 31.5, which Math.round
	 * turns into 32. Requires context to hold a MainActivity.
	 */
	public int dpToPx(int dp)
	{
		return Math.round(dp * ((MainActivity) context).getResources().getDisplayMetrics().density);
	}

	/**
	 * A background color of zero makes the button transparent, so only the tinted icon shows. The
	 * 12 dp padding on every side enlarges the view around the icon.
	 */
	public ImageButton createIconButton(String description, int iconRes)
	{
		ImageButton ib = new ImageButton((MainActivity) context);
		ib.setImageResource(iconRes);
		MarkdownPdfUtils.applyThemeTint(ib);
		ib.setContentDescription(description);
		ib.setBackgroundColor(Color.TRANSPARENT);
		int p = dpToPx(12);
		ib.setPadding(p, p, p, p);
		return ib;
	}

	/**
	 * The text color comes from MarkdownPdfUtils so labels follow the activity's theme. The
	 * single-argument setTextSize reads sizeSp as scaled pixels.
	 */
	public TextView createLabel(String text, int sizeSp)
	{
		MainActivity activity = (MainActivity) context;
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextSize(sizeSp);
		tv.setTextColor(MarkdownPdfUtils.getTextColor(activity));
		return tv;
	}

	/**
	 * Fills fontDictionary in place and also keeps it in resources, while page receives the font
	 * streams and may have its version raised. Every IOException is thrown before fontDictionary
	 * is first written.
	 */
/* Unused copy of PdfBox-Android's TrueTypeEmbedder/PDCIDFontType2Embedder constructor (font embedding into a PDF); not compiled.
	public FontEmbedder(l0.b_2 page, g0.d_2 fontDictionary, v.p0 ttf, r0.s_2 encoding)
		throws IOException
	{

		HashSet<Integer> subsetCodes = new HashSet();

		this.context = ttf;

		String psName = ttf.getName();

		v.f0 os2 = ttf.p();

		if (os2 == null)
		{
			throw new IOException("os2 table is missing in font " + psName);
		}

		v.j0_2 post = ttf.q();

		if (post == null)
		{
			throw new IOException("post table is missing in font " + psName);
		}

		r0.n preparedFont = new r0.n();
		// A missing PostScript name leaves the base font entry null instead of failing.
		g0.j_2 baseFont = (psName != null) ? g0.j_2.h(psName) : null;
		g0.d_2 preparedDictionary = preparedFont.b;
		preparedDictionary.C(g0.j_2.o1, baseFont);

		// Unlike OS/2 and post, hhea is not checked for null, so the font must carry it.
		v.x_2 hhea = (v.x_2)ttf.r("hhea");

		preparedFont.h(1, (post.h > 0L || hhea.h == 1));

		preparedFont.h(64, ((os2.k & 0x201) != 0));

		// Values 1, 3, 4, 5 and 7 of os2.i set flag 2, value 10 sets flag 8, and every other value
		// sets neither.
		switch (os2.i)
		{
			case 1:
			case 7:
				preparedFont.h(2, true);

				break;
			case 2:
			case 6:
			case 8:
			case 9:
			default:
				break;
			case 10:
				preparedFont.h(8, true);
				break;
			case 3:
			case 4:
			case 5:
				preparedFont.h(2, true);
				break;
		} 

		float weightClass = os2.g;

		preparedDictionary.A( g0.j_2.p1, weightClass);

		preparedFont.h(4, true);

		preparedFont.h(32, false);

		float italicAngle = post.g;

		preparedDictionary.A( g0.j_2.J1, italicAngle);

		v.w_2 head = ttf.m();

		m0.g_2 rect = new m0.g_2();
		// Every metric below is multiplied by this factor. If head.f is 2048, scaling is about
		// 0.4883, so a value of 1434 becomes about 700.
		float scaling = 1000.0F / head.f;
		rect.h( head.g * scaling);
		rect.i( head.h * scaling);
		rect.j( head.i * scaling);
		rect.k( head.j * scaling);
		g0.a_2 bbox = rect.b;
		preparedDictionary.C( g0.j_2.h1, bbox);

		float ascender = hhea.f * scaling;

		preparedDictionary.A( g0.j_2.t, ascender);

		float descender = hhea.g * scaling;

		preparedDictionary.A( g0.j_2.A0, descender);

		float capHeight;

		// os2.f is compared as a double. At 1.2 or above, os2.q and os2.p are used as stored.
		if (os2.f >= 1.2D)
		{
			capHeight = os2.q * scaling;
			preparedDictionary.A( g0.j_2.P, capHeight);
			preparedFont.c = capHeight;

			float xHeight = os2.p * scaling;
			preparedDictionary.A( g0.j_2.b4, xHeight);
		}
		else
		{
			// older OS/2 tables lack cap and x heights, so measure the glyph outlines instead
			Path p = ttf.k("H");

			if (p != null)
			{
				RectF bounds = new RectF();

				p.computeBounds(bounds, true);

				// Rounds the bottom edge of the outline's bounds before scaling: a bottom of
				// 1433.6 becomes 1434, then about 700 at a scaling of 0.4883.
				float lineStart = Math.round(bounds.bottom);
				capHeight = lineStart * scaling;
				preparedDictionary.A( g0.j_2.P, capHeight);
				preparedFont.c = capHeight;
			}
			else
			{
				// Without an H outline, os2.l plus os2.m is used instead, scaled like every other
				// metric.
				capHeight = (os2.l + os2.m) * scaling;
				preparedDictionary.A( g0.j_2.P, capHeight);
				preparedFont.c = capHeight;
			}

			float xHeight;

			p = ttf.k("x");

			if (p != null)
			{
				RectF bounds = new RectF();

				p.computeBounds(bounds, true);

				float lineStart = Math.round(bounds.bottom);
				xHeight = lineStart * scaling;
				preparedDictionary.A( g0.j_2.b4, xHeight);
			}
			else
			{
				// Without an x outline, half of os2.l is used: an os2.l of 1000 with a scaling of
				// 0.5 gives 250.
				xHeight = os2.l / 2.0F * scaling;
				preparedDictionary.A( g0.j_2.b4, xHeight);
			}
		}

		float weight = (preparedFont.b()).g();
		// The stored value is 13 percent of what preparedFont.b().g() returns, so 700 gives 91.
		float actualWeight = weight * 0.13F;

		preparedDictionary.A( g0.j_2.v3, actualWeight);

		h3.b_2 ttfSource = ttf.e;

		this.fontDict = preparedFont;

		if (ttf.p() != null)
		{
			short OpenTypeFlags = ttf.p().h;
			// Rejects the font when the low four bits of this short equal 2 or when bit 0x200 is
			// set.
			if ((OpenTypeFlags & 0xF) == 2 || (OpenTypeFlags & 0x200) == 512)
			{
				throw new IOException("This font does not permit embedding");
			}
		}
		InputStream ttfStream = ttfSource.d();
		byte[] tag = new byte[4];

		// Marks before peeking at the four-byte tag so the header can be replayed. A ttcf tag
		// marks a font collection, which is refused.
		ttfStream.mark(4);

		if (ttfStream.read(tag) == 4)
		{
			String tagStr = new String(tag);
			if (tagStr.equals("ttcf"))
			{
				ttfStream.close();
				throw new IOException("Full embedding of TrueType font collections not supported");
			}
		}
		// If the stream cannot reset, it is closed and reopened from ttfSource so the embedded
		// copy still starts at byte zero.
		if (ttfStream.markSupported())
		{
			ttfStream.reset();
		}
		else
		{
			ttfStream.close();
			ttfStream = ttfSource.d();
		}
		m0.h_2 stream = new m0.h_2(page, ttfStream, g0.j_2.e1);

		g0.q_2 cosStream = (g0.q_2) stream.c;
		cosStream.E( g0.j_2.S1, ttfSource.e());

		preparedFont.b.D( g0.j_2.l1, stream);

		// A second put on the same key further down replaces this name with preparedFont.e().
		fontDictionary.F( g0.j_2.D, ttf.getName());

		ttf.t(true);

		this.cmap = ttf.u(true);
		this.document = page;
		this.resources = fontDictionary;
		this.descriptor = encoding;

		fontDictionary.C( g0.j_2.A3, g0.j_2.N3);
		fontDictionary.F( g0.j_2.D, preparedFont.e());

		fontDictionary.C( g0.j_2.R0, g0.j_2.D1);

		// The descendant font gets the prepared descriptor, a system info of Adobe, Identity and
		// 0, and the compressed width array.
		g0.d_2 cidFont = new g0.d_2();

		cidFont.C( g0.j_2.M3, g0.j_2.g1);

		cidFont.C( g0.j_2.A3, g0.j_2.Y);

		cidFont.F( g0.j_2.D, preparedFont.e());

		g0.d_2 systemInfo = new g0.d_2();

		systemInfo.H( g0.j_2.a3, "Adobe");
		systemInfo.H( g0.j_2.G2, "Identity");
		systemInfo.B( g0.j_2.B3, 0);
		cidFont.C( g0.j_2.a0, systemInfo);

		cidFont.C( g0.j_2.i1_3, preparedFont.b);

		int numberOfGlyphs = ((v.p0) context).o();
		// Flattened as gid, width pairs: gid 0 fills indices 0 and 1, gid 1 fills 2 and 3. A glyph
		// count of zero leaves the array empty and triggers the length check.
		int[] widths = new int[numberOfGlyphs * 2];
		v.y_2 hmtx = ((v.p0) context).n();
		for (int gid = 0; gid < numberOfGlyphs; gid++)
		{
			int index = gid * 2;
			widths[index] = gid;
			widths[index + 1] = hmtx.b(gid);
		}

		int pos = 0;

		g0.j_2 pdName = g0.j_2.V3;
		if (widths.length < 2)
		{
			throw new IllegalArgumentException("length of widths must be >= 2");
		}

		// Widths are rescaled to 1000 units and rounded: 1229 at a head.f of 2048 becomes 600.
		float fontMatrix = 1000.0F / ((v.p0) context).m().f;
		long previousCID = widths[pos++];
		long previousWidth = Math.round(widths[pos++] * fontMatrix);

		// run-length encode the widths: 1 = first entry, 2 = bracketed list, 3 = serial range of equal widths
		int mode = 1;

		g0.a_2 inner = new g0.a_2();
		g0.a_2 array = new g0.a_2();
		// The first glyph id opens the array before the loop, so every branch only appends ends,
		// widths or the next start ids.
		array.h(g0.i_2.n(previousCID));

		while (pos < widths.length - 1)
		{
			long cid = widths[pos++];
			long width = Math.round(widths[pos++] * fontMatrix);

			switch (HtmlTags.ordinal(mode))
			{
				// From a fresh start: the same width on the next id begins an equal-width range, a
				// different width on the next id begins a bracketed list holding the previous
				// width, and a gap closes a one-entry list and opens a new start id.
				case 0:
					if (cid == previousCID + 1L && width == previousWidth)
					{
						mode = 3;
					}
					else if (cid == previousCID + 1L)
					{
						mode = 2;
						inner = new g0.a_2();
						inner.h(g0.i_2.n(previousWidth));
					}
					else
					{
						mode = 1;

						inner = new g0.a_2();
						inner.h(g0.i_2.n(previousWidth));
						array.h(inner);
						array.h(g0.i_2.n(cid));
					}

					break;
				case 1:
					if (cid == previousCID + 1L && width == previousWidth)
					{
						mode = 3;
						// Leaving a list for an equal-width pair closes the list and opens a range
						// at previousCID. That id's width was never added to the list and goes
						// with the range.
						array.h(inner);
						array.h(g0.i_2.n(previousCID));
					}
					else if (cid == previousCID + 1L)
					{
						// Each width is added one step late, as previousWidth, so the current
						// width is still pending when the loop ends.
						inner.h(g0.i_2.n(previousWidth));
					}
					else
					{
						mode = 1;
						inner.h(g0.i_2.n(previousWidth));
						array.h(inner);
						array.h(g0.i_2.n(cid));
					}

					break;
				case 2:
					// Leaving an equal-width range appends its last id and width, then the new
					// start id: ids 5 to 9 at width 500, followed by id 10 at 600, give 5 9 500
					// 10.
					if (cid != previousCID + 1L || width != previousWidth)
					{
						mode = 1;

						array.h(g0.i_2.n(previousCID));
						array.h(g0.i_2.n(previousWidth));
						array.h(g0.i_2.n(cid));
					}

					break;
			}

			previousCID = cid;

			previousWidth = width;
		}

		// Flushes the width still held in previousWidth according to the final branch: a lone
		// entry or a list gets it as a bracketed list, and a range gets its end id and width.
		switch (HtmlTags.ordinal(mode))
		{
			case 0:
				inner = new g0.a_2();
				inner.h(g0.i_2.n(previousWidth));
				array.h(inner);

				break;
			case 1:
				inner.h(g0.i_2.n(previousWidth));
				array.h(inner);

				break;
			case 2:
				array.h(g0.i_2.n(previousCID));
				array.h(g0.i_2.n(previousWidth));

				break;
		}

		cidFont.C( pdName, array);

		cidFont.C( g0.j_2.Z, g0.j_2.C1);

		this.toUnicodeDict = cidFont;

		g0.a_2 descendantFonts = new g0.a_2();
		descendantFonts.h((g0.b_2)this.toUnicodeDict);

		fontDictionary.C( g0.j_2.z0, descendantFonts);

		l0.b_2 pdPage = (l0.b_2)this.document;

		TreeMap<Integer, String> glyphToToUnicode = new TreeMap();

		// Glyph ids run from 1 up to and including this count, so glyph 0 never gets a text
		// mapping.
		int nbGlyphs = ((v.b0)((v.p0)this.context).r("maxp")).f;

		boolean hasSurrogate = false;

		for (int glyphId = 1; glyphId <= nbGlyphs; glyphId++)

		{
			// Only the first code point listed for a glyph is used, and glyphs with no list are
			// left out of the map.
			List<Integer> codePoints = ((v.c_2)this.cmap).b(glyphId);
			if (codePoints != null)

			{

				int codePoint = ((Integer)codePoints.get(0)).intValue();
				if (codePoint > 65535)

					hasSurrogate = true;

				String value = new String(new int[]
					{ codePoint },

					0, 1);

				if (glyphId < 0 || glyphId > 65535)

					throw new IllegalArgumentException("CID is not valid");

				if (value.isEmpty())

					throw new IllegalArgumentException("Text is null or empty");

				// The TreeMap keeps glyph ids in ascending order, which the adjacency merge below
				// relies on.
				glyphToToUnicode.put(Integer.valueOf(glyphId), value);

			}

		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, i1.a_2.a));

		writer.write("/CIDInit /ProcSet findresource begin");

		// Each write(10) emits a newline, and write(60) further down emits an opening angle
		// bracket.
		writer.write(10);

		writer.write("12 dict begin\n");

		writer.write(10);

		writer.write("begincmap");

		writer.write(10);

		writer.write("/CIDSystemInfo");

		writer.write(10);

		writer.write("<< /Registry (Adobe)");

		writer.write(10);

		writer.write("/Ordering (UCS)");

		writer.write(10);

		writer.write("/Supplement 0");

		writer.write(10);

		writer.write(">> def\n");

		writer.write(10);

		writer.write("/CMapName /Adobe-Identity-UCS def");

		writer.write(10);

		writer.write("/CMapType 2 def\n");

		writer.write(10);

		writer.write("1 begincodespacerange");

		writer.write(10);

		// Two-byte source codes from 0000 to FFFF, matching the glyph id limit of 65535 checked
		// above.
		writer.write("<0000> <FFFF>");

		writer.write(10);

		writer.write("endcodespacerange\n");

		writer.write(10);

		// Parallel lists: codes holds each range's first glyph id, unicodes holds its last glyph
		// id, and surrogatePairs holds the first glyph's text. Index i across all three is one
		// bfrange line.
		List<Integer> codes = new ArrayList();

		List<Integer> unicodes = new ArrayList();

		List<String> surrogatePairs = new ArrayList();

		Map.Entry<Integer, String> lastEntry = null;

		// merge neighbouring glyphs with consecutive single code points into one bfrange
		for (Iterator<Map.Entry<Integer, String>> iterator = glyphToToUnicode.entrySet().iterator(); iterator
			.hasNext();)

		{

			Map.Entry<Integer, String> entry = iterator.next();

			if (lastEntry != null && entry != null && MarkdownPdfUtils.isAdjacentCodepoint((Integer)lastEntry
				.getKey(), (Integer)entry
				.getKey()))

			{

				String firstChar = lastEntry.getValue();

				String secondChar = entry.getValue();

				if (!firstChar.isEmpty() && !secondChar.isEmpty() && MarkdownPdfUtils.isAdjacentCodepoint(firstChar
					.codePointAt(0), secondChar

					.codePointAt(0)) && firstChar
					.codePointCount(0, firstChar
					.length()) == 1)

				{

					// Extends the current range by moving its end to this glyph, while the range's
					// text stays that of its first glyph. Glyphs 36, 37 and 38 mapped to A, B and
					// C collapse into one entry from 36 to 38 starting at A, when
					// isAdjacentCodepoint accepts each neighbouring pair.
					unicodes.set(unicodes.size() - 1, entry

						.getKey());

				}
				else
				{

					codes.add(entry.getKey());

					unicodes.add(entry.getKey());

					surrogatePairs.add(entry.getValue());

				}

			}
			else
			{

				codes.add(entry.getKey());

				unicodes.add(entry.getKey());

				surrogatePairs.add(entry.getValue());

			}

			lastEntry = entry;

		}

		// Writes at most 100 lines per bfrange block: 250 entries give ceil(2.5) = 3 blocks of
		// 100, 100 and 50, and zero entries give no block.
		int numberOfRanges = (int)Math.ceil((codes.size() / 100.0D));

		for (int i = 0; i < numberOfRanges; i++) {
			int rangeSize;
			if (i == numberOfRanges - 1) {
				rangeSize = codes.size() - i * 100;
			} else {
				// This character literal is 100, matching the i * 100 offset used to index the
				// lists.
				rangeSize = '\u0064';
			}
			writer.write(rangeSize + " beginbfrange\n");
			for (int j = 0; j < rangeSize; j++) {
				// Here cid is a position in the parallel lists, not a glyph id.
				int cid = i * 100 + j;
				writer.write(60);

				writer.write(i1.b_2.a(((Integer)codes.get(cid)).shortValue()));

				writer.write("> ");
				writer.write(60);

				writer.write(i1.b_2.a(((Integer)unicodes.get(cid)).shortValue()));

				writer.write("> ");
				writer.write(60);
				String ci = surrogatePairs.get(cid);
				// Each UTF-16 char becomes four hex digits, so a code point above 65535, stored as
				// two chars, yields eight digits. The buffer holds exactly four per char.
				char[] chars = new char[ci.length() * 4];
				int ch = 0;
				for (int k = 0; k < ci.length(); k++) {
					char c = ci.charAt(k);
					char[] hexChar = i1.b_2.b;
					chars[ch] = hexChar[c >> 12 & 0xF];
					chars[ch + 1] = hexChar[c >> 8 & 0xF];
					chars[ch + 2] = hexChar[c >> 4 & 0xF];
					chars[ch + 3] = hexChar[c & 0xF];
					ch += 4;
				}
				writer.write(chars);
				writer.write(">\n");
			}
			writer.write("endbfrange\n");
			writer.write(10);
		}
		writer.write("endcmap");
		writer.write(10);
		writer.write("CMapName currentdict /CMap defineresource pop");
		writer.write(10);
		writer.write("end");
		writer.write(10);
		writer.write("end");
		writer.write(10);
		writer.flush();
		InputStream input = new ByteArrayInputStream(out.toByteArray());
		m0.h_2 toUnicodeStream = new m0.h_2(pdPage, input, g0.j_2.e1);
		// code points outside the BMP need at least PDF 1.5
		if (hasSurrogate && pdPage.k() < 1.5F)
		{

			float settingsVersion = 1.5F;
			float docVersion = pdPage.k();
			if (settingsVersion != docVersion)
			{
				if (settingsVersion < docVersion)
				{
					Log.e("PdfBox-Android", "It's not allowed to downgrade the version of a pdf.");
				}
				else
				{
					g0.e_2 dic = pdPage.b;
					float originVersion = dic.c;

					// When dic.c is at least 1.4, the target version is written as a string into
					// the catalog under U3. Below that, dic.c itself is set to 1.5.
					if (originVersion >= 1.4F)
					{
						l0.c_2 catalog = pdPage.a();
						String sversion = Float.toString(settingsVersion);
						catalog.b.F( g0.j_2.U3, sversion);
					}
					else
					{
						dic.c = settingsVersion;
					}
				}
			}
		}
		((g0.d_2)this.resources).D( g0.j_2.G3, toUnicodeStream);
	}
*/

	/**
	 * Only stores the six values. document stays null because no argument is assigned to it.
	 */
/* Unused copy of commonmark's InlineParserImpl.LinkInfoImpl constructor; not compiled.
	public FontEmbedder(x4.z_2 gutterDrawContext, z4.b_2 emptyLabels, z4.b_2 unicodeValues, String psName, String value, String descriptor)
	{
		this.context = gutterDrawContext;

		this.fontDict = emptyLabels;

		this.cmap = unicodeValues;

		this.descriptor = psName;

		this.resources = value;

		this.toUnicodeDict = descriptor;
	}
*/
}
