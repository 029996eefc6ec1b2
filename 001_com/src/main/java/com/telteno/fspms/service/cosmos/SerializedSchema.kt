package com.telteno.fspms.service.cosmos

import io.netty.buffer.ByteBuf

/**
 * Container for handling the JSON created from Cosmos schema.
 *
 * @param schemaParts The ByteBufs for schema parts that may be edited per different linking strategy.
 * @param buffer The buffer backing all [schemaParts].
 */
internal data class SerializedSchema(
  private val buffer: ByteBuf,
  val schemaParts: List<SchemaPart>
) {
  /**
   * Releases the single buffer shared by every part and slice, so no schema part may be read after
   * this call.
   */
  fun release() {
    buffer.release()
  }
}
