/*
 * Counts recently connected hosts by software updater version and reports them as two
 * feature-usage items, ivanti and opswat. getItems calls getIvantiToOpswatCount, which reads each
 * host's updater version and keeps only its major.minor part. It then sorts that value into one of
 * the two groups. A group with no hosts is reported as zero.
 */
package com.telteno.fspms.statistics.collector

import com.telteno.commons.java.upstream.Item
import com.telteno.fspms.api.mib.ComponentOid
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.statistics.collector.features.ClientFeature
import com.google.common.annotations.VisibleForTesting
import org.apache.commons.collections4.BidiMap
import java.time.Instant

class SoftwareUpdaterUsageEntry(
        private val dbOperations: DbOperations,
        private val oidDictionary: BidiMap<Int, String>
) : ItemEntry {
    override fun getItems(): List<Item> {
        val (ivantiCount, opswatCount) = getIvantiToOpswatCount()
        return listOf(
                SimpleItemEntry.entry("fspm.featureUsage.softwareUpdater.ivanti", SwupFeature(ivantiCount ?: 0)),
                SimpleItemEntry.entry("fspm.featureUsage.softwareUpdater.opswat", SwupFeature(opswatCount ?: 0))
        ).flatMap { it.items }
    }

    @VisibleForTesting
    internal fun getIvantiToOpswatCount(): Pair<Int?, Int?> {
        // Joins, per domain, the updater version status with a second status OID whose value must
        // be "1", and with connection info. Only hosts connected within
        // ClientFeature.OUTDATED_PERIOD are kept. Both OID ids are looked up from their OID
        // strings in oidDictionary.
        val ivantiToOpswatGroups = dbOperations.queryForList(
                "SELECT s1.value FROM status s1 " +
                        "JOIN status s2 ON s2.domain_id = s1.domain_id " +
                        "JOIN host_connection_info c ON c.domain_id = s1.domain_id " +
                        "WHERE s1.oid_id = ? AND s2.oid_id = ? AND s2.value = ? " +
                        "AND c.last_connection_time > ?",
                String::class.java,
                oidDictionary.getKey(ComponentOid.FSSWUP_VERSION.fullCode),
                oidDictionary.getKey("1.3.6.1.4.1.2213.59.2.10"),
                "1",
                Instant.now().minus(ClientFeature.OUTDATED_PERIOD).toEpochMilli())
                .map { getVersion(it) }
                .groupBy { it < OPSWAT_LOWEST_VERSION || it in LOWEST_SWUP_VERSION_FROM_COMPSEC..HIGHEST_SWUP_VERSION_FROM_COMPSEC }

        val (ivantiCount, opswatCount) = ivantiToOpswatGroups.mapValues { it.value.count() }
                .let { it[true] to it[false] }

        return ivantiCount to opswatCount
    }

    /**
     * @param versionString String version in form of 'x.y.z'
     */
    private fun getVersion(versionString: String): Float = versionString
            .split(".").subList(0, 2) //getting only first and second part of version
            .joinToString(".")
            .toFloat()

    private class SwupFeature(override val usingHostsCount: Int) : ClientFeature()
}
