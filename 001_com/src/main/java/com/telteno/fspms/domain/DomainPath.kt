/*
 * Pairs a node path with its parent's display path, compared by value.
 */
package com.telteno.fspms.domain

data class DomainPath(val nodePath: String, val parentDisplayPath: String)
