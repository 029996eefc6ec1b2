/*
 * Picks a request's locale in this order: the authenticated user's stored language, then a
 * supported language from the locale cookie (only for anonymous callers), then the first supported
 * Accept-Language entry, then the supported default. It extends Spring's cookie resolver, so
 * setLocale writes or removes that cookie. resolveDefaultLocale serves callers without a request
 * by finding it through Jetty's current connection on the calling thread.
 */
package com.telteno.fspms.i18n;

import com.telteno.common.util.DefaultLocaleResolver;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.auth.AuthUtils;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.LocaleUtils;
import org.eclipse.jetty.server.HttpConnection;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.util.WebUtils;

public class JettyLocaleResolver extends CookieLocaleResolver implements DefaultLocaleResolver {

    private final UserLocaleResolver userLocaleResolver;

    public JettyLocaleResolver(UserLocaleResolver userLocaleResolver) {
        this.userLocaleResolver = userLocaleResolver;
        setCookieHttpOnly(true);
    }

    @Override
    public Locale resolveDefaultLocale() {
        // Outside a Jetty request thread there is no current connection, so the supported default
        // is returned instead.
        HttpServletRequest request = getRequest();
        if (request == null) {
            return Language.getSupportedDefaultLocale();
        }
        return resolveLocale(request);
    }

    private HttpServletRequest getRequest() {
        HttpConnection connection = HttpConnection.getCurrentConnection();
        if (connection != null) {
            return connection.getHttpChannel().getRequest();
        }
        return null;
    }

    /**
     * The user's stored language wins over the cookie, so an old cookie cannot override a
     * logged-in user's setting.
     */
    public Locale resolveLocale(HttpServletRequest request) {
        Objects.requireNonNull(request);
        Locale userLocale = userLocaleResolver.resolveUserLocale(request);
        if (userLocale != null) {
            return userLocale;
        }
        return getLocale(request);
    }

    public LocaleContext resolveLocaleContext(HttpServletRequest request) {
        return new SimpleLocaleContext(resolveLocale(request));
    }

    private Locale getLocale(HttpServletRequest request) {
        // An authenticated user without a stored language skips the cookie and goes straight to
        // the Accept-Language header. A cookie naming an unsupported language also falls through
        // to the header.
        if (AuthUtils.getAuthenticatedUserName() == null) {
            Locale requestLocale = getRequestLocale(request);
            if (requestLocale != null) {
                Language language = Language.getLanguageByLocale(requestLocale);
                if (language != null) {
                    return language.getLocale();
                }
            }
        }
        return getAcceptHeaderLocale(request);
    }

    @Override
    protected Locale determineDefaultLocale(HttpServletRequest request) {
        Objects.requireNonNull(request);
        Locale userLocale = userLocaleResolver.resolveUserLocale(request);
        if (userLocale != null) {
            return userLocale;
        }
        return getAcceptHeaderLocale(request);
    }

    private Locale getAcceptHeaderLocale(HttpServletRequest request) {
        // Entries come in preference order, and the first one that Language maps is used. For
        // example, if the first entry maps to nothing but the second does, the second's locale is
        // returned.
        Enumeration e = request.getLocales();
        while (e.hasMoreElements()) {
            Locale locale = (Locale) e.nextElement();
            Language language = Language.getLanguageByLocale(locale);
            if (language != null) {
                return language.getLocale();
            }
        }
        return Language.getSupportedDefaultLocale();
    }

    private Locale getRequestLocale(HttpServletRequest request) {
        Cookie cookie = WebUtils.getCookie(request, getCookieName());
        if (cookie != null) {
            // A malformed cookie value makes LocaleUtils.toLocale throw IllegalArgumentException.
            return LocaleUtils.toLocale(cookie.getValue());
        }
        return null;
    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        // A null locale clears the cookie. The filter passes null for anonymous users and for
        // users without a language.
        if (locale == null) {
            removeCookie(response);
        } else {
            addCookie(response, locale.toString());
        }
    }
}
