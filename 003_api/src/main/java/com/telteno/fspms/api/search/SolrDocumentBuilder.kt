/*
 * Sink interface for building Solr documents from ids and field values.
 */
package com.telteno.fspms.api.search

interface SolrDocumentBuilder {
    fun skipped()
    fun startDocument(type: String, id: String)
    /**
     * A numeric id is joined to its type with a dot, so type "host" and id 5 give "host.5".
     */
    fun startDocument(type: String, id: Long) = startDocument(type, type +"."+ id)
    fun field(field: SearchField, value: String?)
    fun field(field: SearchField, value: List<String>?)
    fun endDocument()
    fun lastId(id: Long)
}
