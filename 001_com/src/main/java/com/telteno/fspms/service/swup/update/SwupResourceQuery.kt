/*
 * Describes a SWUP update resource to fetch: its URI, an id computed from that URI, and an
 * optional update digest, update id and delivery mode.
 */
package com.telteno.fspms.service.swup.update

import com.telteno.common.lang.Entity
import com.telteno.fspms.hostinterface.SwupUpdateDelivery

import java.net.URI

import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

/**
 * Identifier for getting SWUP update resource
 */
data class SwupResourceQuery(
        val uri: URI,
        val resourceId: String,
        val fsUpdateDigest: String?,
        val fsUpdateId: Int?,
        val updateDelivery: SwupUpdateDelivery?
) : Entity<String> {

    /**
     * Exposes the URI-derived resource id as the entity id, so queries for the same URI share one
     * id.
     */
    override val id: String
        get() = resourceId

    val isManualDelivery: Boolean
        get() = updateDelivery == SwupUpdateDelivery.MANUAL

    // Resource id is the hex SHA-256 of the ASCII form of the URI
    constructor(uri: URI, digest: String?, fsUpdateId: Int?, updateDelivery: SwupUpdateDelivery?)
            : this(uri,
            Hex.encodeHexString(DigestUtils.sha256(uri.toASCIIString())),
            digest, fsUpdateId, updateDelivery)

    /**
     * Leaves digest, update id and delivery null, so isManualDelivery is false.
     */
    constructor(uri: URI) : this(uri, null, null, null)
}
