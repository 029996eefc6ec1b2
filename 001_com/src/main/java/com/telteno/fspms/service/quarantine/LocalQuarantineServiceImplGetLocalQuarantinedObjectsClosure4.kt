/*
 * Tests a key/object pair against two lookup maps. It answers true when the pair's key is present
 * in either the archive-name map or the operation-status map, and false when the key is absent
 * from both.
 */
package com.telteno.fspms.service.quarantine

import com.telteno.fspms.api.operations.HostOperationStatus
import com.telteno.fspms.api.quarantine.HostQuarantinedObject

import kotlin.Pair

internal class LocalQuarantineServiceImplGetLocalQuarantinedObjectsClosure4(private val archivesByKeys: Map<LocalQuarantineServiceImpl.QuarantinedObjectKey, String>
									 , private val quarantinedObjectsStatus: Map<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostOperationStatus>)
	: (Pair<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostQuarantinedObject>) -> Boolean {

	override fun invoke(pair: Pair<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostQuarantinedObject>): Boolean =
		archivesByKeys.contains(pair.first) || quarantinedObjectsStatus.contains(pair.first)

}
