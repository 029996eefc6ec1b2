/*
 * Sends each event over a persistent TCP socket as one UTF-8 line ending in a newline. The socket
 * is opened lazily on first use and discarded after a failed write, so the next log call
 * reconnects.
 */
package com.telteno.fspms.service.syslog.clients;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class TcpSyslogClient extends AbstractSyslogClient {
	public static final int TCP_DEFAULT_PORT = 515;
	public static final String DELIMITER = "\n";

	private Socket socket;

	protected TcpSyslogClient(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	protected int getDefaultPort() {
		return TCP_DEFAULT_PORT;
	}

	@Override
	protected void tryResolvePeerIfNeeded() throws UnknownHostException {
		// The resolved address is discarded; the call only makes an unresolvable host fail with
		// UnknownHostException before a socket is attempted.
		InetAddress.getByName(hostname);
	}

	@Override
	protected void tryOpenChannelIfNeeded() throws IOException {
		if (socket == null)
			socket = new Socket(hostname, port);
	}

	@Override
	protected void writeMessage(String message) throws IOException {
		try {
			byte[] payload = (message + DELIMITER).getBytes(StandardCharsets.UTF_8);
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(payload);
			outputStream.flush();
		} catch (IOException e) {
			// Dropping the broken socket lets tryOpenChannelIfNeeded open a new one on the next
			// call.
			clearSocket();
			throw e;
		}
	}

	@Override
	public void shutdown() {
		clearSocket();
	}

	private void clearSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			socket = null;
		}
	}
}
