/*
 * Registers one interceptor builder for the host interface, wiring its inbound traffic, outbound
 * traffic and request counters to the host-interface traffic tags.
 */
package com.telteno.fspms.hostinterface

import com.telteno.fspms.monitoring.TrafficTags
import com.telteno.fspms.utils.reactive.RequestDataInterceptor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class CommonHostInterfaceConfiguration {

    /**
     * The bean is the Builder itself, not a finished interceptor.
     */
    @Bean
    fun hostInterfaceInterceptor(): RequestDataInterceptor.Builder = RequestDataInterceptor.Builder.requestDataCounter()
        .inboundTraffic(TrafficTags.hostInterfaceInboundTraffic)
        .outboundTraffic(TrafficTags.hostInterfaceOutboundTraffic)
        .requestCounter(TrafficTags.hostInterfaceRequests)
}
