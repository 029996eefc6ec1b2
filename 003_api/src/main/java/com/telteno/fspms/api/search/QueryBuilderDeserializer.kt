/*
 * Lets the wrapped Jackson deserializer build the QueryBuilder, then removes every UnknownField
 * reference from it in place. The pruning covers filters, return fields, the related-document
 * field map, sorting and facets, then recurses into each child builder.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer

internal class QueryBuilderDeserializer(delegate: JsonDeserializer<*>) : DelegatingDeserializer(delegate) {

    override fun newDelegatingInstance(newDelegatee: JsonDeserializer<*>?): JsonDeserializer<*> {
        return QueryBuilderDeserializer(_delegatee)
    }

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): QueryBuilder {
        // The cast assumes the delegate produces a QueryBuilder; any other result throws
        // ClassCastException.
        val queryBuilder = super.deserialize(p, ctxt) as QueryBuilder
        removeUnknownFields(queryBuilder)
        return queryBuilder
    }

    // Strips every reference to UnknownField from the builder and, recursively, from its children
    private fun removeUnknownFields(queryBuilder: QueryBuilder) {
        queryBuilder.filters.removeAll { (field) -> field == UnknownField }
        (queryBuilder.negativeFilters as MutableList).removeAll { (field) -> field == UnknownField }

        queryBuilder.returnFields.removeAll { it == UnknownField }
        queryBuilder.returnFieldsForRelatedDocs.remove(UnknownField)
        // Entries are removed through the iterator so the map can change during the walk; a list
        // like [UnknownField] becomes empty, so its whole entry is dropped.
        queryBuilder.returnFieldsForRelatedDocs.entries.iterator().apply {
            while (hasNext()) {
                next().apply {
                    value.removeAll { it == UnknownField }
                    if (value.isEmpty()) remove()
                }
            }
        }

        queryBuilder.sorting.removeAll { it.field == UnknownField }

        removeUnknownFacets(queryBuilder.facets)

        queryBuilder.children.forEach { removeUnknownFields(it.queryBuilder) }
    }

    private fun removeUnknownFacets(facets: MutableList<FacetConfigBuilder>) {
        facets.iterator().apply {
            while (hasNext()) {
                val facet = next()
                // A facet on UnknownField is dropped together with all its nested facets; kept
                // facets are pruned recursively.
                if (facet.field == UnknownField) {
                    remove()
                } else {
                    removeUnknownFacets(facet.nestedFacets)
                }
            }
        }
    }
}
