/*
 * Turns inline SVG in a parsed document into img elements whose src is a base64 data URI holding a
 * rebuilt copy of the SVG that keeps only allow-listed tags and attributes. replaceSvgWithImages
 * visits each element named svg and passes it to cleanElement, which copies the element
 * recursively into new nodes. It then serializes that copy on its own and puts the image in place
 * of the original, with alt text taken from a title child. stripSvgPrefixes works separately on
 * raw markup text, turning prefixed tag names into bare ones so they can match the lower-case
 * lists. The static sets and the case map are shared by every call and are only read once class
 * initialization has run.
 */
package app.reader;

import java.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.render.util.ContentUtils;
import org.jsoup.nodes.*;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Tag;

public abstract class SvgSanitizer {
    // Elements and attributes kept in sanitized SVG; everything else is dropped.
    public static final HashSet<String> SVG_TAGS = new HashSet<>(Arrays.asList("svg",
            "g", "path", "text", "line", "circle", "tspan", "rect", "title", "desc", "polygon",
            "defs", "stop", "ellipse", "polyline", "marker", "pattern", "clippath",
            "radialgradient", "lineargradient"));
    /**
     * Names are stored lower-case because cleanElement lower-cases each key with Locale.ROOT
     * before the lookup, so viewBox in the source matches viewbox here.
     */
    public static final HashSet<String> SVG_ATTRIBUTES = new HashSet<>(Arrays.asList("id", "x", "y",
            "x1", "y1", "x2", "y2", "dx", "dy", "cx", "cy", "r", "rx", "ry", "width", "height",
            "viewbox", "preserveaspectratio", "d", "points", "transform", "fill", "fill-rule",
            "fill-opacity", "stroke", "stroke-width", "stroke-linecap", "stroke-linejoin",
            "stroke-dasharray", "stroke-dashoffset", "stroke-opacity", "opacity", "font-family",
            "font-size", "font-weight", "font-style", "text-anchor", "dominant-baseline",
            "clip-path", "marker-start", "marker-mid", "marker-end", "markerwidth", "markerheight",
            "refx", "refy", "orient", "markerunits", "patternunits", "patterncontentunits",
            "patterntransform", "offset", "stop-color", "stop-opacity", "gradientunits",
            "gradienttransform", "spreadmethod", "fx", "fy"));
    // Maps lower-cased names back to their camel-case SVG spelling.
    public static final HashMap<String, String> ATTRIBUTE_CASE = new HashMap<>();

    static {
        // Element names such as clipPath and linearGradient are included too, because cleanElement
        // also uses this map to restore tag names; each key is the lower-cased form, for example
        // viewbox maps to viewBox.
        for (String attribute : Arrays.asList("viewBox", "preserveAspectRatio", "clipPath",
                "radialGradient", "linearGradient", "markerWidth", "markerHeight", "refX", "refY",
                "markerUnits", "patternUnits", "patternContentUnits", "patternTransform",
                "gradientUnits", "gradientTransform", "spreadMethod")) {
            ATTRIBUTE_CASE.put(attribute.toLowerCase(Locale.ROOT), attribute);
        }
    }

