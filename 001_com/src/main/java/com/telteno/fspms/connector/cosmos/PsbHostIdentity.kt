/*
 * Registers this host with the doorman service using the code from the subscription key file, and
 * produces PsbClientCredentials. It overrides the HostIdentity hooks for creating, completing,
 * reading and dropping the identity. A completed registration stores the credentials as a
 * basic-auth string under HOST_IDENTITY and the region under REGION in system config. It then
 * deletes the key file.
 */
package com.telteno.fspms.connector.cosmos

import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.proxy.management.HostIdentity
import com.telteno.fspms.proxy.management.PmpSetting
import com.telteno.fspms.proxy.management.PolicyReceiver
import com.telteno.fspms.proxy.management.SubscriptionKeyFileOperations
import org.slf4j.LoggerFactory
import reactor.core.publisher.Mono

/**
 * This class helps to read or create information required to identify current host during CosmosApi interaction
 * Used by PsbProxyWebClient
 */
internal class PsbHostIdentity(
    systemConfig: SystemConfig,
    private val webClientFactory: WebClientFactory,
    private val doormanAddress: String,
    private val keyFileOperations: SubscriptionKeyFileOperations
) : HostIdentity<PsbClientCredentials>(systemConfig) {

    private val logger = LoggerFactory.getLogger(PolicyReceiver::class.java)

    override fun createNewHostIdentity(): Mono<PsbClientCredentials> {
        logger.info("Registering new device")
        return registerClient(webClientFactory.fsCloudClient(), doormanAddress, keyFileOperations.getKeyCode())
    }

    /**
     * The identity must not be null: the log line tolerates null, but the !! below throws. Both
     * settings are written before the key file is dropped, so a failed write leaves the key file
     * in place for another attempt.
     */
    override fun completeRegistration(identity: PsbClientCredentials?) {
        logger.debug("Device registered in region: ${identity?.region}")
        systemConfig.setSetting(PmpSetting.HOST_IDENTITY, identity!!.toBasicAuth())
        systemConfig.setSetting(ConnectorSetting.REGION, identity.region)
        keyFileOperations.dropKeyFile()
    }

    /**
     * The stored form is the basic-auth string, and a null identity throws here.
     */
    override fun readHostIdentity(identity: PsbClientCredentials?): String = identity!!.toBasicAuth()

    /**
     * The region is cleared along with the base identity, so no old region is sent with a later
     * registration.
     */
    override fun dropHostIdentity() {
        super.dropHostIdentity()
        systemConfig.setSetting(ConnectorSetting.REGION, null)
        logger.debug("Device registration info has been dropped")
    }
}
