/*
 * Classifies file names by extension against a fixed list of text-like formats.
 */
package app.reader;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class TextFileTypes {
   /**
    * Holds lowercase extensions without dots, and the set is read-only.
    */
   public static final Set textExtensions;

   static {
      textExtensions = Collections.unmodifiableSet(new HashSet(Arrays.asList("txt log md markdown mdown rst adoc asciidoc org html htm xhtml xml xsd xsl xslt dtd json jsonl ndjson yaml yml toml ini cfg conf properties env csv tsv css scss sass less php js jsx ts tsx py rb pl lua r go rs java kt swift c h cpp cs sh bash zsh ps1 bat cmd sql graphql gql proto jinja j2 twig mustache hbs srt vtt ass ssa lrc tex bib svg rss atom vcf ics kml gpx geojson dot gv graphml mermaid mmd diff patch jsonld ps eps fodt fods fodp fodg abw dita ditamap ipynb sbv ttml dfxp ris ged brf fountain".split(" "))));
   }

   public static boolean isPlainText(String ext) {
      // True only for listed extensions outside the nine excluded here, so "json" passes while
      // "html", "md" and "txt" do not.
      return textExtensions.contains(ext) && !Arrays.asList("html", "htm", "xhtml", "md", "svg", "csv", "tsv", "txt", "log").contains(ext);
   }

   public static String normalizeExtension(String fileName) {
      String lower = fileName.toLowerCase(Locale.ROOT);
      // Takes everything after the last dot; with no dot the whole lowercased name is tested, so
      // "README" yields null.
      String ext = lower.substring(lower.lastIndexOf('.') + 1);
      if (!textExtensions.contains(ext)) {
         return null;
      } else {
         boolean isMarkdown;
         if (!ext.equals("markdown") && !ext.equals("mdown")) {
            isMarkdown = false;
         } else {
            isMarkdown = true;
         }

         // Both markdown spellings map to "md", so "Notes.MARKDOWN" gives "md"; other listed
         // extensions are returned unchanged.
         return isMarkdown ? "md" : ext;
      }
   }
}
