/*
 * Holds client credentials. oneIdAuthToken Base64-encodes the ASCII bytes of
 * clientId:clientSecret, which is the form HTTP Basic authentication uses.
 */
package com.telteno.fspms.service.rdr

import com.telteno.common.lang.StringUtils

import java.util.Base64

data class OneIdCredentials(val clientId: String,
							val clientSecret: String,
							val grantType: String,
							val scope: String) {

	fun oneIdAuthToken(): String = StringUtils.getAsciiString(Base64.getEncoder().encode(StringUtils.getAsciiBytes("$clientId:$clientSecret")))

}
