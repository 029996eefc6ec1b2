/*
 * Exercises the host alert upload. A host posts an INI-style alert file to the FSMS UploadPackage
 * command, with Type=6 and its identity in the query. The server stores the alert against the host
 * and answers with the stored id plus ".trp". Syslog forwarding then sends the alert to a loopback
 * UDP socket. A second case checks the 400 messages for malformed files and the 404 for an unknown
 * identity. alertFile and upload are static so that EmailAlertForwardingTest can reuse them.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.syslog.SyslogAlertService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A host uploads an alert file (FSMS protocol, UploadPackage Type=6); the alert is stored and the
 * syslog forwarding sends it to a UDP receiver.
 */
class HostAlertUploadTest {

    private final AlertServer server = AlertServer.get();

    /**
     * Builds a file with one alert in a [Properties0] section, using CRLF line ends. Only Severity
     * and Time vary. Param0 and Param1 fill in the message text the tests look for, "Installation
     * of Client Security failed: disk full".
     */
    static String alertFile(int severity, long timeSeconds) {
        return "[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\nTrapNumber=51\r\nSeverity=" + severity
                + "\r\nTime=" + timeSeconds + "\r\nTrapCount=1\r\nParam0=Client Security\r\nParam1=disk full\r\n";
    }

    /**
     * The identity goes into the query without escaping, so callers pass plain identifiers only.
     */
    static HttpResponse<String> upload(AlertServer server, String identity, String content) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url(
                        "/fsms/fsmsh.dll?FSMSCommand=UploadPackage&Type=6&Identity0=" + identity)))
                .POST(HttpRequest.BodyPublishers.ofString(content)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void uploadedAlertIsStoredAndForwardedToSyslog() throws Exception {
        long hostId = server.addHost(server.rootDomainId(), "upload-host", "upload-host-uid");
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(10_000);
            server.bean(SyslogAlertService.class).setConfig(new SyslogForwardingConfig(true,
                    "127.0.0.1:" + receiver.getLocalPort(), SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.RFC3164));

            HttpResponse<String> response = upload(server, "upload-host-uid", alertFile(3, 1_700_000_000L));

            assertEquals(200, response.statusCode(), response.body());
            List<Map<String, Object>> stored = server.storedAlerts(hostId);
            assertEquals(1, stored.size());
            // The response body is the stored row's ID followed by ".trp".
            assertEquals(stored.get(0).get("ID") + ".trp", response.body());
            // Time is in seconds in the file and stored in milliseconds: 1_700_000_000 × 1000 =
            // 1_700_000_000_000.
            assertEquals(1_700_000_000_000L, ((Number) stored.get(0).get("TIME")).longValue());

            // Forwards in the calling thread; the reports are not checked in this test.
            server.bean(SyslogAlertForwarder.class).forwardAllConfigurations();
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.startsWith("<35>Nov 14 22:13:20 "), message);
            // The alert's title appears before the structured data, and the full message text and
            // the host identity (uid) appear inside it.
            assertTrue(message.contains("Installation failed [alertMeta@0 "), message);
            assertTrue(message.contains("message=\"Installation of Client Security failed: disk full\""), message);
            assertTrue(message.contains("uid=\"upload-host-uid\""), message);
        } finally {
            server.disableSyslog();
        }
    }

    @Test
    void malformedAlertFilesAndUnknownHostsAreRefused() throws Exception {
        long hostId = server.addHost(server.rootDomainId(), "bad-file-host", "bad-file-host-uid");

        // Removing the Severity line leaves an otherwise valid file, so the missing entry is the
        // only fault.
        HttpResponse<String> noSeverity = upload(server, "bad-file-host-uid", alertFile(3, 1_700_000_000L).replace("Severity=3\r\n", ""));
        // Severity 9 is rejected, and the value is echoed in the error text.
        HttpResponse<String> badSeverity = upload(server, "bad-file-host-uid", alertFile(9, 1_700_000_000L));
        // A line with no section header triggers the missing [Properties0] error.
        HttpResponse<String> noSection = upload(server, "bad-file-host-uid", "Encoding=utf-8\r\n");
        // An unknown identity gets 404, unlike the 400 returned for faulty content.
        HttpResponse<String> unknownHost = upload(server, "unknown-host-uid", alertFile(3, 1_700_000_000L));

        assertEquals(400, noSeverity.statusCode());
        assertEquals("Invalid alert: Missing Severity entry", noSeverity.body());
        assertEquals(400, badSeverity.statusCode());
        assertEquals("Invalid alert: Invalid Severity entry: 9", badSeverity.body());
        assertEquals(400, noSection.statusCode());
        assertEquals("Invalid alert: Missing [Properties0] section", noSection.body());
        assertEquals(404, unknownHost.statusCode());
        // None of the refused uploads left an alert stored for the known host.
        assertEquals(0, server.storedAlerts(hostId).size());
    }
}
