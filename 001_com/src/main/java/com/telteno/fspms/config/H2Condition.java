package com.telteno.fspms.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The complement of {@link MySqlCondition}: H2 is used unless the DB config selects a MySQL profile.
 */
public final class H2Condition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !MySqlCondition.matches(context.getEnvironment());
    }
}
