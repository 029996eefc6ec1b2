package com.telteno.fspms.connector.forwarding

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

/**
 * An empty component scan registers only this class's own package.
 */
@Configuration
@ComponentScan(
)
class ProxyForwardingConfig
