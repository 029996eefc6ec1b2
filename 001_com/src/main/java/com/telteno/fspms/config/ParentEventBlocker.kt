package com.telteno.fspms.config

import org.springframework.context.ApplicationEvent
import org.springframework.context.ConfigurableApplicationContext

/**
 * The parent of a child context as the child sees it: beans, environment, messages and resources
 * come from [parent], but events published in the child end here instead of reaching the parent.
 * Configurable, so the child resolves autowiring candidates through the parent's own bean factory.
 */
class ParentEventBlocker(private val parent: ConfigurableApplicationContext) : ConfigurableApplicationContext by parent {

    override fun publishEvent(event: ApplicationEvent) {
        // blocked
    }

    override fun publishEvent(event: Any) {
        // blocked
    }
}
