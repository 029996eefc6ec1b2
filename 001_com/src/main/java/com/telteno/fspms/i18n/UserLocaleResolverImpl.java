/*
 * Returns the authenticated user's language locale. It caches the result in a request attribute so
 * that later calls in the same request skip the lookup.
 */
package com.telteno.fspms.i18n;

import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.auth.AuthUtils;

import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.i18n.CookieLocaleResolver;

public class UserLocaleResolverImpl implements UserLocaleResolver {

    @Override
    public Locale resolveUserLocale(HttpServletRequest request) {
        Locale locale = (Locale) request.getAttribute(CookieLocaleResolver.LOCALE_REQUEST_ATTRIBUTE_NAME);
        if (locale != null) {
            // Locale.ROOT marks a cached "no user locale" result, because an absent attribute
            // means "not resolved yet". It is mapped back to null.
            return Locale.ROOT.equals(locale) ? null : locale;
        }
        Locale userLocale = getUserLocale();
        request.setAttribute(CookieLocaleResolver.LOCALE_REQUEST_ATTRIBUTE_NAME, userLocale == null ? Locale.ROOT : userLocale);
        return userLocale;
    }

    private Locale getUserLocale() {
        // Yields null when there is no authenticated user or the user has no language.
        return AuthUtils.getAuthenticatedUser()
                        .flatMap(user -> Optional.ofNullable(user.getLanguage()))
                        .map(Language::getLocale)
                        .orElse(null);
    }
}
