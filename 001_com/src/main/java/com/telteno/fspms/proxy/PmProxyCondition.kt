/*
 * Spring condition that matches whenever PsbProxyCondition, checked against the context's
 * environment, does not match; the annotation metadata is ignored.
 */
package com.telteno.fspms.proxy

import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.core.type.AnnotatedTypeMetadata

class PmProxyCondition : Condition {
    override fun matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean {
        return !PsbProxyCondition.matches(context.environment)
    }
}
