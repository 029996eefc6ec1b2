/*
 * Spring condition that is the exact negation of IsolatedModeCondition, so a bean guarded by one
 * of the two conditions is created in one mode and a bean guarded by the other in the other.
 */
package com.telteno.common.guts2.download;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches unless in isolated mode, see {@link IsolatedModeCondition}.
 */
public class ConnectedModeCondition implements Condition {

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return !IsolatedModeCondition.isIsolatedMode();
    }
}
