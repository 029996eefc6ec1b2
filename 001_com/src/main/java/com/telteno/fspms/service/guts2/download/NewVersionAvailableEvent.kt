/*
 * Data event that carries one update version, reported as new.
 */
package com.telteno.fspms.service.guts2.download

import com.telteno.common.guts2.updates.UpdateVersion

data class NewVersionAvailableEvent(val version: UpdateVersion)
