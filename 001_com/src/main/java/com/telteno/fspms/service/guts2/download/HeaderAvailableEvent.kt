/*
 * Data event that carries one update version, for a header.
 */
package com.telteno.fspms.service.guts2.download

import com.telteno.common.guts2.updates.UpdateVersion

data class HeaderAvailableEvent(val version: UpdateVersion)
