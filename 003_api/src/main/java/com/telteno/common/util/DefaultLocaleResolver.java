package com.telteno.common.util;

import java.util.Locale;

/**
 * Gives the locale to use when none is given explicitly; see LocaleUtils.
 */
public interface DefaultLocaleResolver {

    /**
     * May return null; LocaleUtils then falls back to the JVM default locale.
     */
    Locale resolveDefaultLocale();
}
