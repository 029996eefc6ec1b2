package com.telteno.fspms.service.syslog.clients;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Sends each event as one datagram; nothing confirms delivery, so failures at the receiver go
 * unnoticed.
 */
public class UdpSyslogClient extends AbstractSyslogClient {
	// Default UDP port(514) for sending separate log events
	public static final int UDP_DEFAULT_PORT = 514;

	// Resolved IP address for syslog server host
	private volatile InetAddress inetAddress;

	// Datagram socket to be used for sending datagram packages
	private DatagramSocket socket;

	/**
	 * The constructor.
	 *
	 * @param hostname The name of the syslog server host
	 * @param port The port of the syslog server host
	 */
	public UdpSyslogClient(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	protected int getDefaultPort() {
		return UDP_DEFAULT_PORT;
	}

	@Override
	protected void tryResolvePeerIfNeeded() throws UnknownHostException {
		// The address is resolved once and cached for the life of the client, so a later DNS
		// change is not picked up.
		if (inetAddress == null) {
			inetAddress = InetAddress.getByName(hostname);
		}
	}

	@Override
	protected void tryOpenChannelIfNeeded() throws SocketException {
		if (socket == null) {
			socket = new DatagramSocket();
		}
	}

	@Override
	public void shutdown() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	protected void writeMessage(String message) throws IOException {
		// No delimiter is appended because each datagram already carries exactly one message.
		byte[] payload = message.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(payload, payload.length, inetAddress, port));
	}
}
