/*
 * Produces a Spring JavaMailSenderImpl for sending mail.
 */
package com.telteno.fspms.service.mail;

import org.springframework.mail.javamail.JavaMailSenderImpl;

public interface MailSenderFactory {
    JavaMailSenderImpl createMailSender();
}
