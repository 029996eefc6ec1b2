package com.telteno.fspms.config;

import com.telteno.common.util.LocaleUtils;
import com.telteno.fspms.i18n.JettyLocaleResolver;
import com.telteno.fspms.i18n.UserLocaleCookieSettingFilter;
import com.telteno.fspms.i18n.UserLocaleResolver;
import com.telteno.fspms.i18n.UserLocaleResolverImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;

/**
 * Locale of the admin web application: the user's language, else the locale cookie, else the
 * Accept-Language header.
 */
@Configuration
public class LocaleResolversConfig {

    @Bean
    public UserLocaleResolver userLocaleResolver() {
        return new UserLocaleResolverImpl();
    }

    /**
     * Found by the dispatcher servlet under this name. It also becomes the server's default locale
     * resolver, so code running for a web request uses that request's locale.
     */
    @Bean
    public JettyLocaleResolver localeResolver(UserLocaleResolver userLocaleResolver) {
        JettyLocaleResolver localeResolver = new JettyLocaleResolver(userLocaleResolver);
        LocaleUtils.setDefaultLocaleResolver(localeResolver);
        return localeResolver;
    }

    /**
     * The filter the web application registers by this name (a DelegatingFilterProxy).
     */
    @Bean
    public UserLocaleCookieSettingFilter localeResolvingFilter(LocaleResolver localeResolver,
                                                               UserLocaleResolver userLocaleResolver) {
        return new UserLocaleCookieSettingFilter(localeResolver, userLocaleResolver);
    }
}
