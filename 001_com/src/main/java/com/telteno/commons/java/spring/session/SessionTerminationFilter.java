package com.telteno.commons.java.spring.session;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Placed before ConcurrentSessionFilter. A request in a registered session that has been expired
 * (e.g. by an administrator) ends that session: the HTTP session is invalidated, the registry entry
 * removed and the security context cleared, so the request continues unauthenticated and is
 * handled like any request without a login. A request in a live registered session marks it as
 * refreshed in the registry and is reported to the session refresher.
 */
public class SessionTerminationFilter extends OncePerRequestFilter {

    /**
     * Both setters must be called before the first request; any request with a registered session
     * uses both.
     */
    private SessionRegistry sessionRegistry;
    private Consumer<SessionRefreshedEvent> sessionRefresher;

    public void setSessionRegistry(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    public void setSessionRefresher(Consumer<SessionRefreshedEvent> sessionRefresher) {
        this.sessionRefresher = sessionRefresher;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // false, so requests without a session do not create one here.
        HttpSession session = request.getSession(false);
        if (session != null) {
            SessionInformation info = sessionRegistry.getSessionInformation(session.getId());
            // Sessions not in the registry pass through unchanged.
            if (info != null) {
                if (info.isExpired()) {
                    // Removed explicitly so the registry entry does not outlive the invalidated
                    // session.
                    sessionRegistry.removeSessionInformation(info.getSessionId());
                    // After invalidation the request has no session, so the later
                    // ConcurrentSessionFilter finds nothing to expire.
                    session.invalidate();
                    // Clears only this thread's context; the request then goes on unauthenticated.
                    SecurityContextHolder.clearContext();
                } else {
                    sessionRegistry.refreshLastRequest(info.getSessionId());
                    // Runs on the request thread for every request of a live session; an exception
                    // from the refresher ends the request before the chain runs.
                    sessionRefresher.accept(new SessionRefreshedEvent(info));
                }
            }
        }
        // The chain always continues, also after a session has been terminated.
        chain.doFilter(request, response);
    }
}
