package com.telteno.fspm.locale;

import com.telteno.fspms.api.users.Language;

import java.util.Locale;

/**
 * Locales the management server has a user interface language for.
 */
public final class PmSupportedLocales {

    private PmSupportedLocales() {
    }

    public static boolean isLocaleSupportedByPm(Locale locale) {
        // A locale is supported exactly when Language.getLanguageByLocale gives a non-null
        // language for it.
        return Language.getLanguageByLocale(locale) != null;
    }
}
