/*
 * Registers Spring beans for the generators that read Atlant centralized-management values from
 * policy setting paths. Tables use TableGenerator with a row class, and where a second path is
 * given it is the matching fsbg core_settings path. The scanning, authorization and
 * external-domain tables and the forbidden URI categories are wrapped in PredicateGenerator with
 * an edition check. The TLS certificate and key beans, and both remote-domain key beans, share one
 * pattern each, described at their definitions.
 */
package com.telteno.fspms.service.cosmos.settings.linux.atlant

import com.telteno.common.product.ProductEdition
import com.telteno.fspms.api.linux.AtlantAuthorizationHttpEndpoint
import com.telteno.fspms.api.linux.AtlantExternalDomain
import com.telteno.fspms.api.linux.AtlantScanningHttpEndpoint
import com.telteno.fspms.api.linux.AtlantServerHttpEndpoint
import com.telteno.fspms.api.linux.RemoteDomainClient
import com.telteno.fspms.service.cosmos.generators.AtlantLinuxGenerator
import com.telteno.fspms.service.cosmos.generators.PredicateGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.SupplierValueGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import com.telteno.fspms.service.cosmos.generators.custom.ForbiddenUriCategoriesGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AtlantCentralizedManagementSettings {

    /**
     * Takes only the atlant path and has no edition predicate, unlike the tables that follow.
     */
    @Bean
    fun atlantManagementServerHttpEndpoints() =
        TableGenerator("linux.atlant.management_server.http_endpoints", AtlantServerHttpEndpoint::class.java)

    /**
     * The lambda ignores its second argument and is true only for ATLANT, ATLANT_PREMIUM and
     * ATLANT_FOR_VIRTUAL_ENVIRONMENTS, so a policy export of any other edition fails it. The same
     * three-edition set is repeated in the next three beans, so a new Atlant edition must be added
     * to each of them.
     */
    @Bean
    fun atlantScanningHttpEndpoints() = PredicateGenerator(
        TableGenerator(
            "linux.atlant.core_settings.scanning_service.http_endpoints",
            AtlantScanningHttpEndpoint::class.java,
            "linux.fsbg.core_settings.scanning_service.http_endpoints"
        ),
        { policyExport, _ -> policyExport.productEdition in setOf(
            ProductEdition.ATLANT,
            ProductEdition.ATLANT_PREMIUM,
            ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
        }
    )

    @Bean
    fun atlantAuthorizationHttpEndpoints() = PredicateGenerator(
        TableGenerator(
            "linux.atlant.core_settings.authorization_service.http_endpoints",
            AtlantAuthorizationHttpEndpoint::class.java,
            "linux.fsbg.core_settings.authorization_service.http_endpoints"
        ),
        { policyExport, _ -> policyExport.productEdition in setOf(
            ProductEdition.ATLANT,
            ProductEdition.ATLANT_PREMIUM,
            ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
        }
    )

    @Bean
    fun atlantAuthorizationExternalDomains() = PredicateGenerator(
        TableGenerator(
            "linux.atlant.core_settings.authorization_service.external_domains",
            AtlantExternalDomain::class.java,
            "linux.fsbg.core_settings.authorization_service.external_domains"
        ),
        { policyExport, _ -> policyExport.productEdition in setOf(
            ProductEdition.ATLANT,
            ProductEdition.ATLANT_PREMIUM,
            ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
        }
    )

    /**
     * Wraps a custom generator instead of a TableGenerator but uses the same three-edition check.
     */
    @Bean
    fun atlantForbiddenUriCategories() = PredicateGenerator(
        ForbiddenUriCategoriesGenerator(),
        { policyExport, _ -> policyExport.productEdition in setOf(
                ProductEdition.ATLANT,
                ProductEdition.ATLANT_PREMIUM,
                ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
        }
    )

    /**
     * The fsbg path goes into the inner StringGenerator and the atlant path is handed to
     * AtlantLinuxGenerator; the key bean below uses the same pairing.
     */
    @Bean
    fun atlantDefaultTlsCertificate() = AtlantLinuxGenerator(
        StringGenerator("linux.fsbg.core_settings.default_tls_settings.certificate"),
        "linux.atlant.core_settings.default_tls_settings.certificate"
    )

    @Bean
    fun atlantDefaultTlsKey() = AtlantLinuxGenerator(
        StringGenerator("linux.fsbg.core_settings.default_tls_settings.key"),
        "linux.atlant.core_settings.default_tls_settings.key"
    )

    /**
     * Only an fsbg path and no edition predicate, unlike the other authorization tables.
     */
    @Bean
    fun atlantRemoteDomainClients() =
        TableGenerator("linux.fsbg.core_settings.authorization_service.remote_domain.clients", RemoteDomainClient::class.java)

    /**
     * Spring injects the singleton AtlantRemoteDomainSigningKey, whose get returns its stored key
     * whatever policy or target is asked for.
     */
    @Bean
    fun atlantRemoteDomainSigningKeySetting(atlantSigningKey: AtlantRemoteDomainSigningKey) = SupplierValueGenerator(
        StringGenerator("linux.fsbg.core_settings.authorization_service.remote_domain.signing_key"),
        atlantSigningKey
    )

    /**
     * Receives the same component as the signing-key bean, so both StringGenerators are paired
     * with one Supplier and one key string.
     */
    @Bean
    fun atlantRemoteDomainVerificationKeySetting(atlantSigningKey: AtlantRemoteDomainSigningKey) = SupplierValueGenerator(
        StringGenerator("linux.fsbg.core_settings.authorization_service.remote_domain.verification_key"),
        atlantSigningKey
    )
}
