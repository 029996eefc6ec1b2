/*
 * A Spring Security entry point that sends unauthenticated requests to the login URL. Requests
 * marked as XMLHttpRequest get a 401 with a Location header, and all others get a plain redirect.
 */
package com.telteno.fspms.security;

import com.telteno.common.lang.ObjectUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class LoginDialogEntryPoint implements AuthenticationEntryPoint {
    private final String loginUrl;

    public LoginDialogEntryPoint(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException)
            throws IOException {
        boolean isXmlHttpRequest = ObjectUtils.equal(
                request.getHeader("X-Requested-With"),
                "XMLHttpRequest"
        );
        // A redirect would be followed silently for XMLHttpRequest, handing the script the login
        // page; a 401 lets the client see the failure and read Location itself.
        if (isXmlHttpRequest) {
            response.setHeader("Location", loginUrl);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            response.sendRedirect(loginUrl);
        }
    }
}
