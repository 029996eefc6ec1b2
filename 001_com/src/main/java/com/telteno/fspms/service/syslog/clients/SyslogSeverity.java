package com.telteno.fspms.service.syslog.clients;

/**
 * Syslog message severities (RFC 5424) that alerts are forwarded with; the code goes into the
 * priority of the message header.
 */
public enum SyslogSeverity {
    /**
     * The codes follow RFC 5424 numbering and must not be renumbered; 5 is not used here.
     */
    ALERT(1),
    CRITICAL(2),
    ERROR(3),
    WARN(4),
    INFO(6);

    private final int code;

    SyslogSeverity(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
