/*
 * Turns a key/object pair into a LocalQuarantinedObject. The quarantined value and host id are
 * copied from the object, and the archive name and operation status are looked up by the pair's
 * key.
 */
package com.telteno.fspms.service.quarantine

import com.telteno.fspms.api.operations.HostOperationStatus
import com.telteno.fspms.api.quarantine.HostQuarantinedObject
import com.telteno.fspms.api.quarantine.LocalQuarantinedObject

import kotlin.Pair

internal class LocalQuarantineServiceImplGetLocalQuarantinedObjectsClosure5(private val archivesByKeys: Map<LocalQuarantineServiceImpl.QuarantinedObjectKey, String>
									   , private val quarantinedObjectsStatus: Map<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostOperationStatus>)
	: (Pair<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostQuarantinedObject>) -> LocalQuarantinedObject {

	/**
	 * Each map lookup gives null when the key is missing, so the result may carry no archive, no
	 * status, or neither.
	 */
	override fun invoke(pair: Pair<LocalQuarantineServiceImpl.QuarantinedObjectKey, HostQuarantinedObject>): LocalQuarantinedObject =
		LocalQuarantinedObject(pair.second.quarantined, pair.second.hostId
			, archivesByKeys[pair.first], quarantinedObjectsStatus[pair.first])

}
