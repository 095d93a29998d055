/*
 * Routes strings through a replaceable function that starts as identity; since the field is
 * volatile, a function set on one thread is seen by map on others.
 */
package app.reader;

import java.util.function.Function;

public abstract class StringMapper {
    // Replaceable string transformation; identity by default.
    public static volatile Function<String, String> mapper = Function.identity();

    public static String map(String value) {
        return mapper.apply(value);
    }
}
