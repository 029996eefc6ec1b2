/*
 * Summarizes a scan report as its scan count plus two counts of infection alerts from one source.
 */
@file:JvmName("DisReportDescriptionKt")

package com.telteno.fspms.api.hostmessage

import com.telteno.fspms.api.hostmessage.alerts.Alert

/**
 * The second count keeps only those alerts whose action is NONE.
 */
fun from(disReport: DisReport, source: String): DisReportDescription =
   DisReportDescription(
      disReport.scanCount,
      disReport.infectedObjects.count { Alert.isInfectionAlert(it, source) },
      disReport.infectedObjects.count { Alert.isInfectionAlert(it, source) && it.action == AlertAction.NONE }
   )
