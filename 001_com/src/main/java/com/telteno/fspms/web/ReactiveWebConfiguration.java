package com.telteno.fspms.web;

import io.netty.buffer.PooledByteBufAllocator;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.ViewResolverRegistry;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.thymeleaf.spring5.SpringWebFluxTemplateEngine;
import org.thymeleaf.spring5.view.reactive.ThymeleafReactiveViewResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * WebFlux settings of the reactive (Netty) web interfaces; the servlet web application leaves this
 * class out of its scan of this package.
 */
@Configuration
public class ReactiveWebConfiguration implements WebFluxConfigurer {

    private final ApplicationContext applicationContext;

    public ReactiveWebConfiguration(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Decoded bodies are not limited by the codecs (256 KB by default): handlers limit their bodies
     * with MaxRequestBodySize.
     */
    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        // -1 removes the limit. A positive value would reject larger bodies before the handlers
        // and MaxRequestBodySize see them.
        configurer.defaultCodecs().maxInMemorySize(-1);
    }

    /**
     * Views named by the controllers (welcome pages) are the Thymeleaf templates in
     * com/telteno/fspms/templates.
     */
    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // A separate engine with its own resolver; it shares nothing with the engine of the
        // servlet web application.
        SpringWebFluxTemplateEngine templateEngine = new SpringWebFluxTemplateEngine();
        templateEngine.setTemplateResolver(templateResolver());
        ThymeleafReactiveViewResolver viewResolver = new ThymeleafReactiveViewResolver();
        viewResolver.setTemplateEngine(templateEngine);
        // the registry does not pass the context on to its resolvers
        viewResolver.setApplicationContext(applicationContext);
        registry.viewResolver(viewResolver);
    }

    /**
     * The web page templates shared by the host interface and the admin web application.
     */
    public static ClassLoaderTemplateResolver templateResolver() {
        // Every call returns a new resolver, so callers do not share its template cache.
        ClassLoaderTemplateResolver templateResolver = new ClassLoaderTemplateResolver();
        // A class loader path: no leading slash, resolved from the root of the class path.
        templateResolver.setPrefix("com/telteno/fspms/templates/");
        templateResolver.setSuffix(".html");
        templateResolver.setTemplateMode(TemplateMode.HTML);
        // Template files must be saved as UTF-8 or non-ASCII text is decoded wrongly.
        templateResolver.setCharacterEncoding("UTF-8");
        return templateResolver;
    }

    /**
     * Buffers for generated response bodies, from the allocator the Netty server uses.
     */
    @Bean
    public DataBufferFactory dataBufferFactory() {
        // Buffers from the pooled allocator are reference counted. A body buffer has to be written
        // out or released, or its memory does not go back to the pool.
        return new NettyDataBufferFactory(PooledByteBufAllocator.DEFAULT);
    }
}
