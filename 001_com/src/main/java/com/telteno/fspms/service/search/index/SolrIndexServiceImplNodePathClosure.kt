/*
 * Maps a Domain to the string form of its id property.
 */
package com.telteno.fspms.service.search.index

import com.telteno.fspms.api.domain.Domain

internal object SolrIndexServiceImplNodePathClosure : (Domain) -> CharSequence {
    override fun invoke(domain: Domain): CharSequence = domain.id.toString()
}
