/*
 * Appends one setting's JSON fragments to a response buffer list: its opening bytes, its default
 * value (the policy's override if there is one) and, optionally, a readonly property.
 */
package com.telteno.fspms.service.cosmos

import io.netty.buffer.ByteBuf
import org.springframework.core.io.buffer.DataBuffer

data class SchemaSetting(
        val oid: String,
        private val beginning: ByteBuf,
        private val default: ByteBuf,
        val defaultReadOnly: Boolean
) {
    /**
     * A null override falls back to the serialized default or to defaultReadOnly.
     */
    fun addOverrides(overriddenDefault: ByteBuf?, overriddenReadOnly: Boolean?, buffers: MutableList<DataBuffer>) {
        val default = overriddenDefault ?: default
        val readOnly = overriddenReadOnly ?: defaultReadOnly

        val beginningDataBuffer = beginning.toDataBuffer()
        // A comma directly after an opening brace would make invalid JSON, so it is dropped
        if (buffers.lastOrNull { it.readableByteCount() > 0 }.endsWithCurlyBrace() && beginningDataBuffer.startsWithComma()) {
            if (beginningDataBuffer.readableByteCount() > 1) {
                buffers += beginningDataBuffer.removeComma()
            }
        } else {
            buffers += beginningDataBuffer
        }

        buffers += default.toDataBuffer()

        if (readOnly) {
            buffers += readOnlyPropertyBuffer.toDataBuffer()
        }
    }

    /**
     * The caller passes only non-empty buffers, so the last readable byte exists; null gives
     * false.
     */
    private fun DataBuffer?.endsWithCurlyBrace(): Boolean =
            this?.getByte(readPosition() + readableByteCount() - 1) == '{'.toByte()

    private fun DataBuffer.startsWithComma(): Boolean =
            getByte(readPosition()) == ','.toByte()

    private fun DataBuffer.removeComma(): DataBuffer = slice(readPosition() + 1, readableByteCount() - 1)
}
