package com.telteno.fspms.connector.access

import com.telteno.fspms.connector.forwarding.ProxyForwardingConfigurationChanged
import com.telteno.fspms.service.storage.CredentialParameters
import com.telteno.fspms.service.storage.FileBasedSecureStorage
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.support.EncodedResource
import org.springframework.core.io.support.ResourcePropertySource
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.toMono
import java.io.File
import java.nio.charset.StandardCharsets

/**
 *  Service to manage and store API access configuration
 */
@Service
class PsbApiConfigurationService(
    private val secureStorage: FileBasedSecureStorage,
    private val authenticationService: PsbApiAuthenticationService,
    @Value("#{systemProperties['secureDataPath'] ?: systemProperties['dataPath']}")
    private val secureDataPath: File
) {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Single source of API access configuration - taken from the config file or the secure storage
     */
    @Volatile
    private var psbApiConfiguration: PsbApiConfiguration? = null

    /**
     * Checks if configuration is valid and API access can be performed
     */
    fun isValidConfiguration(): Boolean {
        return psbApiConfiguration != null
    }

    /**
     * Returns API connection configuration with URL and API key. Call [isValidConfiguration] prior to
     * check that configuration is not null, otherwise [java.lang.IllegalArgumentException] exception
     * is thrown
     */
    fun getConfiguration(): PsbApiConfiguration {
        return psbApiConfiguration ?: throw IllegalArgumentException("Check if configuration is valid")
    }

    @EventListener
    fun forwardingConfigurationChanged(event: ProxyForwardingConfigurationChanged) {
        // Retries only while no configuration is loaded and forwarding is enabled; a loaded
        // configuration is not reread on every change.
        if (psbApiConfiguration == null && event.config.enabled) {
            // Fire-and-forget: errors end up in doOnError, which clears the configuration.
            updateConfiguration().subscribe()
        }
    }

    /**
     * Updates API access configuration from the config file or, if that gives nothing, from the secure storage
     */
    fun updateConfiguration(): Mono<Void> {
        // The stored entry is tried only when the file yields nothing; switchIfEmpty evaluates its
        // argument eagerly, which is why processStoredConfiguration defers the storage read.
        return processPropertiesFile()
            .switchIfEmpty(processStoredConfiguration())
            .doOnSuccess { psbApiConfiguration = it }
            .doOnError { psbApiConfiguration = null }
            .then()
    }

    /**
     * Reads configuration from the secure storage and validates it
     */
    private fun processStoredConfiguration(): Mono<PsbApiConfiguration> {
        // Defer keeps the storage read from running when the Mono is built, and turns its thrown
        // exception into an error signal.
        return Mono.defer {
            readApiConfiguration().toMono()
        }
            .flatMap(this::validateConfiguration)
            .doOnNext {
                logger.info("Verified the stored API configuration is valid, ${it.description}")
            }
    }

    /**
     * Tries to parse configuration properties file, test it and save it to storage and delete.
     *
     * File takes priority over secured storage, the values used from that file and saved to secure storage,
     * then file deleted
     */
    private fun processPropertiesFile(): Mono<PsbApiConfiguration> {
        return File(secureDataPath, CONFIG_FILE_NAME).toMono()
            .filter { it.exists() }
            .flatMap { parseConfigFile(it).toMono() }
            .onErrorResume { Mono.empty() }
            .flatMap(this::validateConfiguration)
            .flatMap {
                // Saving comes before deleting: if the save throws, the file is kept and its
                // values are not lost.
                saveApiConfiguration(it)
                deleteConfigFile()
                logger.info(
                    "Verified '$CONFIG_FILE_NAME' properties are valid, ${it.description}. The file is deleted, " +
                        "the values are now used to access API"
                )
                it.toMono()
            }
    }

    /**
     * Checks that API access configuration is valid and PSB can be accessed
     */
    private fun validateConfiguration(apiConfiguration: PsbApiConfiguration): Mono<PsbApiConfiguration> {
        // A failed login is turned into empty rather than an error, so an invalid configuration
        // counts as absent, not as a failure.
        return authenticationService.login(apiConfiguration)
            .onErrorResume { Mono.empty() }
            .flatMap { apiConfiguration.toMono() }
            .publishOn(Schedulers.elastic())
    }

    private fun deleteConfigFile() {
        try {
            // A false return from delete is not checked; only thrown exceptions are logged.
            File(secureDataPath, CONFIG_FILE_NAME).delete()
        } catch (e: Exception) {
            logger.error("Failed to delete API configuration file", e)
            throw e
        }
    }

    private fun saveApiConfiguration(apiConfiguration: PsbApiConfiguration) {
        try {
            val entry = CredentialParameters.newCredentialsEntry(
                SECURE_STORAGE_CONFIGURATION_NAME,
                apiConfiguration.userName,
                apiConfiguration.password
            ).apply {
                put(SECURE_STORAGE_PARAMETER_URL, apiConfiguration.apiUrl)
                put(SECURE_STORAGE_PARAMETER_KEY, apiConfiguration.apiKey)
            }
            secureStorage.saveOrUpdate(entry)
        } catch (e: Exception) {
            logger.error("Failed to save API configuration, ${apiConfiguration.description}", e)
            throw e
        }
    }

    private fun readApiConfiguration(): PsbApiConfiguration {
        return try {
            with(secureStorage.getEntry(SECURE_STORAGE_CONFIGURATION_NAME)) {
                // An empty entry means nothing was ever saved; throwing makes the deferred read
                // emit an error rather than a half-filled configuration.
                if (isEmpty()) throw IllegalStateException("No entry for API configuration found")
                PsbApiConfiguration(
                    getValue(SECURE_STORAGE_PARAMETER_URL).toString(),
                    getValue(SECURE_STORAGE_PARAMETER_KEY).toString(),
                    getValue(CredentialParameters.USERNAME.toString()).toString(),
                    getValue(CredentialParameters.PASSWORD.toString()).toString()
                )
            }
        } catch (e: Exception) {
            logger.error("Failed to read API configuration from secure storage", e)
            throw e
        }
    }

    private fun parseConfigFile(configFile: File): PsbApiConfiguration {
        return try {
            val props = ResourcePropertySource(EncodedResource(FileSystemResource(configFile), StandardCharsets.UTF_8))
                .source as Map<*, *>
            // Keys and values become strings so getValue fails with NoSuchElementException on a
            // missing property.
            val config = props.map { (key, value) -> key.toString() to value.toString() }.toMap()
            PsbApiConfiguration(
                config.getValue(CONFIG_PARAMETER_URL).trim(),
                config.getValue(CONFIG_PARAMETER_KEY).trim(),
                config.getValue(CONFIG_PARAMETER_USER_NAME).trim(),
                config.getValue(CONFIG_PARAMETER_PASSWORD)
            )
        } catch (e: Exception) {
            logger.error("Failed to open or parse API configuration file", e)
            throw e
        }
    }
}
