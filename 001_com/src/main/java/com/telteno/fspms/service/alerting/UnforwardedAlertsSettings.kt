/*
 * Reads and writes the alert-forwarding settings stored in SystemConfig. These are the email batch
 * size and minimum severity, plus the last forwarded alert id for each UnforwardedAlertsType. That
 * id is kept either globally or per domain. Each property getter queries SystemConfig on every
 * access. Writes of the last forwarded id are retried when a transient data-access error occurs.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.api.hostmessage.Severity
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.TransientDataAccessException
import org.springframework.stereotype.Component

const val LAST_FORWARDED_ID_SETTING_NAME = "fspms.alerting.lastForwardedAlertId"
private const val SET_LAST_ALERT_ID_RETRY_COUNT = 3
const val DEFAULT_SYSLOG_BATCH_SIZE = 100
val DEFAULT_SYSLOG_SEVERITY: Severity = Severity.INFO
const val DEFAULT_EMAIL_BATCH_SIZE = 20

@Component
class UnforwardedAlertsSettings(private val systemConfig: SystemConfig) {

    private val logger: Logger = LoggerFactory.getLogger(UnforwardedAlertsSettings::class.java)

    /**
     * Falls back to DEFAULT_EMAIL_BATCH_SIZE when the setting is absent.
     */
    val emailBatchSize: Int
        get() {
            return systemConfig.getIntSetting(
                { "fspms.alerting.batchSize.email" },
                DEFAULT_EMAIL_BATCH_SIZE
            )
        }

    val emailSeverity: Severity
        get() {
            val securityLevel = getLong(
                "fspms.alerting.severity",
                Severity.INFO.level.toLong()
            )
            return Severity.getSeverityByLevel(securityLevel)
        }

    fun getGlobalLastForwardedId(type: UnforwardedAlertsType): Long {
        return getLong("$LAST_FORWARDED_ID_SETTING_NAME.${type.key}", -1)
    }

    fun getCustomLastForwardedId(type: UnforwardedAlertsType, domainId: Long): Long {
        // For EMAIL and domain 7, the key is "fspms.alerting.lastForwardedAlertId.email.custom.7".
        // The getter returns -1 when the setting is unset.
        return getLong("$LAST_FORWARDED_ID_SETTING_NAME.${type.key}.custom.$domainId", -1)
    }

    fun setGlobalLastForwardedId(type: UnforwardedAlertsType, alertId: Long) {
        setLastForwardedIdWithRetry {
            systemConfig.setSetting(
                { "$LAST_FORWARDED_ID_SETTING_NAME.${type.key}" },
                alertId.toString()
            )
        }
    }

    fun setCustomLastForwardedId(type: UnforwardedAlertsType, domainId: Long, alertId: Long) {
        setLastForwardedIdWithRetry{

            systemConfig.setSetting(
                { "$LAST_FORWARDED_ID_SETTING_NAME.${type.key}.custom.$domainId" },
                alertId.toString()
            )

        }
    }

    /**
     * Makes up to three attempts. A successful attempt returns at once from this function through
     * the inline repeat. Only TransientDataAccessException is caught. After the third such
     * failure, the error is logged and swallowed, so the caller is not told the write failed.
     */
    private fun setLastForwardedIdWithRetry(action: () -> Unit) {
        repeat(SET_LAST_ALERT_ID_RETRY_COUNT) {
            try {
                action.invoke()
                return
            } catch (e: TransientDataAccessException) {
                if (it + 1 >= SET_LAST_ALERT_ID_RETRY_COUNT) {
                    logger.warn(
                        "Alerts could not be marked as forwarded and retry limit exceeded.",
                        e
                    )
                }
            }
        }
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        return systemConfig.getLongSetting({ key }, defaultValue)
    }

}
