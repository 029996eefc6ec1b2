package com.telteno.fspms.service.rdr

import java.time.Instant

data class OneIdAccessToken(val token: String, val expiresAt: Instant?) {

	/**
	 * Returns true if this token has expired.
	 *
	 * @param instant point in time for token expiration check.
	 *
	 * @return [true] if [expiresAt] timestamp is before the specified [instant],
	 * [false] otherwise.
	 */
	fun isExpired(instant: Instant) = expiresAt?.isBefore(instant) ?: false

}
