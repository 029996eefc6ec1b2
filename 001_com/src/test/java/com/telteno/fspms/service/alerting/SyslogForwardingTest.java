/*
 * Sends alerts uploaded to the alert server on to syslog receivers that the tests open on the
 * loopback address, and checks what arrives. A forwarding pass is started by forward() or by the
 * scheduler. It returns a list of AlertForwarderReport entries, which the tests read for counts,
 * the aborted flag and the configuration description. The TCP test shows that a failed pass keeps
 * alerts queued for the next one. The UDP tests show that a domain configuration sends only its
 * own hosts' alerts, sends nothing once removed, and also runs from a child Spring context with
 * scheduling enabled.
 */
package com.telteno.fspms.service.alerting;

import com.telteno.fspms.api.alerts.CustomForwardingService;
import com.telteno.fspms.api.alerts.SyslogForwardingConfig;
import com.telteno.fspms.api.syslog.SyslogAlertService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.config.AlertForwardingConfig;
import com.telteno.fspms.config.CommonXmlDbUpdateConfig;
import com.telteno.fspms.security.SecuredAdvisor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;

import static com.telteno.fspms.service.alerting.HostAlertUploadTest.alertFile;
import static com.telteno.fspms.service.alerting.HostAlertUploadTest.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Syslog forwarding over TCP with a receiver that is not always there, custom forwarding per
 * domain, and the scheduled forwarding of the server.
 */
class SyslogForwardingTest {

    /**
     * Hosts, uploaded alerts and forwarding settings live in this server object. The tests undo
     * their own forwarding settings, through disableForwarding and remove, rather than relying on
     * a fresh server.
     */
    private final AlertServer server = AlertServer.get();

    /**
     * Turns the server-wide syslog setting off after each test. Without this, the TCP
     * configuration from the queued-alerts test could add a report to a later forwarding pass or
     * make it try the closed port again.
     */
    @AfterEach
    void disableForwarding() {
        server.disableSyslog();
    }

    /**
     * Runs one forwarding pass synchronously through the SyslogAlertForwarder bean and returns its
     * reports. The tests read only the first report, or the size of the list.
     */
    private List<AlertForwarderReport> forward() {
        return server.bean(SyslogAlertForwarder.class).forwardAllConfigurations();
    }

    @Test
    void alertsStayQueuedWhileTheTcpReceiverIsDown() throws Exception {
        server.addHost(server.rootDomainId(), "tcp-host", "tcp-host-uid");
        int port;
        // Binds to port 0 and closes the socket at once. The port number is then known, but
        // nothing listens on it when the first forwarding pass connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Sets the server-wide configuration through SyslogAlertService: TCP to the closed port,
        // in LEEF format.
        server.bean(SyslogAlertService.class).setConfig(new SyslogForwardingConfig(true, "127.0.0.1:" + port,
                SyslogForwardingConfig.Protocol.TCP, SyslogForwardingConfig.Format.LEEF));
        upload(server, "tcp-host-uid", alertFile(3, 1_700_000_000L));

        // With nothing listening, the TCP connect fails. The report must say the pass was aborted
        // and that nothing was forwarded, which leaves the uploaded alerts queued.
        List<AlertForwarderReport> failed = forward();

        assertTrue(failed.get(0).isForwardingAborted());
        assertEquals(0, failed.get(0).forwardedCount());
        // setReuseAddress has to be set before bind, so that the port just released by the probe
        // socket can be bound again even if the system still holds it.
        try (ServerSocket receiver = new ServerSocket()) {
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // The retry reports one forwarded alert before accept() is called. The connection
            // waits in the listen backlog and the sent bytes wait in the socket buffer, so the
            // line can still be read afterwards.
            assertEquals(1, forward().get(0).forwardedCount());
            try (Socket connection = receiver.accept()) {
                // Only the first line is read. It must carry the "<35>" prefix, the LEEF 1.0
                // header and the host's name, which shows that the alert queued during the failed
                // pass is what arrived.
                String line = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertTrue(line.startsWith("<35>"), line);
                assertTrue(line.contains("LEEF:1.0|"), line);
                assertTrue(line.contains("hostName=tcp-host"), line);
            }
        }
    }

