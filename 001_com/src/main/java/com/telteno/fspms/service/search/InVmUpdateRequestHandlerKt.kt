/*
 * Builds add and delete commands that share one commitWithin rule: the request's parameter, or -1
 * when it is absent, so both kinds of command get the same value.
 */
@file:JvmName("InVmUpdateRequestHandlerKt")

package com.telteno.fspms.service.search

import org.apache.solr.request.SolrQueryRequest
import org.apache.solr.update.AddUpdateCommand
import org.apache.solr.update.DeleteUpdateCommand

internal fun createAddCommand(req: SolrQueryRequest) = AddUpdateCommand(req).apply {
    commitWithin = req.params.getInt("commitWithin", -1)
}

internal fun createDeleteCommand(req: SolrQueryRequest) = DeleteUpdateCommand(req).apply {
    commitWithin = req.params.getInt("commitWithin", -1)
}
