/*
 * Export writer: startFacet and then write(facet) for each batch, or startDocuments(fields) and
 * then write(fields, doc) for each document.
 */
package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.Facet
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchField

abstract class Serializer {
    abstract fun startFacet()
    abstract fun write(facet: Facet)
    abstract fun startDocuments(fields: List<SearchField>)
    abstract fun write(fields: List<SearchField>, doc: SearchDocument)
}
