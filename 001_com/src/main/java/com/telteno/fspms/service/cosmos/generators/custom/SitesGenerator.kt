package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SettingGenerator

private typealias HostRow = List<String>

/**
 * Custom setting generator for "common.sites.list". Builds a single array of domain objects containing fields:
 * - allowed     - Whether the url should be allowed or not.
 * - url         - The complete url, e.g. "www.example.com"
 * - label       - A label for the site, taken from the comment column of the row
 *
 * Input data consists of three different lists of hosts-entries:
 * - Trusted sites,               oid 1.3.6.1.4.1.2213.61.1.10.18
 * - Trusted sites,               oid 1.3.6.1.4.1.2213.61.1.10.20
 * - Disallowed sites,            oid 1.3.6.1.4.1.2213.61.1.10.21
 *
 * All enabled disallowed sites are written; enabled trusted sites are written only if the site does not also exist
 * as a disallowed site.
 * If the site name contains comma-separated hosts, they are written as separated entries.
 */
class SitesGenerator : SettingGenerator(
    setOf("common.sites.list"),
    setOf("1.3.6.1.4.1.2213.61.1.10.21",
        "1.3.6.1.4.1.2213.61.1.10.18",
        "1.3.6.1.4.1.2213.61.1.10.20")
) {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val disallowSites = enabledRows(policyExport, arrayOf("1.3.6.1.4.1.2213.61.1.10.21"))
        val disallowSitesHosts = disallowSites.mapTo(HashSet(), ::hostname)

        // A trusted row is dropped when its whole hostname string equals a disallowed one, so a
        // matching row is written only once, as disallowed.
        val trustedSites = enabledRows(policyExport, arrayOf("1.3.6.1.4.1.2213.61.1.10.18", "1.3.6.1.4.1.2213.61.1.10.20"))
        { row -> hostname(row) !in disallowSitesHosts }

        // With no rows in any table nothing is written at all, not even an empty array.
        if (disallowSites.isEmpty() && trustedSites.isEmpty())
            return

        json.writeStartArray()
        // Disallowed entries come first, each list sorted by hostname.
        disallowSites.forEach { row -> writeSite(json, row, allowed = false) }
        trustedSites.forEach { row -> writeSite(json, row, allowed = true) }
        json.writeEndArray()
    }

    // Rows from all given oids are merged into one list, then sorted by hostname; an oid with no
    // table adds nothing.
    private inline fun enabledRows(policyExport: PolicyExport, oids: Array<String>, crossinline predicate: (HostRow) -> Boolean = { true } ): List<HostRow> =
        oids.asSequence()
            .map { oid -> policyExport.domainPolicies.getTableRows(oid)?.values }
            .filterNotNull()
            .flatten()
            .filter { row -> enabled(row) && predicate(row) }
            .toMutableList()
            .sortedBy( ::hostname )

    private fun writeSite(json: JsonGenerator, row: HostRow, allowed: Boolean) {
        val label = comment(row)
        // Spaces are removed and each comma-separated host becomes its own entry, e.g. "a.com,
        // b.com" gives "a.com" and "b.com", both with the same label.
        hostname(row).replace(" ", "").split(',').forEach { url ->
            json.writeStartObject()
            json.field("allowed", allowed)
            json.field("label", label)
            json.field("url", url)
            json.writeEndObject()
        }
    }

    private fun hostname(row: HostRow): String =
        row[0]

    // Only the exact value "1" in the second column counts as enabled.
    private fun enabled(row: HostRow): Boolean =
        row[1] == "1"

    // The comment column is optional; a row with only two columns gets an empty label.
    private fun comment(row: HostRow): String =
        if (row.size > 2) row[2] else ""

    /**
     * Consider the settings to be locked for client if they are locked in all three objects.
     */
    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? =
        policyExport.domainPolicies.getLockedOnClient("1.3.6.1.4.1.2213.61.1.10.21") == true
                && policyExport.domainPolicies.getLockedOnClient("1.3.6.1.4.1.2213.61.1.10.20") == true
                && policyExport.domainPolicies.getLockedOnClient("1.3.6.1.4.1.2213.61.1.10.18") == true

}
