/*
 * Holds one host's operation status and result, and turns them into a displayable description
 * built from resource strings.
 */
package com.telteno.fspms.api.operations

import com.telteno.common.util.ResourceUtils
import java.io.Serializable

data class HostOperationStatus(val hostId: Long, val operation: Operation, val status: OperationStatus,
                               val result: OperationResult) : Serializable {

    /**
     * NEW and SENT have fixed texts; any other status defers to the result.
     */
    fun getDescription(): String = when (status) {
        OperationStatus.NEW -> ResourceUtils.getResourceString("status.new")
        OperationStatus.SENT -> ResourceUtils.getResourceString("status.sent")
        else -> resolveOperationResult(result)
    }

    /**
     * ONGOING reuses the sent text, FINISHED and SUCCESS read as acknowledged, and anything else
     * reads as failed.
     */
    private fun resolveOperationResult(result: OperationResult): String = when (result) {
        OperationResult.ONGOING -> ResourceUtils.getResourceString("status.sent")
        OperationResult.FINISHED, OperationResult.SUCCESS -> ResourceUtils.getResourceString("status.acked")
        else -> ResourceUtils.getResourceString("status.failed")
    }
}
