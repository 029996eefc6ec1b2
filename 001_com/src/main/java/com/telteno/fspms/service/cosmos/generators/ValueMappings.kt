/*
 * These lookups turn "1"/"0" strings into booleans, with either polarity.
 */
package com.telteno.fspms.service.cosmos.generators

val ONE_IS_TRUE = mapOf("1" to true, "0" to false)

val ZERO_IS_TRUE = mapOf("0" to true, "1" to false)
