package com.telteno.fspms.proxy

/**
 * Reverse proxy has two exposed ports: one is HTTP another one is HTTPS.
 *
 * @property portOid SNMP OID that identifies port number.
 * @property portBusyOid SNMP OID that identifies whether port is busy or not.
 */
enum class PortType(val portOid: String, val portBusyOid: String) {
    /**
     * Each constant pairs the OID holding the port number with the OID holding its busy flag.
     */
    HTTP("pmp.http_port.number", "pmp.http_port.busy"),
    HTTPS("pmp.https_port.number", "pmp.https_port.busy");
}
