package com.telteno.fspms.web;

import io.netty.buffer.PooledByteBufAllocator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;

/**
 * WebFlux settings of the reactive (Netty) web interfaces; the servlet web application leaves this
 * class out of its scan of this package.
 */
@Configuration
public class ReactiveWebConfiguration implements WebFluxConfigurer {

    /**
     * Decoded bodies are not limited by the codecs (256 KB by default): handlers limit their bodies
     * with MaxRequestBodySize.
     */
    @Override
    public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
        configurer.defaultCodecs().maxInMemorySize(-1);
    }

    /**
     * Buffers for generated response bodies, from the allocator the Netty server uses.
     */
    @Bean
    public DataBufferFactory dataBufferFactory() {
        return new NettyDataBufferFactory(PooledByteBufAllocator.DEFAULT);
    }
}
