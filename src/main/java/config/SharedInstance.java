/*
 * Provides one shared Marker object, created once at class load and reached through instance.
 */
package config;

import context.Marker;

public final class SharedInstance implements Marker {
    public static final SharedInstance instance;

    static {
        instance = new SharedInstance();
    }
}
