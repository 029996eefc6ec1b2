/*
 * Listens for UserSessionExpiredEvent and marks every live session that Spring Security's
 * SessionRegistry holds for the event's user as expired. The session then ends on its next
 * request.
 */
package com.telteno.fspms.users;

import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;

public class UserSessionExpiredEventListener implements ApplicationListener<UserSessionExpiredEvent> {

    private final SessionRegistry sessionRegistry;

    public UserSessionExpiredEventListener(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void onApplicationEvent(UserSessionExpiredEvent event) {
        // The false argument leaves sessions already marked expired out of the lookup.
        for (SessionInformation sessionInformation : sessionRegistry.getAllSessions(event.getUser(), false)) {
            sessionInformation.expireNow();
        }
    }
}
