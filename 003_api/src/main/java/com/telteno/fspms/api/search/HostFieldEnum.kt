/*
 * Defines the searchable host fields: each constant pairs an index field name with the status keys
 * it watches and a function that reads its values from a Host. getValueForHost only calls that
 * stored function, and the companion helpers are the shared ways such functions read status: the
 * first non-blank value of a key list, booleans, timestamps, durations, and values gated by an
 * activation status. The oids list also decides which arriving statuses trigger a rewrite, so
 * fields that share an oid are rewritten together. The remaining flags are handed to SearchField
 * unchanged.
 */
package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.mib.ComponentOid
import com.telteno.fspms.api.mib.STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_DAILY
import com.telteno.fspms.api.mib.STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_MONTHLY
import com.telteno.fspms.api.mib.STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_WEEKLY
import com.telteno.fspms.api.mib.STATUS_LINUX_MAX_TRANSACTION_LATENCY_DAILY
import com.telteno.fspms.api.mib.STATUS_LINUX_MAX_TRANSACTION_LATENCY_MONTHLY
import com.telteno.fspms.api.mib.STATUS_LINUX_MAX_TRANSACTION_LATENCY_WEEKLY
import com.telteno.fspms.api.mib.STATUS_LINUX_MIN_TRANSACTION_LATENCY_DAILY
import com.telteno.fspms.api.mib.STATUS_LINUX_MIN_TRANSACTION_LATENCY_MONTHLY
import com.telteno.fspms.api.mib.STATUS_LINUX_MIN_TRANSACTION_LATENCY_WEEKLY
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Listed first in the oids of all six sensor fields, so a change of the activation status alone
 * makes a partial update rewrite each of them; getValueForHostIfActivated below gives values only
 * while such a status reads "true".
 */
private const val SENSOR_ACTIVATED = "status.windows.sensor.activated"

/**
 * Fields of the host documents. Each field takes its value from the host through valueForHost
 * (by default the first non-blank status value of its oids). A partial index update rewrites a
 * field when one of its oids arrives, or always when isAlwaysIndexed (values not read from status
 * oids).
 */
