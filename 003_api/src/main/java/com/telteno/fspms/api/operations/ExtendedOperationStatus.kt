package com.telteno.fspms.api.operations

import java.io.Serializable

/**
 * Contains all operation statuses for a host.
 */
data class ExtendedOperationStatus(val status: Map<OperationStatus, Long>, val startTime: Long?, val result: String?) :
    Serializable
