/*
 * Configures Spring MVC for the servlet side: Jackson converters share the object mapper from
 * JsonUtils, views render through Thymeleaf with the template resolver from
 * ReactiveWebConfiguration, and /login maps straight to a view. The beans below expose six service
 * beans over HTTP as StreamHttpInvokerServiceExporter instances. Each is built by
 * createServiceExporter and registered under a bean name that is also its remoting path. Spring
 * calls the overridden hooks while it builds its MVC infrastructure.
 */
package com.telteno.fspms.servletconfig

import com.telteno.common.json.util.JsonUtils
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter
import com.telteno.fspms.api.alerts.CustomForwardingService
import com.telteno.fspms.api.dbbackup.BackupService
import com.telteno.fspms.api.mail.MailServerConfigurationService
import com.telteno.fspms.api.mail.TestEmailSender
import com.telteno.fspms.api.search.SearchQueryService
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.web.ReactiveWebConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport
import org.thymeleaf.spring5.SpringTemplateEngine
import org.thymeleaf.spring5.view.ThymeleafViewResolver

@Configuration
open class ServletConfig : WebMvcConfigurationSupport() {
    /**
     * Makes every registered Jackson converter use the shared object mapper from [JsonUtils].
     */
    override fun extendMessageConverters(converters: MutableList<HttpMessageConverter<*>>) {
        for (it in converters) {
            if (it is MappingJackson2HttpMessageConverter) {
                it.objectMapper = JsonUtils.objectMapper()
            }
        }
    }

    override fun configureViewResolvers(registry: ViewResolverRegistry) {
        // A new template engine is built here around the resolver taken from
        // ReactiveWebConfiguration, so template lookup follows that configuration.
        val engine = SpringTemplateEngine().apply { setTemplateResolver(ReactiveWebConfiguration.templateResolver()) }
        // UTF-8 is set on the resolver so rendered pages are written in that encoding.
        registry.viewResolver(ThymeleafViewResolver().apply { templateEngine = engine; characterEncoding = "UTF-8" })
    }

    override fun addViewControllers(registry: ViewControllerRegistry) {
        // Serves the login view for /login with no controller method behind it.
        registry.addViewController("/login").setViewName("login")
    }

    @Bean
    open fun jsonMessageConverter(): MappingJackson2HttpMessageConverter {
        // A separate converter bean built on the same shared mapper as the converters adjusted
        // above.
        return MappingJackson2HttpMessageConverter(JsonUtils.objectMapper())
    }

    /**
     * The leading slash makes the bean name a URL path, and WebMvcConfigurationSupport's bean-name
     * handler mapping routes requests on that path to this exporter.
     */
    @Bean(name = ["/fspms/remoting/SearchService"])
    open fun searchServiceExporter(searchService: SearchService): StreamHttpInvokerServiceExporter {
        // T is inferred from the parameter's declared interface, and that interface becomes the
        // exported interface.
        return createServiceExporter(searchService)
    }

    @Bean(name = ["/fspms/remoting/SearchQueryService"])
    open fun searchQueryServiceExporter(searchQueryService: SearchQueryService): StreamHttpInvokerServiceExporter {
        return createServiceExporter(searchQueryService)
    }

    @Bean(name = ["/fspms/remoting/MailServerConfigurationService"])
    open fun mailServerConfigurationService(mailServerConfigurationService: MailServerConfigurationService): StreamHttpInvokerServiceExporter {
        return createServiceExporter(mailServerConfigurationService)
    }

    @Bean(name = ["/fspms/remoting/TestEmailSender"])
    open fun testEmailSender(testEmailSender: TestEmailSender): StreamHttpInvokerServiceExporter {
        return createServiceExporter(testEmailSender)
    }

    @Bean(name = ["/fspms/remoting/CustomForwardingService"])
    open fun customForwardingService(customForwardingService: CustomForwardingService): StreamHttpInvokerServiceExporter {
        return createServiceExporter(customForwardingService)
    }

    @Bean(name = ["/fspms/remoting/BackupService"])
    open fun backupServiceExporter(backupService: BackupService): StreamHttpInvokerServiceExporter {
        return createServiceExporter(backupService)
    }
}
