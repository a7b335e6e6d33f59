package com.lanrador.choicescript;

import com.lanrador.wraiths.BuildConfig;

import java.util.Locale;

/**
 * The store a build is made for, named by BuildConfig.FLAVOR.
 */
public enum Flavor {
    GPS, AMAZON, FREEBIE;

    public boolean isFreebie() {
        return this == FREEBIE;
    }

    public static Flavor currentFlavor() {
        // Locale.US keeps the upper-casing independent of the device locale; a flavor name that
        // matches no constant makes valueOf throw.
        return valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.US));
    }
}
