package com.telteno.fspms.notification;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Binds the CometD client id that a console sends with its remoting request to the request thread,
 * so that the change notifications the request causes name that console as their sender.
 */
public class BayeuxClientIdFilter extends OncePerRequestFilter {

    public static final String BAYEUX_CLIENT_ID_HEADER = "X-Bayeux-Client-Id";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String clientId = request.getHeader(BAYEUX_CLIENT_ID_HEADER);
        // Without the header the holder is not touched, so there is nothing to reset.
        if (clientId == null || clientId.isEmpty()) {
            chain.doFilter(request, response);
            return;
        }
        BayeuxClientIdHolder.setBayeuxClientId(clientId);
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally, so the next request handled on the same thread does not carry this
            // console's id.
            BayeuxClientIdHolder.resetBayeuxClientId();
        }
    }
}
