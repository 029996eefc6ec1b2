/*
 * Before passing each request down the chain, writes the authenticated user's locale into the
 * locale cookie through the LocaleResolver, or clears the cookie when there is none. Static
 * resource paths under web-reporting images, script and style are skipped, so those requests
 * neither resolve the user nor touch the cookie.
 */
package com.telteno.fspms.i18n;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.servlet.LocaleResolver;

/**
 * <p>
 * This is just a simple {@link javax.servlet.Filter} that sets the {@linkplain org.springframework.web.servlet.LocaleResolver
 * locale cookie} and always keeps it in sync with {@link UserLocaleResolver#resolveUserLocale(HttpServletRequest)}.
 */
public class UserLocaleCookieSettingFilter extends GenericFilterBean {

    /**
     * matches() requires the whole URI to fit the pattern. For example,
     * "/web-reporting/images/a.png" is skipped, but "/app/web-reporting/images/a.png" is not.
     */
    private static final Pattern PATHS_TO_BE_IGNORED_PATTERN = Pattern.compile("/web-reporting/(images|script|style)/.*");
    private final LocaleResolver localeResolver;
    private final UserLocaleResolver userLocaleResolver;

    public UserLocaleCookieSettingFilter(LocaleResolver localeResolver, UserLocaleResolver userLocaleResolver) {
        this.localeResolver = localeResolver;
        this.userLocaleResolver = userLocaleResolver;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        if (!PATHS_TO_BE_IGNORED_PATTERN.matcher(request.getRequestURI()).matches()) {
            // This runs before chain.doFilter, so the cookie header is set before downstream
            // output can commit the response.
            localeResolver.setLocale(request, response, userLocaleResolver.resolveUserLocale(request));
        }
        chain.doFilter(request, response);
    }
}
