/*
 * Holds one link of an OPDS feed entry and classifies it. isOpenable tells whether it can be
 * browsed as a feed, and isAcquisition whether it is a downloadable document. isAcquisition
 * depends on getFormat, which derives the format from the MIME type and URL path. So a link whose
 * format can't be found, or whose type names lcp, adept or drm, is never offered as a download.
 */
package app.reader;

import app.opds.OpdsParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public final class FeedLink {
	static final String RELATION_ACQUISITION = "http://opds-spec.org/acquisition";
	static final String RELATION_OPEN_ACCESS = RELATION_ACQUISITION + "/open-access";
	static final String RELATION_SAMPLE = RELATION_ACQUISITION + "/sample";
	static final String RELATION_DOWNLOAD = "download";
	public final String href, mimeType, title;
	public final HashSet<String> rels;
	public final boolean indirect, templated;
	/**
	 * A trusted link is openable whatever its MIME type.
	 */
	public final boolean trusted;
	public long count = -1;

	public FeedLink(String href, String mimeType, String title, HashSet<String> rels, boolean indirect, boolean templated, boolean trusted) {
		this.href = href; this.mimeType = mimeType; this.title = title;
		this.rels = rels;
		this.indirect = indirect;
		this.templated = templated;
		this.trusted = trusted;
	}

	public final boolean isOpenable() {
		return trusted || OpdsParser.isFeedType(mimeType);
	}

	/**
	 * Indirect and templated links are rejected first.
	 */
	public final boolean isAcquisition() {
		if(indirect || templated || getFormat().isEmpty()) return false;
		return rels.contains(RELATION_ACQUISITION) || rels.contains(RELATION_OPEN_ACCESS)
			|| rels.contains(RELATION_SAMPLE) || rels.contains(RELATION_DOWNLOAD);
	}

	public final String getFormat() {
		// Parameters after ';' and surrounding spaces are dropped, e.g. "Application/EPUB+zip;
		// charset=x" becomes "application/epub+zip".
		String type=mimeType.split(";",2)[0].trim().toLowerCase(Locale.ROOT);
		// Types containing lcp, adept or drm yield the empty format, which isAcquisition rejects.
		if(type.contains("lcp")||type.contains("adept")||type.contains("drm")) return "";
		String path="";
		// A malformed or relative href throws here and leaves the path empty, so only the MIME
		// type can decide.
		try{path=new URL(href).getPath().toLowerCase(Locale.ROOT);}catch(MalformedURLException ignored){}
		// ".fb2.zip" is checked first because no single extension in the list below matches it.
		String byPath=path.endsWith(".fb2.zip")?"fb2zip":"";
		if(byPath.isEmpty())for(String f:Arrays.asList("pdf","epub","fb2","txt","djvu","docx","xlsx","pptx","odt","ods","odp",
				"jpg","jpeg","png","webp","gif","log","json","xml","md","html","htm","xhtml","csv","tsv","cbz"))
			if(path.endsWith("."+f)){byPath=f;break;}
		// The path extension wins only when the MIME type is generic or empty, e.g. "book.pdf"
		// served as application/octet-stream gives "pdf".
		if(!byPath.isEmpty()&&Arrays.asList("application/octet-stream","application/zip","text/plain","application/xml","") .contains(type)) return byPath;
		if(type.equals("application/fb2+zip")||type.equals("application/x-fictionbook+zip")) return "fb2zip";
		if(type.equals("application/fb2+xml")) return "fb2";
		// Otherwise the first format whose FileNameUtil.mimeTypeOf equals the type is chosen.
		for(String f:Arrays.asList("pdf","epub","fb2","fb2zip","txt","djvu","docx","xlsx","pptx","odt","ods","odp",
				"jpg","png","webp","gif","log","json","xml","md","html","xhtml","csv","tsv","cbz"))
			if(FileNameUtil.mimeTypeOf(f).equals(type)) return f;
		// For an unrecognised type, the path-derived format is the fallback, e.g. "book.epub" as
		// application/x-unknown still gives "epub"; with no known extension it is empty.
		return byPath;
	}
}
