/*
 * Logs at info level when an authenticated user opens the console; PmsEventListeners intercepts
 * this same method to record an admin-login event.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.UserActivityLogger;
import com.telteno.fspms.auth.AuthUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("userActivityLogger")
public class UserActivityLoggerImpl implements UserActivityLogger {
    private static final Logger logger = LoggerFactory.getLogger(UserActivityLogger.class);

    @Override
    public void adminStartedConsole() {
        // Without an authenticated user, nothing is logged and the call does nothing.
        AuthUtils.getAuthenticatedUser().ifPresent(user ->
                logger.info("User '{}' opened console", user.getId())
        );
    }
}
