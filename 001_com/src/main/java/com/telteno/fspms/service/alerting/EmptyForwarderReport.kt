/*
 * Singleton AlertForwarderReport built with the string "empty", visible only within this module.
 */
package com.telteno.fspms.service.alerting

internal object EmptyForwarderReport : AlertForwarderReport("empty")
