/*
 * Sends each event as a newline-terminated UTF-8 line over a TLS socket limited to the cipher
 * suites and protocols from TlsSettings. The socket is created and handshaken lazily on the first
 * log call and kept for later calls. After a handshake timeout or a failed write it is closed and
 * cleared, so the next call starts over.
 */
package com.telteno.fspms.service.syslog.clients;

import com.telteno.common.http.TlsSettings;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.TrustStoreSocketFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsSyslogClient extends AbstractSyslogClient {
	private static final String DELIMITER = "\n";
	private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
	private static final int TLS_DEFAULT_PORT = 6514;
	/**
	 * Milliseconds. It is applied as the socket read timeout, so it bounds the handshake and also
	 * stays in force for the socket afterwards.
	 */
	private static final int HANDSHAKE_TIMEOUT = 20000;

	private SSLSocket socket;

	protected TlsSyslogClient(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	protected int getDefaultPort() {
		return TLS_DEFAULT_PORT;
	}

	@Override
	protected void tryResolvePeerIfNeeded() throws UnknownHostException {
		InetAddress.getByName(hostname);
	}

	@Override
	protected void tryOpenChannelIfNeeded() throws IOException {
		if (socket == null) {
			SSLSocket sslSocket = (SSLSocket) TrustStoreSocketFactory.getDefault().createSocket(hostname, port);
			sslSocket.setEnabledCipherSuites(TlsSettings.jsseEnabledCipherSuites());
			sslSocket.setEnabledProtocols(TlsSettings.enabledProtocols());
			sslSocket.setSoTimeout(HANDSHAKE_TIMEOUT);
			// Assigned before the handshake so that clearSocket can close it if the handshake
			// times out.
			socket = sslSocket;
			try {
				socket.startHandshake();
			} catch (SocketTimeoutException ex) {
				logger.error("Handshake timeout");
				clearSocket();
				throw ex;
			}
		}
	}

	@Override
	protected void writeMessage(String message) throws IOException {
		// With no open socket the message is dropped without an error.
		if (socket != null) {
			try {
				byte[] payload = (message + DELIMITER).getBytes(StandardCharsets.UTF_8);
				OutputStream outputStream = socket.getOutputStream();
				outputStream.write(payload);
				outputStream.flush();
			} catch (IOException ex) {
				clearSocket();
				throw ex;
			}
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
			} catch (IOException ex) {
				// Close failures are only logged; the field is still cleared so the next call
				// reconnects.
				logger.error("Clearing socket failed", ex);
			}
			socket = null;
		}
	}
}
