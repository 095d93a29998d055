/*
 * Bundles several small tests into one Predicate, picked by the mode fixed at construction; and,
 * negate and or delegate to the desugar library defaults.
 */
package extractor;

import common.Attribute;

import context.EncodingInfo;

import format.EncodingPrefixes;

import headers.EntryHeader;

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
            // True when the bit with value 4 is set in the header's flags.
            return (((EntryHeader) supplier).flags & 4) != 0;
        case 1:
            return Objects.nonNull((String) supplier);
        case 2:
            String encoding = ((EncodingInfo) supplier).encoding;
            // A null encoding counts as empty, which matches only if EncodingPrefixes.ALL holds an
            // empty prefix, since startsWith with an empty prefix is always true.
            if (encoding == null) encoding = "";
            return Arrays.stream(EncodingPrefixes.ALL).anyMatch(encoding::startsWith);
        case 3:
            return i5.j_2.class.isInstance(supplier);
        case 4:
            return !((Attribute) supplier).value.isEmpty();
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
