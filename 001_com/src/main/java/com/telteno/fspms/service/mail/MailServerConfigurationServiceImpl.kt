/*
 * Stores the mail server settings as one JSON PMS property, while the login and password live in
 * SecureStorage under a credentials id kept inside that JSON. Reads parse the JSON into
 * MailServerConfigModel and then look up the credentials entry. Saving writes the credentials
 * entry, then the JSON, then publishes MailServerConfigUpdatedEvent. Methods run in read-only
 * transactions by default, and only saveConfig opens a writable one.
 */
package com.telteno.fspms.service.mail

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.fspms.api.mail.MailServerConfigData
import com.telteno.fspms.api.mail.MailServerConfigurationService
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.service.storage.CredentialParameters
import com.telteno.fspms.service.storage.SecureStorage
import com.telteno.fspms.service.storage.getSavedPassword
import java.util.UUID
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service(value = "mailServerConfigurationService")
@Transactional(readOnly = true)
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class MailServerConfigurationServiceImpl(
        private val dbOperations: DbOperations,
        private val secureStorage: SecureStorage,
        private val eventPublisher: ApplicationEventPublisher
): MailServerConfigurationService {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(MailServerConfigurationService::class.java)
    }

    /**
     * Yields null both when the property is absent and when its JSON cannot be parsed, and the
     * parse failure also logs a warning.
     */
    val mailServerConfigModel : MailServerConfigModel?
        get() {
            val jsonConfig = dbOperations.getPmsProperty("fspms.mail.config") ?: return null

            val result = runCatching { JsonUtils.fromJson(jsonConfig, MailServerConfigModel::class.java) }

            if (result.isFailure) {
                logger.warn("Invalid json structure fetched from database:${jsonConfig}")
            }

            return result.getOrNull()
        }

    override fun loadConfig() : MailServerConfigData? {
        val model = mailServerConfigModel ?: return null

        // A missing credentials id, a failing storage lookup or an absent entry all end in an
        // empty login.
        val username = model.credentialsId?.let {
            val entryResult = runCatching{ secureStorage.getEntry(it)}

            if (entryResult.isFailure) {
                logger.debug("No credentials in storage for id $it")
            }

            entryResult.getOrNull()
                    ?.let { entry -> CredentialParameters.getParameter(CredentialParameters.USERNAME, entry, "") }
        }

        return MailServerConfigData(model.serverAddress, model.mailFrom, username ?: "", model.mailProtocol)
    }

    override fun getRootPassword(): String? {
        val pmsProperty = dbOperations.getPmsProperty("fspms.mail.config")
        // A missing property makes the !! throw inside runCatching, so the failure is captured and
        // getOrNull below returns null.
        val model = runCatching { JsonUtils.fromJson(pmsProperty!!, MailServerConfigModel::class.java) ?: return null }

        return model
                .map { it.credentialsId }
                .map { secureStorage.getSavedPassword(it) }
                .getOrNull()
    }

    @Transactional(readOnly = false)
    override fun saveConfig(configData: MailServerConfigData, password: String?) {
        val previousModel = mailServerConfigModel

        // Reusing the previous credentials id updates the existing storage entry, and a random
        // UUID is created only on the first save.
        val credentialsId = previousModel?.credentialsId ?: UUID.randomUUID().toString()

        // A null password keeps whatever password was saved under the previous id.
        val newPasswd = password ?: secureStorage.getSavedPassword(previousModel?.credentialsId)

        secureStorage.saveOrUpdate(CredentialParameters.newCredentialsEntry(credentialsId, configData.login, newPasswd))

        val newConfigModel = MailServerConfigModel(configData.serverAddress, configData.mailFrom, configData.mailProtocol, credentialsId)

        dbOperations.updatePmsProperties(mapOf("fspms.mail.config" to newConfigModel.toJson()))

        eventPublisher.publishEvent(MailServerConfigUpdatedEvent)
    }
}

const val MAIL_SERVER_CONFIG = "fspms.mail.config"
