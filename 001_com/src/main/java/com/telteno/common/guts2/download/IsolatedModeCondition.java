package com.telteno.common.guts2.download;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches in isolated mode (system property {@value #ISOLATED_MODE_PROPERTY} "true"): there is no
 * connection to the Internet and updates are imported from offline packages.
 */
public class IsolatedModeCondition implements Condition {

    public static final String ISOLATED_MODE_PROPERTY = "isolatedMode";

    public static boolean isIsolatedMode() {
        // Only "true", in any case, turns isolated mode on. The flag comes from system properties,
        // not from the Spring environment.
        return Boolean.getBoolean(ISOLATED_MODE_PROPERTY);
    }

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        // This is the exact complement of ConnectedModeCondition, so exactly one of the two
        // matches.
        return isIsolatedMode();
    }
}