    /**
     * Returns a new copy of source with disallowed attributes and children left out, or null when
     * the name is not in SVG_TAGS or depth exceeds 64, so the caller drops that whole subtree;
     * depth is 0 for the svg root and grows by one per child level.
     */
    public static Element cleanElement(int depth, Element source) {
        String sourceName = ContentUtils.getLocalName(source);
        if (depth > 64 || !SVG_TAGS.contains(sourceName)) return null;
        // SVG_TAGS holds lower-case names such as lineargradient, so the camel-case spelling is
        // restored here; names absent from the map pass through unchanged.
        String tagName = ATTRIBUTE_CASE.getOrDefault(sourceName, sourceName);
        Tag tag = Tag.valueOf(tagName, ParseSettings.preserveCase);
        Element target = new Element(tag, "", null);
        Attributes attributes = source.attributes();
        Iterator<Attribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();
            String key = attribute.getKey().toLowerCase(Locale.ROOT);
            String value = attribute.getValue().trim();
            String valueLower = value.toLowerCase(Locale.ROOT);
            // An attribute is kept only if its name is listed and its value either contains no
            // "url" in any letter case or is exactly a local fragment reference: fill="url(#g1)"
            // stays, while fill="url(other.svg#g)" or a value with URL inside other text is
            // dropped.
            if (SVG_ATTRIBUTES.contains(key)
                    && (!valueLower.contains("url") || value.matches("url\\(#[A-Za-z0-9_.:-]+\\)"))) {
                target.attributes().put(ATTRIBUTE_CASE.getOrDefault(key, key), value);
            }
        }
        // Child elements recurse one level deeper and are added only if they survive; text nodes
        // are copied only under text, tspan, title and desc, and every other kind of child is
        // discarded.
        for (Node child : source.childNodes()) {
            if (child instanceof Element) {
                Element cleaned = cleanElement(depth + 1, (Element) child);
                if (cleaned != null) target.appendChild(cleaned);
            } else if (child instanceof TextNode && (sourceName.equals("text")
                    || sourceName.equals("tspan") || sourceName.equals("title")
                    || sourceName.equals("desc"))) {
                String textValue = ((TextNode) child).getWholeText();
                target.appendText(textValue);
            }
        }
        return target;
    }

    public static void replaceSvgWithImages(Document document) {
        // The loop iterates over a copy because replaceWith and remove change the tree while it runs.
        for (Element svg : new ArrayList<Element>(document.getAllElements())) {
            if (!ContentUtils.getLocalName(svg).equals("svg")) continue;
            Element sanitized = cleanElement(0, svg);
            // When cleaning yields null, the original element is removed instead of being
            // replaced.
            if (sanitized == null) {
                svg.remove();
                continue;
            }
            // None of the attributes copied by cleanElement can be xmlns, so the SVG namespace is
            // declared here to make the standalone data URI parse as SVG.
            sanitized.attr("xmlns", "http://www.w3.org/2000/svg");
            // The markup is serialized through a separate, empty document, so changing its output
            // settings leaves the source document's settings untouched.
            Document rendered = new Document("");
            Document.OutputSettings settings = rendered.outputSettings();
            settings.syntax(Document.OutputSettings.Syntax.xml);
            settings.escapeMode(Entities.EscapeMode.xhtml);
            settings.prettyPrint(false);
            rendered.appendChild(sanitized);
            String markup = rendered.outerHtml();
            // The UTF-8 bytes are base64-encoded, so the markup fits in a src attribute without
            // any escaping.
            String encoded = Base64.getEncoder().encodeToString(
                    markup.getBytes(StandardCharsets.UTF_8));
            Element image = new Element("img");
            image.addClass("umai-svg");
            image.attr("src", "data:image/svg+xml;base64," + encoded);
            // The label comes from the first element named title in svg.getAllElements(); if it is empty, no
            // alt attribute is added.
            String label = "";
            List<Element> children = svg.getAllElements();
            for (Element child : children) {
                if (ContentUtils.getLocalName(child).equals("title")) {
                    label = child.text();
                    break;
                }
            }
            if (!label.isEmpty()) image.attr("alt", label);
            svg.replaceWith(image);
        }
    }

    // Removes namespace prefixes from start and end tag names: the svg: and m: prefixes plus
    // any prefix declared for the SVG or MathML namespace.
    public static String stripSvgPrefixes(String source) {
        // The prefixes svg and m are always stripped; others are added from each xmlns:prefix
        // declaration whose value, in single or double quotes, is the SVG or MathML namespace, so
        // xmlns:s with the SVG namespace adds s.
        HashSet<String> prefixes = new HashSet<>(Arrays.asList("svg", "m"));
        Matcher namespaces = Pattern.compile("xmlns:([A-Za-z_][A-Za-z0-9_.-]*)="
                + "[\"'](?:http://www.w3.org/2000/svg|http://www.w3.org/1998/Math/MathML)"
                + "[\"']").matcher(source);
        while (namespaces.find()) prefixes.add(namespaces.group(1));
        for (String prefix : prefixes) {
            // Each prefix is quoted, so dots in it match literally, and matching ignores case:
            // <SVG:Rect becomes <Rect and </m:mi> becomes </mi>. Attribute names and undeclared
            // prefixes are left as they are.
            source = source.replaceAll("(?i)(</?)" + Pattern.quote(prefix)
                    + ":([A-Za-z][A-Za-z0-9-]*)", "$1$2");
        }
        return source;
    }
}
