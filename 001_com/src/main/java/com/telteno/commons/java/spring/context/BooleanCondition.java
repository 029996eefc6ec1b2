/*
 * Lets a Spring Condition be decided by a plain no-argument check: the context-aware matches
 * ignores both context and metadata and returns matches().
 */
package com.telteno.commons.java.spring.context;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition decided without the Spring context, by matches().
 */
public abstract class BooleanCondition implements Condition {

    public abstract boolean matches();

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return matches();
    }
}
