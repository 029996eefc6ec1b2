package com.telteno.fspms.oneclient.service

import com.telteno.common.util.LocaleUtils
import com.telteno.common.util.Memoizer
import com.telteno.common.util.zip.unzip
import com.telteno.common.util.zip.zip
import com.telteno.fspms.api.settings.schema.DefaultSettings
import com.telteno.fspms.api.settings.schema.SchemaService
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.installation.InstallationPackageUtils
import com.telteno.fspms.utils.ContentSigner
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.function.Supplier
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

/**
 * A CosmosSchemaService class implement SchemaService interface and some extra operations on the schema and settings zip
 */
@Service("schemaService")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
class CosmosSchemaService(private val schemaRepository: CosmosSchemaRepository,
                          private val settingGenerators: List<SettingGenerator>,
                          private val signer: ContentSigner,
                          private val eventPublisher: ApplicationEventPublisher) : SchemaService, Supplier<CosmosSchema> {

    companion object {
        private const val CONTENT_ZIP_ENTRY = "content.zip"
        private const val SCHEMA_VERSION_ENTRY = "version"
        private const val MANIFEST_ENTRY = "manifest.mf"
    }

    //maps each generated target oid to the source oids it is generated from
    private val targetOidToSourceOids by lazy {
        // When two generators share a target oid, the later one in the list overwrites the earlier
        // source set.
        val map = mutableMapOf<String, Set<String>>()
        settingGenerators.forEach { generator ->
            generator.targetOids.forEach { map[it] = generator.sourceOids }
        }
        map as Map<String, Set<String>>
    }

    /**
     * The schemaCache is loaded once and revalidated when the schema is updated, not before every request
     */
    private val schemaCache = Memoizer<SchemaCache> { loadSchemaCache() }



    /**
     * SUPPORTS lets cached reads run without opening a transaction when none is active.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    override fun get() = schemaCache.get().schema

    @get:Transactional(propagation = Propagation.SUPPORTS)
    override val userChangeablePolicies: Set<String>
        get() = schemaCache.get().userChangeablePolicies

    @get:Transactional(propagation = Propagation.SUPPORTS)
    override val defaultSettings: DefaultSettings
        get() = get().defaultSettings

    @get:Transactional(propagation = Propagation.SUPPORTS)
    override val localizedDefaultSettings: DefaultSettings
        get() {
            val defaultSettings = get().defaultSettings
            // An unauthenticated caller yields an empty optional, so it gets the refreshed
            // restrictions, not the cached ones.
            val defaultLocale = AuthUtils.getAuthenticatedUser()
                    .filter { isDefaultLocale(it) }
                    .isPresent

            if (defaultLocale) {
                return defaultSettings //no need to re-create restriction if its Default locale
            }

            val localizedDefaultSettingMap = defaultSettings.defaultSettings.toMutableMap()
            // Every restriction is rebuilt for a non-default locale; the map is copied first so the
            // cached default settings are never modified.
            localizedDefaultSettingMap.replaceAll { _, ds -> ds.withRefreshedRestriction() }
            return DefaultSettings(localizedDefaultSettingMap)
        }

    /**
     * Updates the schema.
     *
     * @param cosmosSchemaVersion the schema version to use.
     * @param schema the content of the compressed CoSMOS database.
     * @param virtualSettings metadata for the CoSMOS database.
     */
    fun updateSchema(cosmosSchemaVersion: CosmosSchemaVersion, schema: ByteArray, virtualSettings: ByteArray) {
        // Non-short-circuiting `or`, so the virtual settings are updated even if the schema was updated.
        val updateSuccessful = (ByteArrayInputStream(schema).use {
            // The schema resource is written first; because the combine below is the
            // non-short-circuiting `or`, the virtual settings are still written even when this
            // call returns true.
            schemaRepository.updateCosmosResource(cosmosSchemaVersion, it,
                    CosmosSchemaResourceLoader.CosmosResourceType.SAFE_COSMOS)
        } or ByteArrayInputStream(virtualSettings).use {
            schemaRepository.updateCosmosResource(cosmosSchemaVersion, it,
                    CosmosSchemaResourceLoader.CosmosResourceType.VIRTUAL_SETTINGS)
        })

        // True when either resource was stored. Only then is the memoized cache reloaded;
        // otherwise the existing cache is only forced to load, so the loaded event still fires for
        // an unchanged schema.
        if (updateSuccessful) {
            schemaCache.revalidate()
            eventPublisher.publishEvent(CosmosSchemaUpdatedEvent)
        } else {
            schemaCache.get()
            eventPublisher.publishEvent(CosmosSchemaLoadedEvent)
        }
    }

    /**
     * Updates the schema from a given settings zip stream.
     *
     * @param settingsZip the settings zip stream
     */
    fun updateSchemaFromSettingsZip(settingsZip: InputStream) {
        val settingsZipContent = unzip(settingsZip)
        // A missing or unparsable version aborts silently; nothing is stored and no event is
        // published.
        val version = settingsZipContent[SCHEMA_VERSION_ENTRY]
                ?.let { String(it, StandardCharsets.US_ASCII) }
                ?.let { CosmosSchemaVersion.schemaVersionOrNull(it) }
                ?: return // No valid schema version found.
        val contentZip: Map<String, ByteArray> = settingsZipContent[CONTENT_ZIP_ENTRY]
                ?.let { unzip(ByteArrayInputStream(it)) }
                ?: return // No content zip found.
        val safeCosmos = contentZip.entries.firstOrNull { InstallationPackageUtils.entryFileName(it.key) == CosmosSchemaResourceLoader.CosmosResourceType.SAFE_COSMOS.fileName }?.value
        val virtualSettings = contentZip.entries.firstOrNull { InstallationPackageUtils.entryFileName(it.key) == CosmosSchemaResourceLoader.CosmosResourceType.VIRTUAL_SETTINGS.fileName }?.value
        // Both resources must be present; a zip carrying only one of them is ignored rather than
        // partially applied.
        if (safeCosmos != null && virtualSettings != null) {
            updateSchema(version, safeCosmos, virtualSettings)
        }
    }

    /**
     * Updates the given settings zip with a given schema.
     *
     * @param settingsZip the settings zip contents.
     * @param schema the schema data.
     *
     * @return the modified settings zip data if successful. Otherwise, the original zip is returned.
     */
    fun updateSettingsZip(settingsZip: ByteArray, schema: ByteArray): ByteArray {
        val settingsZipContent = unzip(ByteArrayInputStream(settingsZip))
        // Remove the version entry from the zip.
        settingsZipContent.remove(SCHEMA_VERSION_ENTRY)

        val contentZip: MutableMap<String, ByteArray> = settingsZipContent[CONTENT_ZIP_ENTRY]
                ?.let { unzip(ByteArrayInputStream(it)) }
                ?: return settingsZip
        // Update the CoSMOS database.
        contentZip.entries.firstOrNull { InstallationPackageUtils.entryFileName(it.key) == CosmosSchemaResourceLoader.CosmosResourceType.SAFE_COSMOS.fileName }?.setValue(schema)
        // Remove the metadata.
        contentZip.entries.removeIf { InstallationPackageUtils.entryFileName(it.key) == CosmosSchemaResourceLoader.CosmosResourceType.VIRTUAL_SETTINGS.fileName }
        // The signature is computed over the re-zipped inner content, so the manifest must be
        // regenerated after every change to the content entries.
        val updatedContentZip = zip(contentZip)
        val updatedManifest = signer.sign(updatedContentZip)
        settingsZipContent[CONTENT_ZIP_ENTRY] = updatedContentZip
        settingsZipContent[MANIFEST_ENTRY] = updatedManifest
        return zip(settingsZipContent)
    }

    /**
     * Loads from the repository; called by the memoizer on first access and after each revalidate.
     */
    private fun loadSchemaCache(): SchemaCache {
        val schema = schemaRepository.loadSchema()
        val userChangeablePolicies = mutableSetOf<String>()
        schema.userChangeableSettings
                .forEach { target -> userChangeablePolicies.addAll(targetOidToSourceOids.getOrDefault(target, setOf(target))) }

        return SchemaCache(schema, userChangeablePolicies)
    }

    private fun isDefaultLocale(user: User): Boolean {
        val defaultLocale = LocaleUtils.getDefaultLocale()
        val userLocale = user.language?.locale
        // A user with no language has a null locale, which never equals the default unless the
        // default is also null.
        return defaultLocale == userLocale
    }

    /**
     * Content class stores user changeable policies
     * @property schema The schema
     * @property userChangeablePolicies set of user changeable policies
     */
    private data class SchemaCache(val schema: CosmosSchema, val userChangeablePolicies: Set<String>)

}
