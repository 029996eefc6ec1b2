/*
 * Pairs a customer id with its API key as one value.
 */
package com.telteno.fspms.service.rdr

data class RdrCustomerToken(val customerId: String
							, val apiKey: String)
