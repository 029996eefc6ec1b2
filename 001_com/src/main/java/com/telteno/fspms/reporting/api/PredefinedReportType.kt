/*
 * Lists the predefined report kinds, grouped by the section comments, each exposing a lowercase
 * string id as an Entity.
 */
package com.telteno.fspms.reporting.api

import com.telteno.common.lang.Entity

import java.util.Locale

enum class PredefinedReportType : Entity<String> {

    WEEKLY_DIGEST,
    ALERTS_SUMMARY,

    /* Host Reports */

    INSTALLED_PRODUCTS,
    HOST_PROPERTIES,
    REGISTERED_HOSTS,
    DELETED_HOSTS,

    /* Malware Protection */

    TOP_INFECTIONS,
    TOP_INFECTED_HOSTS,

    /* Software Updates */

    DISCOVERED_SOFTWARE_UPDATES,
    TOP_MISSING_SECURITY_UPDATES,
    ALL_MISSING_UPDATES,
    INSTALLED_SOFTWARE_UPDATES,

    HOST_DETAILS;

    /**
     * Locale.ROOT keeps the id the same under any default locale, so TOP_INFECTIONS always yields
     * top_infections.
     */
    override val id: String
        get() = name.toLowerCase(Locale.ROOT)

}
