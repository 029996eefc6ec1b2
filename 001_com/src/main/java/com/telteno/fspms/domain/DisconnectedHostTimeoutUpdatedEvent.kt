/*
 * Carries one Long timeout as a value-compared event payload.
 */
package com.telteno.fspms.domain

data class DisconnectedHostTimeoutUpdatedEvent(val timeout: Long)
