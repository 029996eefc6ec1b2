/*
 * Sends messages through Spring's JavaMailSender. sendMessage creates a MIME message wrapped in
 * MimeMessageWrapper, sets the configured sender address, lets the caller's composer fill it in,
 * then sends it. A send failure for this message becomes UnableToDeliverException when it names
 * addresses, and a plain MessagingException otherwise.
 */
package com.telteno.fspms.service.mail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.security.util.InMemoryResource;

public class JavaApiMailSender implements com.telteno.fspms.service.mail.MailSender {

	private final JavaMailSender delegate;
	private final String mailFrom;


	public JavaApiMailSender(JavaMailSender mailSender, String mailFrom) {
		this.delegate = mailSender;
		this.mailFrom = mailFrom;
	}

	@Override
	public void sendMessage(MessageComposer messageComposer) throws MessagingException, UnableToDeliverException {
		MimeMessageWrapper message = newMessage(delegate);
		message.setFrom(mailFrom);
		messageComposer.compose(message);
		try {
			delegate.send(message.mimeMessage);
		} catch (MailSendException e) {
			// Only the failure recorded for this message is examined, looked up in the exception's
			// failed-messages map.
			unableToDeliver(e.getFailedMessages().get(message.mimeMessage));
		}
	}

	private void unableToDeliver(Exception ex) throws MessagingException, UnableToDeliverException {
		// Any cause other than SendFailedException, including a missing map entry, is wrapped in
		// MessagingException.
		if (ex instanceof SendFailedException) {
			throw new UnableToDeliverException(ex, getUndeliveredAddresses(((SendFailedException)ex)));
		} else {
			throw new MessagingException("Failed to send message", ex);
		}
	}

	private List<String> getUndeliveredAddresses(SendFailedException ex) {
		// Either array may be null, so both are normalized first; invalid addresses come before
		// valid unsent ones, each turned into a string with toString.
		Address[] invalid = ArrayUtils.nullToEmpty(ex.getInvalidAddresses(), Address[].class);
		Address[] unsent = ArrayUtils.nullToEmpty(ex.getValidUnsentAddresses(), Address[].class);
		return Stream.concat(Arrays.stream(invalid), Arrays.stream(unsent))
				.map(Object::toString)
				.collect(Collectors.toList());
	}

	private MimeMessageWrapper newMessage(JavaMailSender mailSender) throws MessagingException {
		MimeMessage message = mailSender.createMimeMessage();
		return new MimeMessageWrapper(message);
	}

	private static class MimeMessageWrapper implements com.telteno.fspms.service.mail.MailSender.Message {
		private final MimeMessage mimeMessage;
		private final MimeMessageHelper helper;

		public MimeMessageWrapper(MimeMessage mimeMessage) throws MessagingException {
			this.mimeMessage = mimeMessage;
			// Multipart mode is required for addAttachment, and the helper encodes text and
			// subject as UTF-8.
			helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
		}

		@Override
		public Message setText(String text) throws MessagingException {
			helper.setText(text);
			return this;
		}

		@Override
		public Message setHtml(String html) throws MessagingException {
			helper.setText(html, true); // true = isHtml
			return this;
		}

		@Override
		public Message setSubject(String text) throws MessagingException {
			helper.setSubject(text);
			return this;
		}

		@Override
		public Message addAttachments(Map<String, byte[]> attachments) throws MessagingException {
			for (Map.Entry<String, byte[]> entry : attachments.entrySet()) {
				helper.addAttachment(entry.getKey(), new InMemoryResource(entry.getValue()));
			}
			return this;
		}

		@Override
		public com.telteno.fspms.service.mail.MailSender.Message addRecipients(List<String> addresses) throws MessagingException {
			for (String recipient : addresses) {
				try {
					helper.addTo(recipient);
				} catch (AddressException ignored) {
					// malformed addresses are skipped
				}
			}
			return this;
		}

		@Override
		public com.telteno.fspms.service.mail.MailSender.Message setFrom(String sender) throws MessagingException {
			helper.setFrom(sender);
			return this;
		}

		@Override
		public com.telteno.fspms.service.mail.MailSender.Message addRecipient(String address) throws MessagingException {
			helper.addTo(address);
			return this;
		}

	}
}
