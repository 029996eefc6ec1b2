package com.telteno.fspms.connector.forwarding

import com.telteno.fspms.domain.DomainTreeImpl
import com.telteno.fspms.keys.ManagementKeysImpl
import com.telteno.fspms.proxy.PsbProxyCondition
import com.telteno.fspms.service.storage.FileBasedSecureStorage
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Registers the connector's packages (API access, forwarding, status), in PSB mode only, and the
 * secure storage that keeps the API access configuration, encrypted with the root domain's key.
 */
@Configuration
@Conditional(PsbProxyCondition::class)
@ComponentScan("com.telteno.fspms.connector")
@Import(FileBasedSecureStorage::class, ManagementKeysImpl::class, DomainTreeImpl::class)
class ProxyForwardingConfig
