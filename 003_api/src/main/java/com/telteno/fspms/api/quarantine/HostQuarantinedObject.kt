package com.telteno.fspms.api.quarantine

import java.io.Serializable

/**
 * A quarantined object together with the id of the host it belongs to.
 */
data class HostQuarantinedObject(val quarantined: QuarantinedObject, val hostId: Long) : Serializable
