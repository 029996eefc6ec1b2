package com.telteno.fspms.service.mail

/**
 * Fired when the mail configuration is updated.
 */
object MailServerConfigUpdatedEvent
