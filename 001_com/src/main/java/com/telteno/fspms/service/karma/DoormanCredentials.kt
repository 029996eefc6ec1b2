package com.telteno.fspms.service.karma

import org.apache.commons.codec.digest.DigestUtils
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

/**
 * The doorman account that requests CPA tokens, from the doormanUser and doormanPassword
 * properties; the doorman takes the password as its SHA-1 (hex).
 */
@Component
class DoormanCredentials(
    @Value("\${doormanUser:}") val userName: String,
    @Value("\${doormanPassword:}") password: String
) {
    /**
     * An unset doormanPassword is hashed like any other value rather than left empty. The plain
     * password is not kept in a property.
     */
    val encodedPassword: String = DigestUtils.sha1Hex(password)
}
