/*
 * Scales an integer setting down with truncating Long division, e.g. 90 divided by 60 writes 1.
 */
package com.telteno.fspms.service.cosmos.generators

class DividingIntegerGenerator(sourceOid: String, targetOid: String, private val divisor: Int) : IntegerGenerator(sourceOid, targetOid) {
  override fun transformValue(value: Long) = value / divisor
}
