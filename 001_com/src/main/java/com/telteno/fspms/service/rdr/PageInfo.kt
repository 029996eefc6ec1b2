/*
 * Page size limit plus an optional cursor that defaults to null.
 */
package com.telteno.fspms.service.rdr

data class PageInfo(val limit: Int, val cursor: String? = null)
