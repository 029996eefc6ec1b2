package com.telteno.fspms.service.search

import com.telteno.fspms.api.search.SearchField

// Maps a search field to its field name.
internal object SearchServiceImplAddReturnFieldsForRelatedDocsClosure1x1x1 : (SearchField) -> CharSequence {
    /**
     * Used to join return field names into one string.
     */
    override fun invoke(it: SearchField): CharSequence = it.fieldName
}
