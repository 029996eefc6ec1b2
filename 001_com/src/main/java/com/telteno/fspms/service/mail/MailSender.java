/*
 * Abstraction for sending one message: the caller passes a MessageComposer that fills in a fluent
 * Message created by the sender. sendMessage reports addresses that could not be reached as
 * UnableToDeliverException and other failures as MessagingException.
 */
package com.telteno.fspms.service.mail;

import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

public interface MailSender {

	void sendMessage(MessageComposer messageComposer) throws MessagingException, UnableToDeliverException;

	interface MessageComposer {
		void compose(Message message) throws MessagingException;
	}

	interface Message {
		Message setFrom(String sender) throws MessagingException;
		Message addRecipient(String address) throws MessagingException;
		Message addRecipients(List<String> addresses) throws MessagingException;
		Message setText(String text) throws MessagingException;
		Message setHtml(String html) throws MessagingException;
		Message setSubject(String subject) throws MessagingException;
		Message addAttachments(Map<String, byte[]> attachments) throws MessagingException;
	}

}
