/*
 * Version bounds that getIvantiToOpswatCount uses to sort updater versions into groups.
 */
@file:JvmName("SoftwareUpdaterUsageEntryKt")

package com.telteno.fspms.statistics.collector

const val OPSWAT_LOWEST_VERSION = 6.9
const val LOWEST_SWUP_VERSION_FROM_COMPSEC = 14.0
const val HIGHEST_SWUP_VERSION_FROM_COMPSEC = 15.0
