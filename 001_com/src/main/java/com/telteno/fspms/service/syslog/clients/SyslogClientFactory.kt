/*
 * Maps a configured syslog forwarding protocol to a new client for the given host and port.
 */
package com.telteno.fspms.service.syslog.clients

import com.telteno.fspms.api.alerts.SyslogForwardingConfig

/**
 * Each call builds a fresh client; other protocol values throw RuntimeException.
 */
fun createClient(protocol: SyslogForwardingConfig.Protocol, hostname: String, port: Int): SyslogClient =
    when (protocol) {
        SyslogForwardingConfig.Protocol.TCP -> TcpSyslogClient(hostname, port)
        SyslogForwardingConfig.Protocol.UDP -> UdpSyslogClient(hostname, port)
        SyslogForwardingConfig.Protocol.TLS -> TlsSyslogClient(hostname, port)
        else -> throw RuntimeException("Unknown protocol type: $protocol")
    }
