/*
 * Holds a domain id with its source and target paths, compared by value.
 */
package com.telteno.fspms.domain

data class DomainMove(val domainId: Long, val sourcePath: String, val targetPath: String)
