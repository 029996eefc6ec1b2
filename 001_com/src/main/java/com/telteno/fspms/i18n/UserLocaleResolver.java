package com.telteno.fspms.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations may be called several times per request.
 */
public interface UserLocaleResolver {

    /**
     * @return the user locale or {@code null} if the user is not authenticated or has no language set
     */
    Locale resolveUserLocale(HttpServletRequest request);
}
