/*
 * Base for update payloads passed as objects within the same JVM: subclasses apply themselves to
 * the update processor through process, while the byte and character accessors throw because
 * nothing is serialized.
 */
package com.telteno.fspms.service.search

import java.io.InputStream
import java.io.Reader
import org.apache.solr.common.util.ContentStream
import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.processor.UpdateRequestProcessor

internal abstract class InVmContentStream : ContentStream {

    abstract fun process(req: SolrQueryRequest, processor: UpdateRequestProcessor)

    override fun getName() = "in-vm"

    override fun getSourceInfo() = "in-vm"

    override fun getContentType() = "in-vm"

    override fun getSize() = 0L

    override fun getReader(): Reader = throw UnsupportedOperationException()

    override fun getStream(): InputStream = throw UnsupportedOperationException()
}
