/*
 * Starts a Spring context with the domain tree, host event logs and embedded Solr search services,
 * for tests that need them together, and tears it down on close. The constructor sets the dataPath
 * system property and points Log4j at the event log configuration before it refreshes the context.
 * close reverses both, so one instance should be closed before the next one starts. Helpers add
 * hosts through the DomainTree bean and insert alert rows straight into the database, and bean
 * gives typed access to any other bean.
 */
package com.telteno.fspms.service.search

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.webapp.CommonBeansConfig
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.domain.operation.AddDomains
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.FileInfection
import com.telteno.fspms.config.FspmsWebAppContext
import com.telteno.fspms.config.H2SpecificConfig
import com.telteno.fspms.config.MySqlDbConfig
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.domain.DomainTreeAspect
import com.telteno.fspms.domain.DomainTreeImpl
import com.telteno.fspms.domain.DomainTreeRepository
import com.telteno.fspms.domain.OsRepository
import com.telteno.fspms.oid.OidRepository
import com.telteno.fspms.reporting.service.ReportTableService
import com.telteno.fspms.reporting.service.shared.ReportChartService
import com.telteno.fspms.service.db.SequenceRepository
import com.telteno.fspms.service.eventlog.EventLogMaintenanceService
import com.telteno.fspms.service.eventlog.HostAuditLogService
import com.telteno.fspms.service.eventlog.HostSoftwareUpdatesLogService
import com.telteno.fspms.service.search.index.AlertDocumentsRetriever
import com.telteno.fspms.service.search.index.HostAuditEntriesIndexService
import com.telteno.fspms.service.search.index.HostSoftwareUpdatesIndexService
import com.telteno.fspms.service.search.index.SolrIndexServiceImpl
import com.telteno.fspms.service.swup.SoftwareUpdateServiceImpl
import java.io.File
import java.nio.file.Path
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.core.Ordered
import org.springframework.transaction.annotation.EnableTransactionManagement

/**
 * The search part of the server on a data path: the H2 database made by the server's initializer
 * (the DB configurations, as DbTestContexts starts them) with transactions and aspects as
 * FspmsConfig enables them, the domain tree and its events, the host event logs written through the
 * shipped event log configuration, and the embedded Solr index under dataPath/solr with the
 * services that index, search and report on it, each registered as the server's scan finds it.
 */
class SearchContext(dataPath: Path, autoReindex: Boolean = false) : AutoCloseable {

    /**
     * Cast to Log4j's core LoggerContext, whose configLocation can be set. The previous location
     * is captured here so that close can put it back.
     */
    private val logging = LogManager.getContext(false) as LoggerContext
    private val previousLoggingConfig = logging.configLocation

    val context: AnnotationConfigApplicationContext

    init {
        // System properties are global to the JVM, so two contexts open at the same time would
        // share these values.
        System.setProperty("dataPath", dataPath.toString())
        // With the default autoReindex of false, disableAutoReindex is true only while refresh
        // runs. The finally block below removes it whether startup succeeds or fails.
        if (!autoReindex) System.setProperty("disableAutoReindex", "true")
        // The path is resolved against the process working directory. If the file is absent, check
        // throws IllegalStateException naming it, before any context exists.
        logging.configLocation = File("001_com/src/main/dist/conf/fspms-event-logs.conf.xml").absoluteFile
            .also { check(it.isFile) { "$it not found" } }.toURI()
        // refresh calls initPropertySources early, so this override adds the webapp's property
        // sources before any bean is created.
        context = object : AnnotationConfigApplicationContext() {
            override fun initPropertySources() {
                super.initPropertySources()
                FspmsWebAppContext.configurePropertySources(this)
            }
        }
        context.register(Proxies::class.java, H2SpecificConfig::class.java, MySqlDbConfig::class.java,
            CommonBeansConfig::class.java, OidRepository::class.java, SequenceRepository::class.java,
            DomainTreeRepository::class.java, OsRepository::class.java, DomainTreeImpl::class.java,
            DomainTreeAspect::class.java, SoftwareUpdateServiceImpl::class.java, HostSoftwareUpdatesLogService::class.java,
            HostAuditLogService::class.java, EventLogMaintenanceService::class.java, SolrServer::class.java,
            AlertDocumentsRetriever::class.java, HostSoftwareUpdatesIndexService::class.java,
            HostAuditEntriesIndexService::class.java, SolrIndexServiceImpl::class.java, SearchServiceImpl::class.java,
            SearchQueryRepository::class.java, SearchQueryServiceImpl::class.java, ReportTableService::class.java,
            ReportChartService::class.java)
        // On a RuntimeException from refresh, close releases the half-started context, restores
        // logging and clears dataPath, and then the exception is rethrown.
        try {
            context.refresh()
        } catch (e: RuntimeException) {
            close()
            throw e
        } finally {
            System.clearProperty("disableAutoReindex")
        }
    }

