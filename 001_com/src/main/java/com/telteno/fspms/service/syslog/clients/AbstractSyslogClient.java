/*
 * Formats each event as one syslog line and hands it to a transport-specific subclass. log checks
 * its arguments, then asks the subclass to resolve the host and to open its channel, in that
 * order. It then builds the line with prepareMessage and passes it to writeMessage. Subclasses
 * supply the default port and those three transport steps.
 */
package com.telteno.fspms.service.syslog.clients;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.users.Language;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public abstract class AbstractSyslogClient implements SyslogClient {
	/**
	 * Sentinel port value; the constructor replaces it with the subclass's getDefaultPort().
	 */
	public static final int DEFAULT_PORT = -1;
	private static final int FACILITY_AUTH = 4;
	private static final int MAX_PACKET_LENGTH = 64 * 1024;
	/**
	 * Renders timestamps in UTC with English month names and the day space-padded to two
	 * characters, e.g. "Jan  5 13:04:09".
	 */
	private static final DateTimeFormatter syslogDateTimeFormatter =
			DateTimeFormatter
					.ofPattern("MMM ppd HH:mm:ss")
					.withLocale(Language.EN.getLocale())
					.withZone(ZoneOffset.UTC);

	protected final String hostname;
	protected final int port;
	protected AbstractSyslogClient(String hostname, int port) {
		// getDefaultPort runs here, during superclass construction, so overrides must not depend
		// on subclass instance fields. The range check covers both explicit and default ports,
		// although the message shows the argument as it was passed.
		this.port = port == DEFAULT_PORT ? getDefaultPort() : port;
		if (this.port < 1 || this.port > 65535)
			throw new IllegalArgumentException("Port out of range: " + port);
		this.hostname = hostname;
	}

	protected abstract int getDefaultPort();

	private void prepareConnection() throws IOException {
		tryResolvePeerIfNeeded();
		tryOpenChannelIfNeeded();
	}

	protected abstract void tryResolvePeerIfNeeded() throws UnknownHostException;

	protected abstract void tryOpenChannelIfNeeded() throws IOException;

	@Override
	public void log(SyslogSeverity priority, String serverName, long timeStamp, String message) throws IOException {
		Objects.requireNonNull(priority);
		Objects.requireNonNull(serverName);
		Objects.requireNonNull(message);
		// The connection is prepared on every call, and each subclass decides whether anything
		// needs redoing.
		prepareConnection();
		writeMessage(prepareMessage(priority, serverName, timeStamp, message));
	}

	protected abstract void writeMessage(String message) throws IOException;

	/**
	 * Constructs the deliverable message from the received log event properties.
	 *
	 * @param priority Priority/severity of the log event
	 * @param serverName The name of the product, for whom the log is generated
	 * @param message The message of the log event
	 * @return The constructed complete message
	 */
	String prepareMessage(SyslogSeverity priority, String serverName, long timeStamp, String message) {
		String syslogHeader = getSyslogHeader(priority, timeStamp, serverName);
		String messageString = String.format("%s %s", syslogHeader, message);
		// Flattened to a single line so line-delimited transports see exactly one event; the
		// length cap counts characters, not UTF-8 bytes.
		String singleLine = StringUtils.convertToSingleLine(messageString);
		if (singleLine.length() > MAX_PACKET_LENGTH)
			return singleLine.substring(0, MAX_PACKET_LENGTH);
		return singleLine;
	}

	private String getSyslogHeader(SyslogSeverity priority, long timeStamp, String serverName) {
		// The facility is shifted left three bits and the severity is added: with facility 4 and a
		// severity code of 3 the tag is (4 << 3) + 3 = <35>.
		String syslogPriorityTag = "<" + ((FACILITY_AUTH << 3) + priority.getCode()) + ">";
		String timestamp = syslogDateTimeFormatter.format(Instant.ofEpochMilli(timeStamp));
		return String.format("%s%s %s", syslogPriorityTag, timestamp, serverName);
	}
}