    @Test
    void customDomainConfigForwardsOnlyThatDomainsAlertsUntilRemoved() throws Exception {
        // One host sits inside a new subdomain and one in the root domain, so the test can show
        // that the domain configuration picks only the inside host's alerts.
        long domainId = server.addSubdomain(server.rootDomainId(), "syslog-domain");
        long insideId = server.addHost(domainId, "inside-host", "inside-host-uid");
        server.addHost(server.rootDomainId(), "outside-host", "outside-host-uid");
        // The 10-second timeout turns a missing datagram into a failed receive instead of a hung
        // test.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(10_000);
            // Saved through CustomForwardingService inside runAsSystemUser. The configuration
            // sends CEF over UDP to the receiver's port on the loopback address.
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).saveConfig(domainId,
                    new SyslogForwardingConfig(true, "127.0.0.1:" + receiver.getLocalPort(),
                            SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.CEF)));
            upload(server, "outside-host-uid", alertFile(3, 1_700_000_000L));
            upload(server, "inside-host-uid", alertFile(3, 1_700_000_001L));

            // Only the custom configuration reports, under the description "custom_" plus the
            // domain id. It forwards one alert, so the outside host's alerts are not sent by it.
            List<AlertForwarderReport> reports = forward();

            assertEquals(1, reports.size());
            assertEquals("custom_" + domainId, reports.get(0).getConfigDescription());
            assertEquals(1, reports.get(0).forwardedCount());
            // A 65536-byte buffer holds any UDP payload, so receive cannot truncate the message
            // before the content checks.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.contains("CEF:0|"), message);
            assertTrue(message.contains("shost=inside-host"), message);

            // After removal, storedAlerts must list two entries for the inside host, showing that
            // new alerts are still stored. Yet a forwarding pass now returns no report at all.
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).remove(domainId));
            upload(server, "inside-host-uid", alertFile(3, 1_700_000_002L));
            assertEquals(2, server.storedAlerts(insideId).size());
            assertTrue(forward().isEmpty(), "a removed configuration forwards nothing");
        }
    }

    @Test
    void scheduledForwardingRunsAsTheSystemUser() throws Exception {
        long domainId = server.addSubdomain(server.rootDomainId(), "scheduled-domain");
        server.addHost(domainId, "scheduled-host", "scheduled-host-uid");
        // Try-with-resources closes the child context, which stops its scheduled forwarding before
        // the finally block removes the domain configuration.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             AnnotationConfigApplicationContext scheduling = new AnnotationConfigApplicationContext()) {
            receiver.setSoTimeout(10_000);
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).saveConfig(domainId,
                    new SyslogForwardingConfig(true, "127.0.0.1:" + receiver.getLocalPort(),
                            SyslogForwardingConfig.Protocol.UDP, SyslogForwardingConfig.Format.CEF)));
            // With the alert server's context as parent, the imported forwarder classes can reach
            // the server's beans. The property source is added first, so syslogForwardingRate of
            // 100 takes precedence over other sources in this context.
            scheduling.setParent(server.context);
            scheduling.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Map.of("syslogForwardingRate", "100")));
            // Refresh must come after register and after the property source is added, because
            // refresh creates the beans and starts the scheduled tasks.
            scheduling.register(ScheduledForwarding.class);
            scheduling.refresh();

            // Nothing calls forward() in this test, so the datagram can only come from a scheduled
            // pass. Receiving it shows that the scheduled pass gets through the @Secured checks
            // set up by SecuredAdvisor.
            upload(server, "scheduled-host-uid", alertFile(3, 1_700_000_003L));

            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.contains("shost=scheduled-host"), message);
        } finally {
            // Removed in finally so the domain configuration cannot reach other tests, even if
            // receive timed out.
            AuthUtils.runAsSystemUser(() -> server.bean(CustomForwardingService.class).remove(domainId));
        }
    }

    /**
     * The scheduled forwarding on the server's scheduler, with the @Secured checks of the server,
     * over the forwarders of the alert server.
     */
    @Configuration
    @EnableScheduling
    @EnableAspectJAutoProxy
    @Import({SecuredAdvisor.class, CustomForwardingConfigHolder.class, SyslogAlertForwarder.class, AlertForwardingConfig.class})
    static class ScheduledForwarding {

        // Supplies the ScheduledExecutorService for this child context from a fresh
        // CommonXmlDbUpdateConfig instance, rather than taking a bean from the parent.
        @Bean
        ScheduledExecutorService xmlDbUpdaterExecutor() {
            return new CommonXmlDbUpdateConfig().xmlDbUpdaterExecutor();
        }
    }
}
