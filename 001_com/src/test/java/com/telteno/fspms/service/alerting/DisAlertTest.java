/*
 * Checks the DIS alert endpoint from start to finish. An HTTP POST that uses a host's identity as
 * its bearer token carries alert objects. The shared AlertServer stores them against that host,
 * and a syslog forwarding run sends them to a UDP socket on loopback. A second case posts an
 * incomplete object and expects a 400 with nothing stored. The syslog settings live on the shared
 * server, so the finally block turns forwarding off again for the other tests.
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
 * A 1Client host posts DIS alert messages; the alerts are stored and forwarded to syslog.
 */
class DisAlertTest {

    private final AlertServer server = AlertServer.get();

    /**
     * Posts the body to the tenant 1 alert topic in the psb-alert-message-v1 content format. The
     * bearer token is the host identity, which is how the server ties the posted alerts to a host.
     * A new HttpClient per call keeps the helper free of state.
     */
    private HttpResponse<String> post(String token, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url(
                        "/dis/v1/tenant/1/topic/alert/contentformat/psb-alert-message-v1")))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void postedAlertsAreStoredAndForwardedToSyslog() throws Exception {
        long hostId = server.addHost(server.rootDomainId(), "dis-host", "dis-host-uid");
        // Port 0 lets the system pick a free port, and binding to loopback keeps the datagrams
        // local to the machine.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Without a timeout, receive() would block forever if nothing is forwarded; the 10 s
            // limit turns that into a test failure instead.
            receiver.setSoTimeout(10_000);
            server.bean(SyslogAlertService.class).setConfig(new SyslogForwardingConfig(true,
                    "127.0.0.1:" + receiver.getLocalPort(), SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.RFC3164));

            // The body is two JSON objects written back to back, with no array or separator, so
            // the endpoint must accept a concatenated stream. The second object has no userName in
            // its alertData.
            HttpResponse<String> response = post("dis-host-uid",
                    "{\"alertType\":\"network_interceptor.dns.block\",\"clientDate\":1700000000000,"
                            + "\"alertData\":{\"dnsName\":\"blocked.example.test\",\"userName\":\"alice\"}}"
                            + "{\"alertType\":\"network_interceptor.ip.block\",\"clientDate\":1700000001000,"
                            + "\"alertData\":{\"ip\":\"192.0.2.7\"}}");

            assertEquals(200, response.statusCode(), response.body());
            List<Map<String, Object>> stored = server.storedAlerts(hostId);
            assertEquals(2, stored.size());
            // The first stored row is the DNS block alert; stored rows are read as maps keyed by
            // upper-case column names.
            assertEquals(2, ((Number) stored.get(0).get("SEVERITY")).intValue());
            assertEquals("alice", stored.get(0).get("USER_NAME"));
            assertTrue(stored.get(0).get("NON_LOCALIZED_MESSAGE").toString().contains("\"dnsName\":\"blocked.example.test\""));

            // Forwarding is run directly instead of waiting for a scheduled run. A forwardedCount
            // of 2 in the first report means both posted alerts went out.
            List<AlertForwarderReport> reports = server.bean(SyslogAlertForwarder.class).forwardAllConfigurations();
            assertEquals(2, reports.get(0).forwardedCount());
            // A 65536-byte buffer holds the largest possible UDP payload, so the message cannot be
            // cut short.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            // Only the first datagram is read, and it is the DNS block alert.
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The header timestamp is the first alert's clientDate of 1700000000000 ms, in RFC
            // 3164 form.
            assertTrue(message.startsWith("<36>Nov 14 22:13:20 "), message);
            // the header names the alert type by its title
            assertTrue(message.contains(" DNS name blocked [alertMeta@0 "), message);
            // oid carries the raw alertType, and suser carries the userName taken from alertData.
            assertTrue(message.contains("oid=\"network_interceptor.dns.block\""), message);
            assertTrue(message.contains("suser=\"alice\""), message);
        } finally {
            server.disableSyslog();
        }
    }

    @Test
    void malformedMessageIsRefusedAndNothingIsStored() throws Exception {
        long hostId = server.addHost(server.rootDomainId(), "dis-bad-host", "dis-bad-host-uid");

        // The object has an alertType but no clientDate or alertData, so the whole message is
        // refused.
        HttpResponse<String> response = post("dis-bad-host-uid", "{\"alertType\":\"network_interceptor.dns.block\"}");

        assertEquals(400, response.statusCode(), response.body());
        assertEquals(0, server.storedAlerts(hostId).size());
    }
}
