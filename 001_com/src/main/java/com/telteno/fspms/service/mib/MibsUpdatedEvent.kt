/*
 * Data-free singleton event; every use refers to the same instance.
 */
package com.telteno.fspms.service.mib

object MibsUpdatedEvent
