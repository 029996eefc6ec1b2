/*
 * Holds a schema part's settings and the fixed bytes that follow them.
 */
package com.telteno.fspms.service.cosmos

import io.netty.buffer.ByteBuf
import java.util.ArrayList

data class SchemaPart(val oid: String? = null) {
    val schemaSettings: ArrayList<SchemaSetting> = arrayListOf()
    lateinit var tail: ByteBuf
}
