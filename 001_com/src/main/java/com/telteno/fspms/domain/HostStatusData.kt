/*
 * Value pairing a host id with its status data, and equality compares both fields.
 */
package com.telteno.fspms.domain

import com.telteno.common.status.StatusData

data class HostStatusData(val hostId: Long, val statusData: StatusData)
