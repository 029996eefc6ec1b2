/*
 * Wraps one Condition and reports the inverse of its result; being abstract, it is used through
 * subclasses that pass the wrapped condition to the constructor.
 */
package com.telteno.commons.java.spring.context

import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.core.type.AnnotatedTypeMetadata

/**
 * Matches exactly when [condition] does not.
 */
abstract class NegatingCondition(private val condition: Condition) : Condition {

    /**
     * Passes the same context and metadata on unchanged.
     */
    override fun matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean =
        !condition.matches(context, metadata)
}
