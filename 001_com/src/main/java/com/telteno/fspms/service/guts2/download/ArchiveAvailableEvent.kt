/*
 * Data event pairing a channel name with an update and whether its content is needed.
 */
package com.telteno.fspms.service.guts2.download

import com.telteno.common.guts2.updates.Guts2Update

data class ArchiveAvailableEvent (val channelName: String, val update: Guts2Update, val contentNeeded: Boolean)