    /**
     * Declared inline with a reified type so callers can write bean<DbOperations>() without
     * passing a class; this requires context to be public.
     */
    inline fun <reified T> bean(): T = context.getBean(T::class.java)

    /**
     * Looked up from the context on each access, not cached.
     */
    val tree: DomainTree get() = bean()

    /**
     * Adds a host under the parent domain (the root by default) and returns its id.
     */
    fun addHost(name: String, parentId: Long = ROOT_ID): Long {
        // The identity is the name plus a fixed suffix, so two hosts with the same name get the
        // same identity.
        val host = Host.host().name(name).identity("$name.example.test").build()
        // getValue throws NoSuchElementException if the result has no entry for parentId. Element
        // 0 is the single host added here.
        return tree.add(AddDomains.Builder.newDomains().host(host).childOf(parentId).build()).getValue(parentId)[0]
    }

    /**
     * Stores a file infection alert of the host in the alerts table, the way HostMessageServiceImpl
     * inserts alerts, and returns its id.
     */
    fun addInfectionAlert(hostId: Long, infectionName: String, time: Long, ack: Boolean = false): Long {
        // The id comes from the alert sequence, so rows added here do not clash with ids that the
        // sequence hands out elsewhere.
        val id = bean<SequenceRepository>().next(SequenceRepository.Sequence.ALERT_ID)
        val data = FileInfection.getInstance("C:\\Users\\bob\\a.exe", infectionName)
        // oid_id is the OID dictionary key of FILE_INFECTION_OID and severity is the numeric
        // level. The two JSON columns hold the message parameters alone and the whole infection
        // object, while report_id stays null.
        bean<DbOperations>().update("INSERT INTO alerts (id, domain_id, oid_id, severity, time, message_params," +
                " non_localized_message, user_name, trap_count, report_id, ack) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, hostId, bean<OidRepository>().oidDictionary.getKey(FILE_INFECTION_OID), Severity.SECURITY_ALERT.level,
            time, JsonUtils.toJson(data.messageParams), JsonUtils.toJson(data), "bob", 1, null, ack)
        return id
    }

    /**
     * The finally block restores logging and clears dataPath even if closing the context throws.
     * disableAutoReindex was already cleared after refresh.
     */
    override fun close() {
        try {
            context.close()
        } finally {
            logging.configLocation = previousLoggingConfig
            System.clearProperty("dataPath")
        }
    }

    /**
     * Declared open because Spring subclasses configuration classes and Kotlin classes are final
     * by default. Transaction advice ordered just before LOWEST_PRECEDENCE wraps around aspects
     * left at LOWEST_PRECEDENCE, so those aspects run inside the transaction.
     */
    @Configuration
    @EnableAspectJAutoProxy
    @EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
    open class Proxies

    companion object {
        /**
         * The default parent for addHost.
         */
        const val ROOT_ID = 1L
        /**
         * Resolved through the OID dictionary into the oid_id column of each alert that
         * addInfectionAlert inserts.
         */
        const val FILE_INFECTION_OID = "on_access_scanner.file_infection.block"
    }
}
