package com.telteno.psp.backend.missingupdates

/**
 * Missing updates that hosts started or stopped reporting in one status batch.
 * added: host id to (update id to discovery time in epoch milliseconds);
 * removed: host id to ids of updates no longer reported as missing.
 */
data class MissingUpdateChangedEvent(
    val added: Map<Long, Map<Int, Long>>,
    val removed: Map<Long, List<Int>>
)
