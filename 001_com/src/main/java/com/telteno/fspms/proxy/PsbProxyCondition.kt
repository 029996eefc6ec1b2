/*
 * Spring condition that matches only when the psbProxyMode property parses as true. The companion
 * function lets other code read the same flag straight from an Environment.
 */
package com.telteno.fspms.proxy

import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.core.env.Environment
import org.springframework.core.type.AnnotatedTypeMetadata

/**
 * Checks that the proxy mode is PSB
 */
class PsbProxyCondition : Condition {
    companion object {
        fun matches(env: Environment): Boolean {
            // A missing property gives false, and so does any value other than "true", in any
            // letter case, because that is all String.toBoolean accepts.
            return env.getProperty("psbProxyMode")?.toBoolean() ?: false
        }
    }

    override fun matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean {
        return matches(context.environment)
    }
}
