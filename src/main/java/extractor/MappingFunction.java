/*
 * Packs many small one-argument functions into one class, choosing the behavior by the mode fixed
 * at construction. Some modes parse a string, some read a field off the argument, some copy a
 * holder into a new object, and some ignore the argument and return a new empty map, set, list or
 * cache. Each call casts the argument to the type its mode expects, so a mismatched argument
 * throws ClassCastException. andThen and compose delegate to Function's default
 * implementations.
 */
package extractor;

/* Unused copy of library lambdas' imports (modes 3, 5, 6, 9, 13-15, 27, 28 and the Span copy); not compiled.
import codes.Codes;

import common.Attribute;

import context.EncodingInfo;
*/
import context.Hyphenator;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.Collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import app.reader.PageLayoutCache;

/* Unused copy of library lambdas' imports; not compiled.
import layout.Span;

import model.Item;
import model.ValueHolder;

import prefs.Config;
import prefs.Option;
*/

public final class MappingFunction implements Function {
    public final int mode;

    public MappingFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object argument) {
    switch (mode) {
        case 0:
            // Mode 0 is the parser ExtractorExecutors hands to RarArchive.systemProperty; a
            // non-numeric string throws NumberFormatException.
            return Integer.parseInt((String) argument);
        case 1:
            // parseBoolean gives true only for "true" in any case; null or any other text gives
            // false.
            return Boolean.parseBoolean((String) argument);
        case 2:
            return new WeakHashMap<>();
        /* Unused copy of a library's code lookup lambda; not compiled.
        case 3:
            return Codes.get((Integer) argument);
        */
        case 4:
            return new WeakHashMap<>();
        /* Unused copy of log4j's Provider lambdas; not compiled.
        case 5:
            return ((EncodingInfo) argument).name;
        case 6:
            return ((EncodingInfo) argument).toString();
        */
        case 7:
            return ((String) argument).toCharArray();
        case 8:
            return ((StringUtil.StringJoiner) argument).complete();
        /* Unused copy of a library's key lambda; not compiled.
        case 9:
            return ((Item) argument).info.key;
        */
        case 10:
            return org.jsoup.nodes.Element.class.cast(argument);
        case 11:
            return Collections.unmodifiableList((List) argument);
        case 12:
            Node element = (Node) argument;
            // A text node yields its whole text; any other node yields a newline for a br and an
            // empty string otherwise.
            return (element instanceof TextNode) ? ((TextNode) element).getWholeText()
                    : element.nameIs("br") ? "\n" : "";
        /* Unused copy of library lambdas (option and config values, holder copy); not compiled.
        case 13:
            return ((Option) argument).value;
        case 14:
            return ((Config) argument).value;
        case 15:
            ValueHolder valueHolder = (ValueHolder) argument;
            // The new holder shares the same value reference, so later changes to the original
            // holder's field do not reach the copy.
            ValueHolder valueCopy = new ValueHolder();
            valueCopy.value = valueHolder.value;
            return valueCopy;
        */
        case 16:
            return new HashMap<>();
        case 17:
            return new HashSet<>();
        case 18:
            return new HashMap<>();
        case 19:
            return new HashSet<>();
        case 20:
            return new LinkedList<>();
        case 21:
            return ((org.jsoup.nodes.Element) argument).text();
        case 22:
            return ((Node) argument).outerHtml();
        case 23:
            return new WeakHashMap<>();
        case 24:
            return new PageLayoutCache();
        case 25:
            return ((Map.Entry) argument).getValue();
        case 26:
            // Same as mode 25 plus a String cast, so a non-String value throws ClassCastException.
            return (String)((Map.Entry) argument).getValue();
        /* Unused copy of library lambdas (attribute value and name, Span copy); not compiled.
        case 27:
            return ((Attribute) argument).value;
        case 28:
            return ((Attribute) argument).name;
        default:
            // Every mode from 29 up, and any negative mode, copies a Span field by field into a
            // new Span.
            Span span = (Span) argument;
            Span spanCopy = new Span();
            spanCopy.first = span.first;
            spanCopy.second = span.second;
            return spanCopy;
        */
        default:
            throw new IllegalArgumentException("mode " + mode);
    }
}

    public Function compose(Function function) {
        return Function.super.compose(function);
    }

    public MappingFunction(Hyphenator hyphenator) {
        // The Hyphenator is ignored; mode 4 returns a new WeakHashMap on every call.
        this.mode = 4;
    }
}
