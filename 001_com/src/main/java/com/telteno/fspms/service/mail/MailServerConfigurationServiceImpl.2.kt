package com.telteno.fspms.service.mail

/**
 * Key under which the mail server configuration is stored and looked up.
 */
const val MAIL_SERVER_CONFIG = "fspms.mail.config"
