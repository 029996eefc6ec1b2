/*
 * A locally quarantined object with its host id, plus nullable archive name and operation status.
 */
package com.telteno.fspms.api.quarantine

import com.telteno.fspms.api.operations.HostOperationStatus

import java.io.Serializable

data class LocalQuarantinedObject(val item: QuarantinedObject, val hostId: Long, val archiveName: String?, val status: HostOperationStatus?) : Serializable
