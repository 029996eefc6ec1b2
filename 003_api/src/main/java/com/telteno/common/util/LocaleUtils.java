package com.telteno.common.util;

import java.util.Locale;

/**
 * The locales the server works with when no locale is given explicitly.
 */
public final class LocaleUtils {

    /**
     * Volatile, so a resolver set on one thread is seen by request threads.
     */
    private static volatile DefaultLocaleResolver defaultLocaleResolver;

    private LocaleUtils() {
    }

    /**
     * Registers the resolver that gives the default locale, e.g. the locale of the current web
     * request; null unregisters it.
     */
    public static void setDefaultLocaleResolver(DefaultLocaleResolver resolver) {
        defaultLocaleResolver = resolver;
    }

    /**
     * The locale of the registered resolver, else the JVM default locale.
     */
    public static Locale getDefaultLocale() {
        // Read once, so a concurrent unregister cannot clear it between the check and the call.
        DefaultLocaleResolver resolver = defaultLocaleResolver;
        Locale locale = resolver != null ? resolver.resolveDefaultLocale() : null;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * The JVM locale for formatting dates, numbers and the like.
     */
    public static Locale getFormatLocale() {
        // Ignores the resolver and reads the FORMAT category, so it can differ from
        // getDefaultLocale.
        return Locale.getDefault(Locale.Category.FORMAT);
    }
}
