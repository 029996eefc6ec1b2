/*
 * Builds the dispatcher servlet's own Spring context. It scans the web package but skips
 * ReactiveWebConfiguration, and it imports the database-specific and service configurations.
 * Requests are mapped to handler beans whose names are URL paths. The BayeuxServer bean is
 * published into the servlet context.
 */
package com.telteno.fspms.webjetty

import com.telteno.fspms.servletconfig.H2SpecificServletConfig
import com.telteno.fspms.servletconfig.MySqlSpecificServletConfig
import com.telteno.fspms.servletconfig.ServletConfig
import com.telteno.fspms.version.PmsVersionRequestHandler
import com.telteno.fspms.web.ReactiveWebConfiguration
import org.cometd.bayeux.server.BayeuxServer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.FilterType
import org.springframework.context.annotation.Import
import org.springframework.web.context.support.ServletContextAttributeExporter
import org.springframework.web.servlet.handler.BeanNameUrlHandlerMapping

@Configuration
@ComponentScan(
    basePackages = ["com.telteno.fspms.web"],
    excludeFilters = [
        ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, value = [ReactiveWebConfiguration::class])
    ]
)
@Import(
    H2SpecificServletConfig::class,
    MySqlSpecificServletConfig::class,
    ServletConfig::class,
    FspmsServletServicesConfiguration::class
)
open class FspmsServletConfiguration {

    @Bean
    open fun beanNameUrlHandlerMapping(): BeanNameUrlHandlerMapping {
        return BeanNameUrlHandlerMapping().apply {
            setAlwaysUseFullPath(true)
        }
    }

    /**
     * The bean name is the URL this handler answers, via the bean-name handler mapping.
     */
    @Bean("/fspms/version")
    open fun versionRequestHandler(): PmsVersionRequestHandler = PmsVersionRequestHandler()

    @Bean
    open fun servletContextAttributeExporter(bayeuxServer: BayeuxServer): ServletContextAttributeExporter {
        return ServletContextAttributeExporter().apply {
            // Exposes the BayeuxServer bean under the servlet context attribute name CometD uses
            // for its server instance.
            setAttributes(mapOf(
                "org.cometd.bayeux" to bayeuxServer
            ))
        }
    }
}
