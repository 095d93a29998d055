/*
 * Provides one shared Marker object, created once at class load and reached through instance.
 */
package config;

/* Unused copy of log4j-api's SimpleLoggerContextFactory; not compiled.

import context.Marker;

public final class SharedInstance implements Marker {
    public static final SharedInstance instance;

    static {
        instance = new SharedInstance();
    }
}
*/
