/*
 * Persists the email alerting settings as individual PMS properties and rebuilds them from those
 * properties, filling in defaults for any that are absent. Every read and write runs inside a
 * transaction obtained from dbOperations. The resulting config is handed to the configConsumer
 * after the load at startup and after each save. Saving a config whose alerting is off also
 * publishes GlobalEmailConfigDisabledEvent.
 */
package com.telteno.fspms.service.mail

import com.telteno.common.lang.StringUtils
import com.telteno.common.lang.resolveEnum
import com.telteno.common.lang.resolveEnumQuietly
import com.telteno.fspms.api.alerts.EmailAlertingMode
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.mail.EmailAlertService
import com.telteno.fspms.api.mail.EmailAlertingConfig
import com.telteno.fspms.api.users.Language
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.service.alerting.Configurable
import com.telteno.fspms.service.alerting.GlobalEmailConfigDisabledEvent
import com.telteno.fspms.service.alerting.UnforwardedAlertsRepository

import javax.annotation.PostConstruct

import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionOperations

@Service(value = "emailAlertService")
class EmailAlertingConfigurator(
        private val configConsumer: Configurable<EmailAlertingConfig>,
        private val dbOperations: DbOperations,
        private val alertsRepository: UnforwardedAlertsRepository,
        private val eventPublisher: ApplicationEventPublisher
) : EmailAlertService {

    /**
     * Runs once after construction. The config property reads the stored settings through
     * getConfig, and they are pushed to the consumer with the flag true, whereas setConfig passes
     * false.
     */
    @PostConstruct
    private fun init() {
        configConsumer.configure(config, true)
    }

    override fun setConfig(config: EmailAlertingConfig) {
        transaction().execute {
            // All properties are written in one call, and the lastForwardedAlertId key receives
            // the repository's current last alert id at the moment of saving.
            dbOperations.updatePmsProperties(mapOf(
                    "fspms.alerting.enabled" to config.enabled.toString(),
                    "fspms.alerting.mode" to config.alertingMode.id,
                    "fspms.alerting.recipientEmails" to config.recipients,
                    "fspms.alerting.batchSize.email" to config.batchSize.toString(),
                    "fspms.alerting.severity" to config.minimumSeverity.level.toString(),
                    "fspms.alerting.lastForwardedAlertId.email" to alertsRepository.lastAlertId.toString(),
                    "fspms.alerting.language" to config.language.id))

            configConsumer.configure(config, false)

            if (!config.alertingEnabled()) {
                eventPublisher.publishEvent(GlobalEmailConfigDisabledEvent())
            }

            // execute requires a return value from its callback, so null is returned because
            // setConfig yields nothing.
            null
        }
    }

    /**
     * When a property is missing, the defaults are: disabled, HOST_AND_SERVER_ALERTS mode, an
     * empty recipient string, batch size 20, INFO severity and the user's language. The
     * transaction result is asserted non-null with !!.
     */
    override fun getConfig(): EmailAlertingConfig =
            transaction().execute {

                val booleanValue = dbOperations.getPmsProperty("fspms.alerting.enabled", Boolean::class.java, false)

                val mode = resolveEnum(
                        dbOperations.getPmsProperty("fspms.alerting.mode", String::class.java, EmailAlertingMode.HOST_AND_SERVER_ALERTS.id),
                        EmailAlertingMode::class.java)

                val s = StringUtils.normalizeNullToEmpty(dbOperations.getPmsProperty("fspms.alerting.recipientEmails"))

                val intValue = dbOperations.getPmsProperty("fspms.alerting.batchSize.email", Int::class.java, 20)

                val severityByLevel = Severity.getSeverityByLevel(
                        dbOperations.getPmsProperty("fspms.alerting.severity", Int::class.java, Severity.INFO.level).toLong())

                EmailAlertingConfig(booleanValue, mode, s, intValue, severityByLevel,
                        resolveEnumQuietly(dbOperations.getPmsProperty("fspms.alerting.language"), Language::class.java, Language.getUserLanguage()))
            }!!

    private fun transaction(): TransactionOperations = dbOperations.getTransactionOperations()
}
