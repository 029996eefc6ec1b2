/*
 * Application event carrying the UserDetails whose sessions are to be expired. UserServiceImpl
 * publishes it, and UserSessionExpiredEventListener consumes it.
 */
package com.telteno.fspms.users;

import org.springframework.context.ApplicationEvent;
import org.springframework.security.core.userdetails.UserDetails;

public class UserSessionExpiredEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1228459952633629116L;
    private final UserDetails user;

    public UserSessionExpiredEvent(UserDetails user) {
        // The user doubles as the event source required by ApplicationEvent.
        super(user);
        this.user = user;
    }

    public UserDetails getUser() {
        return user;
    }
}
