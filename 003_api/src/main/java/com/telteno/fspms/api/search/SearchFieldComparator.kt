/*
 * Orders fields by their position in allFields. Unlisted fields get index -1 and sort first.
 */
package com.telteno.fspms.api.search

object SearchFieldComparator : Comparator<SearchField> {
  override fun compare(f1: SearchField, f2: SearchField) = allFields.indexOf(f1) - allFields.indexOf(f2)
}
