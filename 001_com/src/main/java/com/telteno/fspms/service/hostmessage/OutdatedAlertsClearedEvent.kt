/*
 * Event carrying the time point used for clearing outdated alerts.
 */
package com.telteno.fspms.service.hostmessage

class OutdatedAlertsClearedEvent(val cleanupTimePoint:Long) {}
