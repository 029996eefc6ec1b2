/*
 * Streams a domain's quarantined objects, each paired with its host id, through ListReader; the
 * query's execute hands the output stream to QuarantineService, which writes the elements.
 */
package com.telteno.fspms.api.quarantine

import com.telteno.commons.java.spring.remoting.streaming.ListQuery
import com.telteno.commons.java.spring.remoting.streaming.ListReader

import java.io.OutputStream

class HostQuarantineObjectsReader(val quarantineService: QuarantineService, val domainId: Long) : ListReader<HostQuarantinedObject>(object : ListQuery<HostQuarantinedObject> {
    override fun getElementType(): Class<HostQuarantinedObject> = HostQuarantinedObject::class.java

    override fun execute(out: OutputStream) {
        quarantineService.getQuarantinedObjectsByHosts(domainId, out)
    }
}) {
}
