/*
 * Resolves the locale for a request handled by Jetty. It picks the first locale from the request's
 * Accept-Language list that PmSupportedLocales accepts. If none is accepted, it uses Spring's
 * accept-header result, and if there is still no result, the JVM default locale.
 * resolveDefaultLocale applies the same steps to the request of the connection bound to the
 * calling thread, so callers need no request in hand.
 */
package com.telteno.fspms.i18n;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.util.DefaultLocaleResolver;
import com.telteno.fspm.locale.PmSupportedLocales;

import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.HttpConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

public class JettyAcceptHeaderLocaleResolver extends AcceptHeaderLocaleResolver implements DefaultLocaleResolver {

	private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	public Locale resolveDefaultLocale() {
		return resolveLocale(getRequest());
	}

	private HttpServletRequest getRequest() {
		HttpConnection connection = HttpConnection.getCurrentConnection();
		// When no Jetty connection is bound to the calling thread, the request is null and
		// resolveLocale goes straight to Locale.getDefault().
		if (connection != null)
			return connection.getHttpChannel().getRequest();
		else
			return null;
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request) {
		Locale locale = null;
		if (request != null) {
			Enumeration e = request.getLocales();
			while (e.hasMoreElements()) {
				Locale l = (Locale) e.nextElement();
				if (PmSupportedLocales.isLocaleSupportedByPm(l)) {
					locale = l;
					break;
				}
			}

			if (locale == null)
				locale = super.resolveLocale(request);
		}

		if (locale == null)
			locale = Locale.getDefault();

		if (logger.isDebugEnabled())
			logger.debug("Resolved locale: {}", locale);
		return locale;
	}
}
