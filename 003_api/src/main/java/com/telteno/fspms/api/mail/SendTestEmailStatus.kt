package com.telteno.fspms.api.mail

import java.io.Serializable

/**
 * Outcome of sending a test mail, with the message to show to the administrator.
 */
data class SendTestEmailStatus(val success: Boolean, val message: String) : Serializable {
    companion object {
        /**
         * Keep this value so serialized instances stay readable after compatible changes.
         */
        private const val serialVersionUID = 4264917460117732391L

        /**
         * JvmStatic lets Java callers call createSuccess and createFailure without going through
         * Companion.
         */
        @JvmStatic
        fun createSuccess(message: String) = SendTestEmailStatus(true, message)

        @JvmStatic
        fun createFailure(message: String) = SendTestEmailStatus(false, message)
    }
}
