/*
 * Turns a possibly null facet into an insertion-ordered value-to-count map.
 */
package com.telteno.fspms.api.search

fun Facet?.toMap(): Map<String, Long> =
        linkedMapOf<String, Long>().apply {
            this@toMap?.buckets?.forEach { put(it.value, it.count) }
        }
