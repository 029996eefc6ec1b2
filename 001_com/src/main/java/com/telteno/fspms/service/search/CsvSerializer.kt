/*
 * Writes search output as delimited text: a facet gives a Value,Count header and then one row per
 * bucket, while documents give a header of trimmed field names and then one row each.
 */
package com.telteno.fspms.service.search

import com.telteno.common.util.csv.CsvWriter
import com.telteno.fspms.api.search.Facet
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchField
import java.io.Writer

internal class CsvSerializer(writer: Writer, delimiter: Char) : Serializer() {

    private val csv = CsvWriter(writer, delimiter)

    override fun startFacet() {
        csv.writeFields("Value", "Count")
    }

    override fun write(facet: Facet) {
        facet.buckets.forEach {
            csv.writeFields(it.value, it.count)
        }
    }

    override fun startDocuments(fields: List<SearchField>) {
        csv.writeFields(fields.map { it.trimmedFieldName })
    }

    override fun write(fields: List<SearchField>, doc: SearchDocument) {
        // Maps the same field list as the header, keeping columns aligned.
        csv.writeFields(fields.map { doc.getRawStringValue(it) })
    }
}
