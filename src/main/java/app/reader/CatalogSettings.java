/*
 * Holds one context object and casts it in each method: to SharedPreferences to read and save the
 * set of OPDS catalog URLs and their per-URL name keys, to Activity to convert dp, build centered
 * text views and show the license dialog, and to ArrayList to collect the text nodes passed to
 * addEntry. The caller must pass an object of the type each called method casts to, or that method
 * throws ClassCastException.
 */
package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kz.sellevex.pdf.R;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;
import app.markdown.MarkdownPdfUtils;
import app.net.UrlValidator;

/** Настройки OPDS-каталогов и вспомогательные диалоги. */
public final class CatalogSettings implements NodeVisitor {
	/**
	 * Each row is a name, a license label and a file name; showLicenses shows only the first two
	 * columns.
	 */
	public static final String[][] LICENSES = {
			{"DjVuLibre", "GNU GPL 2.0 or later", "djvulibre.txt"},
			{"jsoup", "MIT", "jsoup.txt"},
			{"libjpeg-turbo", "IJG · BSD · zlib", "libjpeg.txt"},
			{"Android desugar libraries", "GNU GPL 2.0 + Classpath Exception", "desugar.txt"},
			{"Material Design Icons", "Apache 2.0", "material.txt"},
			{"PdfBox-Android", "Apache 2.0 · Notices", "pdfbox.txt"},
			{"CommonMark", "BSD 2-Clause", "commonmark.txt"},
			{"Apache POI", "Apache 2.0 · Notices", "poi.txt"},
			{"Junrar", "UnRAR license", "junrar.txt"},
			{"Russian hyphenation · J. R. Sample", "LPPL 1.2+", "hyphenation-ru.txt"},
			{"AndroidSVG", "Apache 2.0", "androidsvg.txt"},
			{"libmobi", "LGPL 3.0 or later", "libmobi.txt"},
			{"libtiff", "TIFF · BSD", "libtiff.txt"},
			{"AVIF Coder", "MIT", "avif.txt"},
			{"HEIF / AVIF codecs", "LGPL · GPL · BSD", "image-codecs.txt"}};

	public final Object context;

	public CatalogSettings(Object activity) {
		context = activity;
	}

	@Override
	public void tail(Node entry, int depth) {
	}

	@Override
	public void head(Node entry, int depth) {
		// Only TextNode entries are kept; any other element the selector passes in is dropped.
		if (entry instanceof TextNode) {
			((ArrayList)context).add((TextNode)entry);
		}
	}

	public HashSet loadCatalogUrls() {
		// Returns a new HashSet copy, so saveCatalog can add and remove URLs without touching the
		// set the preferences returned; a missing key gives an empty set.
		return new HashSet(((SharedPreferences)context).getStringSet("opds-catalogs", Collections.emptySet()));
	}

	public int toPixels(int dp) {
		Activity a = (Activity)context;
		float density = a.getResources().getDisplayMetrics().density;
		// dp times screen density, rounded: 22 dp at density 1.5 gives 33 px.
		return Math.round(dp * density);
	}

	public void showLicenses() {
		Activity a = (Activity)context;
		ArrayList<Map<String, String>> rows = new ArrayList<>();
		for (String[] item : LICENSES) {
			Map<String, String> row = new HashMap<>();
			row.put("name", item[0]);
			row.put("license", item[1]);
			rows.add(row);
		}
		SimpleAdapter adapter = new SimpleAdapter(a, rows, android.R.layout.simple_list_item_2,
				new String[]{"name", "license"},
				new int[]{android.R.id.text1, android.R.id.text2});
		new AlertDialog.Builder(a)
				.setTitle(R.string.ui_60)
				.setAdapter(adapter, new LicenseDialogListener(this, 0))
				.setPositiveButton(R.string.ui_18, null)
				.show();
	}

	public String saveCatalog(String originalUrl, String catalogUrl, String catalogName) throws IOException {
		String normalizedUrl = UrlValidator.parse(catalogUrl).toString();
		HashSet saved = loadCatalogUrls();
		// The duplicate check applies only to a new catalog or to one whose URL changed after
		// normalizing, so re-saving the same URL under another name is allowed.
		boolean isNewUrl = originalUrl == null || !normalizedUrl.equals(originalUrl);
		if (isNewUrl && saved.contains(normalizedUrl)) {
			throw new ReaderIOException();
		}
		SharedPreferences.Editor editor = ((SharedPreferences)context).edit();
		// When the URL changed, the old URL and its two name keys are dropped, so the edit acts as
		// a rename rather than adding a second catalog.
		if (originalUrl != null && !originalUrl.equals(normalizedUrl)) {
			saved.remove(originalUrl);
			editor.remove("opds-name:" + originalUrl)
					.remove("opds-custom-name:" + originalUrl);
		}
		saved.add(normalizedUrl);
		String shortName = OfficeConverter.shortTitle(catalogName);
		editor.putStringSet("opds-catalogs", saved)
				.putBoolean("opds-custom-name:" + normalizedUrl, !shortName.isEmpty());
		if (shortName.isEmpty()) {
			editor.remove("opds-name:" + normalizedUrl);
		} else {
			editor.putString("opds-name:" + normalizedUrl, shortName);
		}
		// commit writes synchronously and reports failure, which becomes an IOException, and no
		// URL is returned.
		if (!editor.commit()) {
			throw new IOException("Cannot save catalog preferences");
		}
		return normalizedUrl;
	}

	public TextView createTextView(String text, int sizeSp, int lightColor) {
		Activity a = (Activity)context;
		TextView view = new TextView(a);
		view.setText(text);
		view.setTextSize(sizeSp);
		// In dark theme the theme's text color replaces lightColor.
		view.setTextColor(MarkdownPdfUtils.isDarkTheme(a) ? MarkdownPdfUtils.getTextColor(a) : lightColor);
		view.setGravity(Gravity.CENTER);
		return view;
	}
}
