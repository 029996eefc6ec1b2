package com.telteno.fspms.config

import com.telteno.fspms.PolicyManagerServer
import org.springframework.beans.factory.getBean
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.PayloadApplicationEvent
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.event.ApplicationEventMulticaster

/**
 * For cases where it is necessary to include several configurations that include application services
 * but not include all the default configuration, this class makes it possible to extract a relatively
 * isolated context and connect it to the parent context of a spring boot app.
 *
 * Events from this context are *NOT* relayed to the parent; application events passed to [listener]
 * are relayed into this context.
 */
class ChildContextEventRelay(
    parent: ConfigurableApplicationContext,
    configure: AnnotationConfigApplicationContext.() -> Unit
) {
    /**
     * Its package marks which events belong to this application and get relayed.
     */
    private val appPackageClass = PolicyManagerServer::class.java

    /** Prefix for all classes belonging to this apps codebase. */
    private val appPackagePrefix = with(appPackageClass.name) { substring(0, length - appPackageClass.simpleName.length) }

    val context = AnnotationConfigApplicationContext().apply {
        // The parent is wrapped so this context's own events do not reach the parent.
        setParent(ParentEventBlocker(parent))
        // Circular references are rejected, so a cycle between the registered configurations fails
        // at refresh.
        setAllowCircularReferences(false)
        // Configuration must be applied before refresh, which creates the beans.
        configure()
        refresh()
    }

    /**
     * Lazy because the multicaster only exists after refresh.
     */
    private val multicaster: ApplicationEventMulticaster by lazy {
        context.getBean<ApplicationEventMulticaster>()
    }
    /**
     * Register this listener on the parent to forward its events inward.
     */
    val listener = ApplicationListener<ApplicationEvent> { event ->
        if (event.isAppEvent()) {
            // Only events whose class, or whose payload's class, lies under the app package prefix
            // are forwarded; framework events are dropped.
            multicaster.multicastEvent(event)
        }
    }

    constructor(
        parent: ConfigurableApplicationContext,
        vararg annotatedClasses: Class<*>
    ) : this(parent, { register(*annotatedClasses) })

    private fun eventIsInPackage(obj: Any) =
        obj.javaClass.name.startsWith(appPackagePrefix)

    /**
     * For example, an event from the app package is relayed, while a context refresh event from
     * the framework is not.
     */
    private fun ApplicationEvent.isAppEvent(): Boolean =
        (eventIsInPackage(this) ||
                (this is PayloadApplicationEvent<*> && eventIsInPackage(payload)))

}
