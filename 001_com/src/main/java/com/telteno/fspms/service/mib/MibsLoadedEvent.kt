/*
 * Data-free singleton event; every use shares this one instance.
 */
package com.telteno.fspms.service.mib

object MibsLoadedEvent
