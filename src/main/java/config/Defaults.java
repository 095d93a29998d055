/*
 * Holds one shared set of default settings copied from Preset.DEFAULT, built once when the class
 * loads and reached through instance, next to a default locale option.
 */
package config;

/* Unused copy of log4j-api's SimpleLoggerContext; not compiled.

import format.Parser;

import java.io.PrintStream;

import locale.LocaleOption;

import options.Settings;

import presets.Preset;

public final class Defaults {
    public static final Defaults instance;
    public static final LocaleOption defaultLocale;
    public final context.Hyphenator helper;
    public final Parser parser;
    public final boolean flagB;
    public final boolean flagC;
    public final boolean flagD;
    public final boolean flagE;
    public final Settings settingsG;
    public final String settingsF;
    public final PrintStream output;

    public Defaults() {
        final Preset lookup = Preset.DEFAULT;
        // Every field except helper is copied from the same preset, so each Defaults carries the
        // same values; helper is a new Hyphenator for each instance.
        this.helper = new context.Hyphenator();
        this.parser = lookup.parser;
        this.flagE = lookup.flagE;
        this.flagB = lookup.flagB;
        this.flagC = lookup.flagC;
        this.flagD = lookup.flagD;
        this.settingsG = lookup.settingsG;
        this.settingsF = lookup.settingsF;
        this.output = lookup.output;
    }

    static {
        // The static block builds instance before it sets defaultLocale; the constructor does not
        // read defaultLocale.
        instance = new Defaults();
        defaultLocale = LocaleOption.DEFAULT;
    }
}
*/
