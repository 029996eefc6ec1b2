/*
 * Accumulates Solr input documents from SolrDocumentBuilder callbacks for one chunk of records.
 * Each record starts with startDocument, receives values through field, and ends with endDocument,
 * or is only counted through skipped. Both paths raise retrieved, which lastChunk compares with
 * chunkSize. Each document also gets a FIELDS entry naming its populated non-ID fields, and build
 * returns the live list itself.
 */
package com.telteno.fspms.service.search.index

import com.telteno.common.account.NodePathUtils
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SolrDocumentBuilder
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.SolrInputField

class SolrDocumentListBuilder(private val chunkSize: Int = 1000) : SolrDocumentBuilder {
    private val docs = ArrayList<SolrInputDocument>(chunkSize)
    /**
     * Set by startDocument, so calling field or endDocument before it throws.
     */
    private lateinit var doc: SolrInputDocument
    private lateinit var fields: HashSet<String>
    private var retrieved = 0
    private var _lastId = 0L
    /**
     * With chunkSize 1000, 998 kept plus 1 skipped gives 999, so this is true.
     */
    val lastChunk: Boolean get() = retrieved < chunkSize
    val retrievedAnything: Boolean get() = retrieved > 0
    val lastId: Long get() = _lastId

    override fun lastId(id: Long) {
        _lastId = id
    }

    override fun startDocument(type: String, id: String) {
        doc = SolrInputDocument()
        fields = HashSet()
        field(CommonField.TYPE, type)
        field(CommonField.ID, id)
    }

    override fun field(field: SearchField, value: String?) {
        val name = field.fieldName
        // Null or blank values add nothing and are left out of FIELDS.
        if (value != null && !value.isBlank()) {

            var f = doc[name]
            if (f != null) {
                // A repeated field gains extra values, and DOMAIN_ID values go through
                // NodePathUtils.extractIdsAsList first.
                f.addValue(if (field === CommonField.DOMAIN_ID) NodePathUtils.extractIdsAsList(value) else value)
            } else {
                f = SolrInputField(name)

                f.value =
                        if (field === CommonField.DOMAIN_ID)
                            NodePathUtils.extractIdsAsList(value)
                        else value
                doc[name] = f

            }
            if (field !== CommonField.ID) fields.add(name)
        }
    }

    override fun field(field: SearchField, value: List<String>?): Unit = value?.forEach { field(field, it) } ?: Unit

    override fun endDocument() {
        if (fields.isNotEmpty()) {
            val fieldName = CommonField.FIELDS.fieldName
            val f = SolrInputField(CommonField.FIELDS.fieldName)
            f.value = fields
            doc[fieldName] = f
        }
        docs.add(doc)
        retrieved++
    }

    override fun skipped() {
        retrieved++
    }

    fun build(): ArrayList<SolrInputDocument> = docs
}
