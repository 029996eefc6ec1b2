/*
 * Shared do-nothing client: log discards every event and shutdown does nothing, so it can stand
 * wherever a SyslogClient is required but nothing should be sent.
 */
package com.telteno.fspms.service.syslog.clients;

public final class NopSyslogClient implements SyslogClient {
	private static final SyslogClient INSTANCE = new NopSyslogClient();

	public static SyslogClient nopSyslogClient() {
		return INSTANCE;
	}

	private NopSyslogClient() {
	}

	@Override
	public void log(SyslogSeverity priority, String serverName, long timeStamp, String message) {
	}

	@Override
	public void shutdown() {
	}
}
