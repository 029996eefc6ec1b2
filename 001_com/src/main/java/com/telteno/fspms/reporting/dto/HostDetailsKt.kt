/*
 * Each read builds a new placeholder host with an empty name and properties; the alerts and
 * updates fields share the one table returned by getEmptyReportsTable.
 */
@file:JvmName("HostDetailsKt")

package com.telteno.fspms.reporting.dto

val emptyHostDetails: HostDetails
    get() {
        val emptyTable = getEmptyReportsTable(mapOf())
        return HostDetails("", mapOf(), emptyTable, emptyTable)
    }
