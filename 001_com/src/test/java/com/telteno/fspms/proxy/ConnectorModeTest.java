package com.telteno.fspms.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.telteno.fspms.StartScript.run;
import static com.telteno.fspms.StartScript.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Starts the server with the README's start script in PSB connector mode (-DpsbProxyMode=true), its upstream PM and
 * doorman on ports of 127.0.0.1 where nothing answers. It shows the connector's welcome page, imports
 * api-access.properties and deletes it, and forwards the security events of the PSB API, stood in by a local HTTP
 * server, to a SIEM given by siemAddress/siemProtocol/siemFormat: a UDP socket of the test, in CEF.
 */
class ConnectorModeTest {

    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    private static final Path DATA = ROOT.resolve("target/connector-test");
    /**
     * These ports are the test's own. Nothing listens on the upstream PM (23045) or the doorman
     * (23046). The local PSB API is on 23047, the SIEM is the test's UDP socket on 23048, and the
     * CONNECT proxy is on 23049.
     */
    private static final Map<String, String> NODE = Map.of("FSPMS_DATA", DATA.toString(),
            "IPC_PORT", "23040", "IPC_KEY", "connector-test", "HOST_PORT", "23041", "HOST_HTTPS_PORT", "23042",
            "ADMIN_PORT", "23043", "AUS_PORT", "23044",
            "JAVA_OPTS", "-DpsbProxyMode=true -DupstreamPmHost=127.0.0.1 -DupstreamPmPort=23045 -DdoormanAddress=127.0.0.1:23046"
                    + " -DsiemAddress=127.0.0.1:23048 -DsiemProtocol=udp -DsiemFormat=cef"
                    + " -DconnectorForwardingPeriod=1 -DconnectorForwardingRandomizationWindow=0"
                    + " -DproxyTunneling=true -DhttpProxyListeningInterface=127.0.0.1 -DhttpProxyPort=23049");
    /**
     * %d takes serverTimestamp in milliseconds. Each backslash is escaped once for Java and once
     * for JSON, so the parsed path reads C:\temp\eicar.com.
     */
    private static final String EVENT = "{\"id\":\"event-1\",\"severity\":\"critical\",\"serverTimestamp\":%d,"
            + "\"source\":\"C:\\\\temp\\\\eicar.com\",\"engine\":\"fileScanning\",\"action\":\"quarantined\","
            + "\"account\":{\"name\":\"Test Company\"},"
            + "\"device\":{\"id\":\"device-1\",\"name\":\"test-host\",\"clientType\":\"computerProtection\"},"
            + "\"details\":{\"name\":\"EICAR-Test-File\",\"filePath\":\"C:\\\\temp\\\\eicar.com\"}}";

    @Test
    void connectorForwardsTheSecurityEventsOfThePsbApiToTheSiem() throws Exception {
        // An empty data directory makes the checks that api-access.properties is gone and sdata
        // exists hold for this run only.
        FileUtils.deleteDirectory(DATA.toFile());
        Files.createDirectories(DATA);
        // every proxy mode loads the management public key at start (TrustAllUpstreamPmClient)
        Files.write(DATA.resolve("admin.pub"), KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic().getEncoded());
        Files.writeString(DATA.resolve("api-access.properties"),
                "apiUrl=http://127.0.0.1:23047/api\napiKey=test-key\nuserName=user@example.com\npassword=secret\n");

        HttpServer psbApi = psbApi();
        Process connector = null;
        // The SIEM socket is bound before the connector starts, because a UDP datagram sent to a
        // port nobody has bound is lost.
        try (DatagramSocket siem = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 23048))) {
            // receive throws SocketTimeoutException after two minutes, which fails the test if no
            // event is forwarded.
            siem.setSoTimeout((int) TimeUnit.MINUTES.toMillis(2));
            connector = start(NODE);
            String welcome = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:23041/")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(welcome.contains("The connector is running."), welcome);
            // the CONNECT tunnel answers a refused port and closes the connection
            try (Socket tunnel = new Socket("127.0.0.1", 23049)) {
                // readAllBytes returns only once the proxy closes the connection, so the assertion
                // below also checks the close. The 30 seconds bound that wait.
                tunnel.setSoTimeout(30_000);
                tunnel.getOutputStream().write("CONNECT 127.0.0.1:25 HTTP/1.1\r\n\r\n".getBytes(UTF_8));
                assertEquals("HTTP/1.1 400 Bad request\r\n\r\n", new String(tunnel.getInputStream().readAllBytes(), UTF_8));
            }

            // A 65536-byte buffer holds any UDP datagram, so the message is not cut short.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            siem.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), UTF_8);
            assertTrue(message.contains("CEF:0|") && message.contains("|fileScanning.quarantined|")
                    && message.contains("shost=test-host") && message.contains("cs2=EICAR-Test-File"), message);

            // the PSB API answers only the values of the file, which is gone: they are in the secure storage now
            assertFalse(Files.exists(DATA.resolve("api-access.properties")));
            assertTrue(Files.exists(DATA.resolve("sdata")));
        } finally {
            stop(connector);
            psbApi.stop(0);
        }
    }

    /**
     * The PSB API as PsbApiAuthenticationService and SecurityEventsService use it: the login with the API key and the
     * user's credentials gives the token of a company account, whose security-events query gives one event.
     */
    private static HttpServer psbApi() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 23047), 0);
        server.createContext("/api/authentication/login", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // A wrong key or wrong credentials get a 401 with no body, so no event reaches the
            // SIEM and receive times out.
            boolean valid = "test-key".equals(exchange.getRequestHeaders().getFirst("X-API-Key"))
                    && form.contains("username=user%40example.com") && form.contains("password=secret");
            reply(exchange, valid, "{\"token\":\"test-token\",\"user\":{\"accountUuid\":\"company-1\",\"accountType\":\"company\"}}");
        });
        server.createContext("/api/companies/company-1/security-events/query", exchange -> {
            boolean valid = "test-key".equals(exchange.getRequestHeaders().getFirst("X-API-Key"))
                    && "Bearer test-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, valid, "{\"totalCount\":1,\"items\":[" + String.format(EVENT, System.currentTimeMillis() - 120_000) + "]}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, boolean valid, String json) throws IOException {
        byte[] body = valid ? json.getBytes(UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpExchange that no body follows, while 0 would mean a chunked
        // body of any length.
        exchange.sendResponseHeaders(valid ? 200 : 401, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void stop(Process process) throws Exception {
        if (process == null) {
            return;
        }
        try {
            assertTrue(run(NODE, "--stop").contains("Server successfully stopped"));
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the connector did not end after --stop");
        } finally {
            // This runs even when the stop assertions fail, so no connector outlives the test. On
            // a process that has already ended it has no effect.
            process.destroyForcibly();
        }
    }
}
