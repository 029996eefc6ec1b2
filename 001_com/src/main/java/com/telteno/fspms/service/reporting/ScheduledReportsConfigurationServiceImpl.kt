/*
 * Stores scheduled-report configurations as JSON text in the scheduled_reporting_configs table,
 * keyed by id, with a next_send_time column in epoch milliseconds that decides which rows are
 * pending. The synchronous methods run under Spring's @Transactional. The Mono-returning methods
 * wrap blocking JDBC work in Mono.fromCallable, run it inside
 * dbOperations.transactionOperations.execute and move it onto the elastic scheduler. Every insert
 * and update recomputes next_send_time from the current timeSource time and the configuration's
 * schedule. Per-user lookups limit rows to the user's domain subtree by matching a node path
 * prefix.
 */
package com.telteno.fspms.service.reporting

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.util.ResourceUtils
import com.telteno.common.util.time.TimeSource
import com.telteno.fspms.api.reporting.SchedulerConfiguration
import com.telteno.fspms.api.users.User
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.domain.DomainTreeRepository
import com.telteno.fspms.reporting.service.schedule.ScheduledReportingException
import com.telteno.fspms.reporting.service.schedule.calcNextSendTime
import com.telteno.fspms.service.db.SequenceRepository
import com.telteno.fspms.service.mail.MailServerConfigurationServiceImpl
import java.time.Instant
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service("scheduledReportsConfigurationService")
class ScheduledReportsConfigurationServiceImpl(
        private val dbOperations: DbOperations, private val sequenceRepository: SequenceRepository,
        private val domainTreeRepository: DomainTreeRepository, private val timeSource: TimeSource,
        private val mailServerConfigurationService: MailServerConfigurationServiceImpl) : ScheduledReportsConfigurationWebService {
    @Transactional(readOnly = true)
    override fun getPendingConfigurations(): List<SchedulerConfiguration> = getConfigurations(true)
    /**
     * Pending means next_send_time <= now. Passing Long.MAX_VALUE instead makes the filter match
     * every row, so false returns all configurations. A row whose JSON parses to null is mapped to
     * null and dropped by filterNotNull.
     */
    @Transactional(readOnly = true)
    override fun getConfigurations(onlyPendingDelivery: Boolean): List<SchedulerConfiguration> =
            dbOperations.query("SELECT id, configuration FROM scheduled_reporting_configs WHERE next_send_time <= ?", { rs, rowNum ->
                val jsonStr = rs.getString(2)
                val schedulerConfiguration = JsonUtils.fromJson(jsonStr, SchedulerConfiguration::class.java)
                // Replaces any id held in the stored JSON with the row's id column.
                schedulerConfiguration?.copy(id = rs.getLong(1))
            }, if (onlyPendingDelivery) timeSource.time else Long.MAX_VALUE).filterNotNull()

    @Transactional
    override fun updateConfiguration(configuration: SchedulerConfiguration) {
        // The stored JSON is rewritten and the row rescheduled from the current time in one
        // statement. An unknown id updates zero rows and throws IllegalArgumentException, which
        // rolls back the transaction.
        val rowsAffected = dbOperations.update("UPDATE scheduled_reporting_configs SET configuration = ?, next_send_time = ? WHERE id = ?",
                JsonUtils.toJson(configuration), calcNextSendTime(configuration), configuration.id)
        if (rowsAffected < 1)
            throw IllegalArgumentException(ResourceUtils.getResourceString("noConfigFound", configuration.id))
    }

    @Transactional
    override fun delete(configId: Long) {
        // Deleting an unknown id throws instead of quietly succeeding.
        val rowsAffected = dbOperations.update("DELETE FROM scheduled_reporting_configs WHERE id = ?", configId)
        if (rowsAffected < 1)
            throw IllegalArgumentException(ResourceUtils.getResourceString("noConfigFound", configId))
    }

    override fun getConfigurationsForUser(user: User, onlyPendingDelivery: Boolean): Mono<List<SchedulerConfiguration>> =
            Mono.just(user)
                    .flatMap {
                        // fromCallable defers the blocking query until subscription, and
                        // subscribeOn(elastic) keeps it off the subscriber's thread.
                        Mono.fromCallable {
                            // execute returns the lambda's result as a nullable value, and !!
                            // asserts that the list is present.
                            dbOperations.transactionOperations.execute {
                                // The path is read in the same transaction as the query that uses
                                // it as a LIKE prefix.
                                val nodePath = domainTreeRepository.getNodePath(user.domainId)
                                // Configurations of the user's domain and all domains below it
                                dbOperations
                                        .query("SELECT c.id, configuration FROM scheduled_reporting_configs c JOIN domain_tree d ON c.domain_id = d.id " +
                                                "WHERE node_path LIKE CONCAT(?, '%') AND next_send_time <= ?",
                                                { rs, rowNum ->
                                                    val jsonStr = rs.getString(2)
                                                    val schedulerConfiguration = JsonUtils.fromJson(jsonStr, SchedulerConfiguration::class.java)
                                                    schedulerConfiguration?.copy(id = rs.getLong(1))
                                                },
                                                nodePath, if (onlyPendingDelivery) timeSource.time else Long.MAX_VALUE)
                                        .filterNotNull()
                            }!!
                        } }
                    .subscribeOn(Schedulers.elastic())

    override fun addConfiguration(domainId: Long, configuration: SchedulerConfiguration): Mono<Long> =
            Mono.fromCallable {
                // If execute yields null, ScheduledReportingException is thrown inside the
                // callable and reaches subscribers as the Mono's error signal.
                dbOperations.transactionOperations.execute {
                    // The id is drawn from a sequence before the insert and is what the Mono
                    // emits. The domain is stored as a column, not inside the JSON.
                    val configId = sequenceRepository.next(SequenceRepository.Sequence.SCHEDULED_REPORT_ID)
                    dbOperations.insert("INSERT INTO scheduled_reporting_configs (id, domain_id, configuration, next_send_time) VALUES (?, ?, ?, ?)",
                            configId, domainId, JsonUtils.toJson(configuration), calcNextSendTime(configuration))
                    configId
                } ?: throw ScheduledReportingException(ResourceUtils.getResourceString("addError"))
            }.subscribeOn(Schedulers.elastic())

    /**
     * Moves the configuration to domainId and rewrites it. The Mono emits configuration.id after a
     * successful update, and an unknown id makes it fail with IllegalArgumentException thrown
     * inside the transaction.
     */
    override fun updateConfiguration(domainId: Long, configuration: SchedulerConfiguration): Mono<Long> {
        return Mono.fromCallable {
            dbOperations.transactionOperations.execute {
                val rowsAffected = dbOperations.update("UPDATE scheduled_reporting_configs SET domain_id = ?, configuration = ?, " +
                        "next_send_time = ? WHERE id = ?",
                        domainId, JsonUtils.toJson(configuration), calcNextSendTime(configuration), configuration.id)
                if (rowsAffected < 1) throw IllegalArgumentException(ResourceUtils.getResourceString("noConfigFound", configuration.id))
            }
            configuration.id
        }.subscribeOn(Schedulers.elastic())
    }

    /**
     * Sets last_send_time to now, stores the next send time computed from the same clock and
     * returns that value to the caller.
     */
    @Transactional
    override fun updateLastAndNextSendTimes(configuration: SchedulerConfiguration): Long {
        val nextSendTime = calcNextSendTime(configuration)
        dbOperations.update("UPDATE scheduled_reporting_configs SET last_send_time = ?, next_send_time = ? WHERE id = ? ", timeSource.time, nextSendTime, configuration.id)
        return nextSendTime
    }

    /**
     * Searches getConfigurationsForUser with onlyPendingDelivery false, so a configuration outside
     * the user's domain subtree is reported as not found, the same as an id that does not exist.
     */
    override fun readConfiguration(user: User, configId: Long): Mono<SchedulerConfiguration> {
        return Mono.just(configId)
                .flatMap { getConfigurationsForUser(user, false) }
                .flatMap {
                    val needed = it.firstOrNull { it.id == configId }
                    if (needed == null) Mono.error(IllegalArgumentException(ResourceUtils.getResourceString("noConfigFound", configId)))
                    else {
                        Mono.just(needed)
                    }
                }
    }

    /**
     * Both stored times are epoch milliseconds. The schedule is evaluated from the current time
     * source instant, not from the last send time.
     */
    private fun calcNextSendTime(configuration: SchedulerConfiguration): Long {
        val now = Instant.ofEpochMilli(timeSource.time)
        return calcNextSendTime(now, configuration.schedule).toEpochMilli()
    }

    /**
     * Emits the affected row count as a Long, so an unknown id emits 0 rather than failing as
     * delete(configId) does.
     */
    override fun deleteConfiguration(configId: Long): Mono<Long> =
        Mono.fromCallable {

            (dbOperations.transactionOperations.execute {dbOperations.update("DELETE FROM scheduled_reporting_configs WHERE id = ?", configId)} ?: throw ScheduledReportingException(ResourceUtils.getResourceString("deleteError", configId))).toLong()
        }.subscribeOn(Schedulers.elastic())

    /**
     * Returns false when there is no mail server configuration, when it has no address, or when
     * the address is empty or only whitespace.
     */
    override fun isMailServerConfigured(): Boolean {
        val smtpServerAddress = mailServerConfigurationService.mailServerConfigModel?.serverAddress
        return !smtpServerAddress.isNullOrBlank()
    }


}
