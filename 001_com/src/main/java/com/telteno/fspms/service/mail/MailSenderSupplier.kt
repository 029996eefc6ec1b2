/*
 * Declares a factory for MailSender that may throw MailConfigurationException.
 */
package com.telteno.fspms.service.mail

interface MailSenderSupplier {
    @Throws(MailConfigurationException::class)
    fun create(): MailSender
}
