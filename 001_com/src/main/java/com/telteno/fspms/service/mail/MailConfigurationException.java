package com.telteno.fspms.service.mail;

/**
 * The mail server configuration is missing or unusable, so no mail sender can be created.
 * Unchecked: it comes out of Kotlin factories that do not all declare it, and callers catch it
 * apart from delivery failures.
 */
public class MailConfigurationException extends RuntimeException {

    /**
     * Only a message is carried, no cause, so the message has to say what is wrong.
     */
    public MailConfigurationException(String message) {
        super(message);
    }
}
