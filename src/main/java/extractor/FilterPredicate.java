/*
 * Bundles several small tests into one Predicate, picked by the mode fixed at construction; and,
 * negate and or delegate to Predicate's default methods.
 */
package extractor;

/* Unused copy of library lambdas' imports (modes 2 and 4 below); not compiled.
import common.Attribute;

import context.EncodingInfo;

import format.EncodingPrefixes;
*/

import com.github.junrar.rarfile.FileHeader;

import java.util.Objects;

import java.util.Arrays;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int mode;

    public FilterPredicate(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object supplier) {
    switch (mode) {
        case 0:
            // True for an encrypted entry (header flag bit 4).
            return ((FileHeader) supplier).isEncrypted();
        case 1:
            return Objects.nonNull((String) supplier);
        /* Unused copy of log4j's ProviderUtil compatible-version lambda; not compiled.
        case 2:
            String encoding = ((EncodingInfo) supplier).encoding;
            // A null encoding counts as empty, which matches only if EncodingPrefixes.ALL holds an
            // empty prefix, since startsWith with an empty prefix is always true.
            if (encoding == null) encoding = "";
            return Arrays.stream(EncodingPrefixes.ALL).anyMatch(encoding::startsWith);
        */
        case 3:
            return org.jsoup.nodes.Element.class.isInstance(supplier);
        /* Unused copy of a library's attribute-not-empty lambda; not compiled.
        case 4:
            return !((Attribute) supplier).value.isEmpty();
        */
        case 5:
            return Objects.isNull((String) supplier);
        // Modes 6 and above, and negative modes, accept null or empty; mode 5 accepts null only.
        default:
            String name = (String) supplier;
            return name == null || name.isEmpty();
    }
}
    public Predicate and(Predicate other) { return Predicate.super.and(other); }

    public Predicate negate() { return Predicate.super.negate(); }

    public Predicate or(Predicate other) { return Predicate.super.or(other); }
    
}
