/*
 * Contract for sending one syslog event and releasing the client's connection.
 */
package com.telteno.fspms.service.syslog.clients;

import java.io.IOException;

public interface SyslogClient {
	void log(SyslogSeverity priority, String serverName, long timeStamp, String message) throws IOException;

	void shutdown();
}