enum class HostField(
    override val fieldName: String,
    val oids: Collection<String> = emptyList(),
    private val valueForHost: (Host) -> List<String>? = HostFieldClosure(oids),
    val isAlwaysIndexed: Boolean = false,
    override val isDiscrete: Boolean = true,
    override val isDetailed: Boolean = false,
    override val isAlmostUnique: Boolean = false
) : SearchField {
    /**
     * Every field declared here without oids (this one, HOST_OS, HOST_IDENTITY, CONNECTION_STATUS
     * and LAST_CONNECTION_TIME) sets isAlwaysIndexed, since with an empty oid list no arriving
     * status could ever trigger its rewrite.
     */
    HOST_DISPLAY_NAME("host_name_s", valueForHost = HostFieldClosure2, isAlwaysIndexed = true, isAlmostUnique = true),
    /**
     * With the display name and identity, these three are the five fields flagged isAlmostUnique;
     * each of the three watches a single oid.
     */
    HOST_WINS_NAME("host_wins_name_s", listOf("1.3.6.1.4.1.2213.11.2.90.6"), HostFieldClosure3, isAlmostUnique = true),
    HOST_DNS_NAMES("host_dns_names_ts", listOf("1.3.6.1.4.1.2213.11.2.90.7"), HostFieldClosure4, isAlmostUnique = true),
    HOST_IP_ADDRESSES("host_ip_addresses_ts", listOf("1.3.6.1.4.1.2213.11.2.90.8"), HostFieldClosure5, isAlmostUnique = true),
    HOST_OS("host_os_s", valueForHost = HostFieldClosure6, isAlwaysIndexed = true),
    HOST_IDENTITY("host_identity_s", valueForHost = HostFieldClosure7, isAlwaysIndexed = true, isAlmostUnique = true),
    AD_DISTINGUISHED_NAME("ad_distinguished_name_s", listOf("1.3.6.1.4.1.2213.11.2.90.60"), HostFieldClosure25),
    PRODUCT("product_s", PRODUCT_VERSION_OIDS, HostFieldClosure20),
    CONNECTION_STATUS("connection_status_s", valueForHost = HostFieldClosure23, isAlwaysIndexed = true),
    /**
     * Every field whose name ends in _dt, and every Linux latency field, passes isDiscrete =
     * false; all other fields keep the default true.
     */
    LAST_CONNECTION_TIME("last_connection_time_dt", valueForHost = HostFieldClosure24, isAlwaysIndexed = true, isDiscrete = false),
    POLICY_IN_USE("policy_in_use_s", listOf("1.3.6.1.4.1.2213.11.2.14.5"), HostFieldClosure21),
    POLICY_UPDATE_TIME("policy_update_time_dt", listOf("1.3.6.1.4.1.2213.11.2.14.7"), HostFieldClosure22, isDiscrete = false),
    RTS_ENABLED("rts_enabled_s", listOf("1.3.6.1.4.1.2213.12.2.111.10"), HostFieldClosure8),
    DEEPGUARD_ENABLED("deepguard_enabled_s", listOf("1.3.6.1.4.1.2213.53.2.110"), HostFieldClosure9),
    BROWSING_PROTECTION_ENABLED("browsing_protection_enabled_s", listOf("1.3.6.1.4.1.2213.61.2.15"), HostFieldClosure10),
    /**
     * Named status keys and dotted oids can be mixed in one list; the arrival of any one of them
     * triggers the rewrite of this field.
     */
    FIREWALL_ENABLED("firewall_enabled_s",
            listOf("status.windows.firewall.enabled_by_gpo", "1.3.6.1.4.1.2213.25.2.10.20"), HostFieldClosure11),
    FIREWALL_PROFILE("firewall_profile_s",
            listOf("windows.firewall.activated", "status.windows.firewall.current_security_level_name",
                    "1.3.6.1.4.1.2213.25.2.50.10"), HostFieldClosure12),
    OFFLOAD_SCANNING_AGENT_STATUS("offload_scanning_agent_status_s",
            listOf("windows.offload_scanning_agent.enabled", "internal.offload_scanning_agent.connected"), HostFieldClosure13),
    SECURITY_CLOUD_DISCONNECTED("security_cloud_disconnected_s", listOf("1.3.6.1.4.1.2213.57.2.20"), HostFieldClosure14),
    /**
     * The only field that passes no valueForHost, so it gets the default reader built from its own
     * oids.
     */
    VIRUS_DEFINITIONS_VERSION("virus_definitions_version_s", listOf("1.3.6.1.4.1.2213.12.2.125")),
    VIRUS_DEFINITIONS_UPDATED("virus_definitions_updated_dt", listOf("1.3.6.1.4.1.2213.12.2.120"), HostFieldClosure15, isDiscrete = false),
    SOFTWARE_UPDATER_ENABLED("software_updater_enabled_s", listOf("1.3.6.1.4.1.2213.59.2.10"), HostFieldClosure16),
    /**
     * Shares one oid with SOFTWARE_UPDATER_ENABLED and another with
     * SOFTWARE_UPDATER_LAST_SCAN_TIME, so a single arriving status can rewrite two or three fields
     * at once.
     */
    SOFTWARE_UPDATER_STATUS("software_updater_status_s",
            listOf(ComponentOid.FSSWUP_VERSION.fullCode, "1.3.6.1.4.1.2213.59.2.10", "1.3.6.1.4.1.2213.59.2.20.10",
                    "1.3.6.1.4.1.2213.59.2.20.30", "1.3.6.1.4.1.2213.59.2.20.40"), HostFieldClosure17),
    SOFTWARE_UPDATER_LAST_SCAN_TIME("software_updater_last_scan_time_dt", listOf("1.3.6.1.4.1.2213.59.2.20.10"),
            HostFieldClosure18, isDiscrete = false),
    SOFTWARE_UPDATER_LAST_INSTALLATION_TIME("software_updater_last_installation_time_dt", listOf("1.3.6.1.4.1.2213.59.2.30.10"),
            HostFieldClosure19, isDiscrete = false),
    SENSOR_ENABLED("sensor_enabled_s", listOf(SENSOR_ACTIVATED, "status.windows.sensor.enabled"), HostFieldClosure26),
    SENSOR_CONNECTED("sensor_connected_s", listOf(SENSOR_ACTIVATED, "status.windows.sensor.connected"), HostFieldClosure27),
    SENSOR_CONNECTION_CHANGE_TIME("sensor_connection_change_time_dt",
            listOf(SENSOR_ACTIVATED, "status.windows.sensor.connected_change_time"), HostFieldClosure28, isDiscrete = false),
    SENSOR_REGISTRATION_TIME("sensor_registration_time_dt",
            listOf(SENSOR_ACTIVATED, "status.windows.sensor.registration.time"), HostFieldClosure29, isDiscrete = false),
    SENSOR_SUBSCRIPTION_EXPIRATION("sensor_subscription_expiration_dt",
            listOf(SENSOR_ACTIVATED, "status.windows.sensor.subscription.expiration"), HostFieldClosure30, isDiscrete = false),
    SENSOR_REGISTRATION_ERROR("sensor_registration_error_s",
            listOf(SENSOR_ACTIVATED, "status.windows.sensor.registration.error"), HostFieldClosure31),
    /**
     * The nine latency fields cover min, max and average for daily, weekly and monthly, each
     * watching one status constant with its own reader; the companion's getSingleDurationValue and
     * printInMinutesFormat turn a millisecond status into text such as "1:01.005".
     */
    LINUX_MIN_TRANSACTION_LATENCY_DAILY("linux_min_transaction_latency_daily_s",
            listOf(STATUS_LINUX_MIN_TRANSACTION_LATENCY_DAILY), HostFieldClosure32, isDiscrete = false),
    LINUX_MIN_TRANSACTION_LATENCY_WEEKLY("linux_min_transaction_latency_weekly_s",
            listOf(STATUS_LINUX_MIN_TRANSACTION_LATENCY_WEEKLY), HostFieldClosure33, isDiscrete = false),
    LINUX_MIN_TRANSACTION_LATENCY_MONTHLY("linux_min_transaction_latency_monthly_s",
            listOf(STATUS_LINUX_MIN_TRANSACTION_LATENCY_MONTHLY), HostFieldClosure34, isDiscrete = false),
    LINUX_MAX_TRANSACTION_LATENCY_DAILY("linux_max_transaction_latency_daily_s",
            listOf(STATUS_LINUX_MAX_TRANSACTION_LATENCY_DAILY), HostFieldClosure35, isDiscrete = false),
    LINUX_MAX_TRANSACTION_LATENCY_WEEKLY("linux_max_transaction_latency_weekly_s",
            listOf(STATUS_LINUX_MAX_TRANSACTION_LATENCY_WEEKLY), HostFieldClosure36, isDiscrete = false),
    LINUX_MAX_TRANSACTION_LATENCY_MONTHLY("linux_max_transaction_latency_monthly_s",
            listOf(STATUS_LINUX_MAX_TRANSACTION_LATENCY_MONTHLY), HostFieldClosure37, isDiscrete = false),
    LINUX_AVERAGE_TRANSACTION_LATENCY_DAILY("linux_average_transaction_latency_daily_s",
            listOf(STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_DAILY), HostFieldClosure38, isDiscrete = false),
    LINUX_AVERAGE_TRANSACTION_LATENCY_WEEKLY("linux_average_transaction_latency_weekly_s",
            listOf(STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_WEEKLY), HostFieldClosure39, isDiscrete = false),
    LINUX_AVERAGE_TRANSACTION_LATENCY_MONTHLY("linux_average_transaction_latency_monthly_s",
            listOf(STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_MONTHLY), HostFieldClosure40, isDiscrete = false);

    /**
     * Null when the host has nothing to index for this field.
     */
    fun getValueForHost(host: Host): List<String>? = valueForHost(host)

    /**
     * Returning fieldName means string templates and concatenation yield the index field, e.g.
     * "$HOST_OS" gives "host_os_s", not "HOST_OS".
     */
    override fun toString(): String = fieldName

    /**
     * getSingleStatusValue skips oids the host has no status for, takes the first non-blank one in
     * list order and wraps transform of it in a one-element list: with oids [a, b], a reading "  "
     * and b reading "7", it gives [transform("7")], and with no non-blank value it gives null.
     * getValueForHostIfActivated relies on String.toBoolean, so "TRUE" also activates, while "1",
     * "yes" or a missing status fall back to defaultValue. printInMinutesFormat never rolls
     * minutes into hours: 3599999 gives "59:59.999" and 3600000 gives "60:00.000".
     */
    companion object {
        /**
         * The first non-blank value of the oids, in their order, mapped by transform.
         */
        fun getSingleStatusValue(
            oids: Collection<String>,
            host: Host,
            transform: (String) -> String = HostFieldCompanionGetSingleStatusValueClosure
        ): List<String>? = oids.asSequence()
            .mapNotNull { host.getStatusInfo(it) }
            .firstOrNull { it.isNotBlank() }
            ?.let { listOf(transform(it)) }

        /**
         * "1" gives "true", any other value "false".
         */
        fun getSingleBooleanValue(oid: String, host: Host): List<String>? =
            getSingleStatusValue(listOf(oid), host, HostFieldCompanionGetSingleBooleanValueClosure)

        /**
         * The status value is a time in timeUnit, indexed as a UTC date.
         */
        fun getSingleTimestampValue(oid: String, host: Host, timeUnit: TimeUnit = TimeUnit.SECONDS): List<String>? =
            getSingleStatusValue(listOf(oid), host, HostFieldCompanionGetSingleTimestampValueClosure(timeUnit))

        /**
         * The status value is a number of milliseconds, indexed as formatted by formatter.
         */
        fun getSingleDurationValue(
            oid: String,
            host: Host,
            formatter: (Long) -> String = HostFieldCompanionGetSingleDurationValueClosure
        ): List<String>? = getSingleStatusValue(listOf(oid), host, HostFieldCompanionGetSingleDurationValueClosure2(formatter))

        /**
         * Values of valueGetter only while the status under activatedOid reads "true"; otherwise
         * defaultValue, or null without one.
         */
        fun getValueForHostIfActivated(
            activatedOid: String,
            host: Host,
            valueGetter: (Host) -> List<String>?,
            defaultValue: String? = null
        ): List<String>? =
            if (host.getStatusInfo(activatedOid)?.toBoolean() == true) valueGetter(host)
            else defaultValue?.let { listOf(it) }

        /**
         * Milliseconds as minutes:seconds.millis, e.g. 61005 gives "1:01.005".
         */
        fun printInMinutesFormat(millis: Long): String =
            String.format(Locale.ROOT, "%d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000)
    }
}
