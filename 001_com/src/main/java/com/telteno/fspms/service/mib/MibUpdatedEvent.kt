/*
 * Immutable event value holding one product oid; equality compares only that oid.
 */
package com.telteno.fspms.service.mib

data class MibUpdatedEvent(val productOid: String)
