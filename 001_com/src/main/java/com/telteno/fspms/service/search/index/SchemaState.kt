/*
 * Pairs a revision number with a list of field names.
 */
package com.telteno.fspms.service.search.index

data class SchemaState(val revision: Int, val fields:List<String>)
