/*
 * Selects the MySQL configuration when the property named by active.db points to a database whose
 * type is "mysql".
 */
package com.telteno.fspms.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public final class MySqlCondition implements Condition {

    /**
     * Two-step lookup, static so it can be used without a ConditionContext. For example,
     * active.db=prod with prod.type=MySQL returns true. If prod.type is missing, the lookup yields
     * null and equalsIgnoreCase returns false.
     */
    public static boolean matches(Environment environment) {
        String activeDb = environment.getProperty("active.db");
        if (activeDb == null) {
            // no active database configured
            return false;
        }
        String activeDbType = environment.getProperty(activeDb + ".type");
        // Case-insensitive comparison is important.
        return "mysql".equalsIgnoreCase(activeDbType);
    }

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return matches(context.getEnvironment());
    }
}
