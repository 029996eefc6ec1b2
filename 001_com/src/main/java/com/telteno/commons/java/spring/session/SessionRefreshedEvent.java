package com.telteno.commons.java.spring.session;

import org.springframework.context.ApplicationEvent;
import org.springframework.security.core.session.SessionInformation;

/**
 * A request was served within a live registered session; the source is its SessionInformation.
 */
public class SessionRefreshedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public SessionRefreshedEvent(SessionInformation sessionInformation) {
        super(sessionInformation);
    }

    /**
     * The principal the session was registered for.
     */
    public Object getPrincipal() {
        // The cast holds because the constructor accepts only a SessionInformation as source.
        return ((SessionInformation) getSource()).getPrincipal();
    }
}
