/*
 * Event carrying the identifiers of a batch of deleted alerts.
 */
package com.telteno.fspms.service.hostmessage

class AlertsDeletedEvent(val ids:LongArray) {}
