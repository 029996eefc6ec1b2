/*
 * Scales an integer setting up by a fixed multiplier, e.g. 5 times 60 writes 300.
 */
package com.telteno.fspms.service.cosmos.generators

class MultiplyingIntegerGenerator(sourceOid: String, targetOid: String, private val multiplier: Int) : IntegerGenerator(sourceOid, targetOid) {
  override fun transformValue(value: Long) = value * multiplier
}
