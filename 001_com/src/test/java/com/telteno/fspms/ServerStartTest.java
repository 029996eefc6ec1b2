/*
 * Runs the built server end to end through StartScript and checks what a user would see. A
 * PasswordTool child process first writes the admin password into a fresh data directory. Then
 * start launches the server with the fixed ports and switches in SETTINGS, and the test waits for
 * the start line in the log. It then probes the host port, the admin port, the Prometheus metrics,
 * the H2 console and the PostgreSQL listener. The console check attaches to the server's JVM and
 * reads the HikariCP pool counters over JMX. The server is stopped with the script's --stop, and
 * it is destroyed forcibly in a finally block so that a failed assertion leaves no process
 * running.
 */
package com.telteno.fspms;

import static com.telteno.fspms.StartScript.run;
import static com.telteno.fspms.StartScript.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Starts the server with the README's start script, as a user would, and talks to it.
 */
class ServerStartTest {

    /**
     * The test JVM's working directory; target/cp.txt, target/classes and target/fspms.jar are
     * resolved against it, so the test has to run from the module directory.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    private static final Path DATA = ROOT.resolve("target/start-test-data");
    /**
     * The ports here are the ones the tests connect to: 18880 for the host port, 18080 for the
     * admin HTTPS port and 18435 for pgPort. JAVA_OPTS turns on the three switches that
     * optionalSwitches checks.
     */
    private static final Map<String, String> SETTINGS = Map.of(
            "FSPMS_DATA", DATA.toString(), "IPC_PORT", "18079", "IPC_KEY", "start-test",
            "HOST_PORT", "18880", "HOST_HTTPS_PORT", "18443", "ADMIN_PORT", "18080", "AUS_PORT", "18082",
            "JAVA_OPTS", "-Dh2ConsoleEnabled=true -DexportServerMetrics=true -DodbcConnectorEnabled=true"
                    + " -DodbcConnector.pgPort=18435");
    /**
     * Basic credentials for the password that is fed to PasswordTool below; if one changes, the
     * other must change with it, or the metrics and console calls get 401.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:Admin-pass-1".getBytes());

    @Test
    void startsAnswersAndStops() throws Exception {
        // Deleting the directory first makes each run start from an empty store. createDirectories
        // is needed because tool.log is written into the directory before the server exists.
        FileUtils.deleteDirectory(DATA.toFile());
        Files.createDirectories(DATA);
        // the installer sets the admin password with PasswordTool (customer id, data directory; password on stdin)
        String classPath = "target/classes:" + Files.readString(ROOT.resolve("target/cp.txt")).trim();
        // The tool's output goes to tool.log, so a failing exit code can be looked up there.
        Process passwordTool = new ProcessBuilder("java", "-cp", classPath, "com.telteno.fspms.password.PasswordTool",
                "C-18080", DATA.toString()).redirectErrorStream(true).redirectOutput(DATA.resolve("tool.log").toFile())
                .start();
        // The trailing newline ends the password line, and closing stdin gives the tool end of
        // input so that it does not wait for more.
        passwordTool.getOutputStream().write("Admin-pass-1\n".getBytes(StandardCharsets.UTF_8));
        passwordTool.getOutputStream().close();
        // waitFor returns false on timeout, and the && then skips exitValue, which would throw on
        // a process that is still running.
        assertTrue(passwordTool.waitFor(60, TimeUnit.SECONDS) && passwordTool.exitValue() == 0);
        Process server = start(SETTINGS);
        try {
            // the IPC port opens just before the start line is written
            Path stdout = DATA.resolve("logs/fspms-stderrout.log");
            // Polls up to 50 times at 100 ms, about 5 s in all; the assertion after the loop fails
            // if the line never appears.
            for (int i = 0; i < 50 && !Files.readString(stdout).contains("Policy Manager Server started @"); i++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertTrue(Files.readString(stdout).contains("Policy Manager Server started @"));

            // The host port answers GetVersion with a body that must equal Implementation-Version
            // from the built jar's manifest.
            HttpResponse<String> version = get("http://localhost:18880/fsms/fsmsh.dll?FSMSCommand=GetVersion");
            assertEquals(200, version.statusCode());
            try (JarFile jar = new JarFile(ROOT.resolve("target/fspms.jar").toFile())) {
                // the script runs the build's jar, whose version the server answers
                assertEquals(jar.getManifest().getMainAttributes().getValue("Implementation-Version"), version.body());
            }

            HttpResponse<String> welcome = get("http://localhost:18880/");
            assertEquals(200, welcome.statusCode());
            assertTrue(welcome.body().contains("The Policy Manager Server is running"), welcome.body());

            // the admin port asks an anonymous user to log in
            HttpResponse<String> admin = get("https://localhost:18080/");
            // HttpClient does not follow redirects by default, so the 302 itself is what comes
            // back.
            assertEquals(302, admin.statusCode(), "admin port answered " + admin.statusCode());
            assertEquals("https://localhost:18080/login", admin.headers().firstValue("Location").orElse(""));
            HttpResponse<String> login = get("https://localhost:18080/login");
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("name=\"password\""), login.body());

            // Both checks need the running server and its admin credentials, so they sit before
            // --stop.
            optionalSwitches();
            consoleSessionsLeaveNoPooledConnectionInUse(server.pid());

            // offline updates are imported in isolated mode only
            assertTrue(run(SETTINGS, "--update-definitions").contains("Could not import "));

            // run returns the script's output text. After --stop, the process has up to 60 s to
            // end by itself.
            assertTrue(run(SETTINGS, "--stop").contains("Server successfully stopped"));
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not end after --stop");
        } finally {
            // Runs on every path; on a process that has already ended it does nothing.
            server.destroyForcibly();
        }
    }

    /** odbcConnector.saPassword sets the password of the sa account that the PostgreSQL protocol logs in with. */
    @Test
    void odbcAccountTakesTheSetPassword() throws Exception {
        // A separate data directory gives this server its own fresh store. It reuses the ports of
        // SETTINGS, so this test and startsAnswersAndStops cannot run at the same time.
        Path data = ROOT.resolve("target/start-test-odbc-data");
        FileUtils.deleteDirectory(data.toFile());
        Map<String, String> settings = new HashMap<>(SETTINGS);
        settings.put("FSPMS_DATA", data.toString());
        // JAVA_OPTS is replaced as a whole, so the H2 console and the metrics export are off for
        // this server; only the ODBC listener runs, with its sa password set.
        settings.put("JAVA_OPTS", "-DodbcConnectorEnabled=true -DodbcConnector.pgPort=18435"
                + " -DodbcConnector.saPassword=Pg-pass-1");
        Process server = start(settings);
        try {
            pgLogin("Pg-pass-1");
        } finally {
            // Stopping sits in finally so that a refused login still ends the server; the script's
            // output is not checked here.
            run(settings, "--stop");
            server.destroyForcibly();
        }
    }

    /** The switches h2ConsoleEnabled, exportServerMetrics and odbcConnectorEnabled (set in JAVA_OPTS). */
    private static void optionalSwitches() throws Exception {
        // With ADMIN the Prometheus endpoint answers 200 as text/plain with the disk gauge; the
        // same call without credentials must get 401.
        HttpResponse<String> metrics = get("https://localhost:18080/fspms/api/v1/metrics/prometheus", ADMIN);
        assertEquals(200, metrics.statusCode());
        assertTrue(metrics.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(metrics.body().contains("# TYPE server_disk_free_space gauge"), metrics.body());
        assertEquals(401, get("https://localhost:18080/fspms/api/v1/metrics/prometheus").statusCode());

        // Without credentials the console redirects to the login page. With ADMIN, the Location
        // header carries the console's jsessionid.
        HttpResponse<String> console = get("https://localhost:18080/h2console/console.do");
        assertEquals("https://localhost:18080/login", console.headers().firstValue("Location").orElse(""));
        console = get("https://localhost:18080/h2console/console.do", ADMIN);
        // Everything up to and including "jsessionid=" is removed, leaving the session id. A
        // missing header yields an empty string, and the tables check below then fails.
        String session = console.headers().firstValue("Location").orElse("").replaceAll(".*jsessionid=", "");
        HttpResponse<String> tables = get("https://localhost:18080/h2console/tables.do?jsessionid=" + session, ADMIN);
        assertTrue(tables.body().contains("DOMAIN_TREE"), tables.body());

        // This server runs without odbcConnector.saPassword, and the test expects the sa account
        // to take the password "sa".
        pgLogin("sa");
    }

    /**
     * Logs in as sa with the password over the PostgreSQL protocol on port 18435: startup message (protocol 3.0),
     * then the password asked in clear text.
     */
    private static void pgLogin(String password) throws Exception {
        try (Socket pg = new Socket("localhost", 18435)) {
            DataOutputStream out = new DataOutputStream(pg.getOutputStream());
            DataInputStream in = new DataInputStream(pg.getInputStream());
            // Null-terminated key/value pairs ending in an extra null: 5+3+9+6+1 = 24 bytes, so
            // the length written next is 32.
            byte[] startup = "user\0sa\0database\0fspms\0\0".getBytes(StandardCharsets.US_ASCII);
            // The length counts itself (4 bytes) and the protocol code (4 bytes), which is why 8
            // is added.
            out.writeInt(8 + startup.length);
            // 196608 is 3 << 16: major version 3 in the high 16 bits and minor version 0 in the
            // low 16.
            out.writeInt(196608);
            out.write(startup);
            // 'R' with length 8 and code 3 is the protocol's request for a clear-text password.
            assertEquals('R', in.readByte());
            assertEquals(8, in.readInt());
            assertEquals(3, in.readInt());
            byte[] passwordMessage = (password + "\0").getBytes(StandardCharsets.US_ASCII);
            out.writeByte('p');
            // The length counts itself but not the 'p' type byte; for "Pg-pass-1" the 10 bytes
            // including the null give 14.
            out.writeInt(4 + passwordMessage.length);
            out.write(passwordMessage);
            // Code 0 means the authentication succeeded; an error message starts with a different
            // type byte and fails the first assertion.
            assertEquals('R', in.readByte(), "the sa login was refused");
            assertEquals(8, in.readInt());
            assertEquals(0, in.readInt());
        }
    }

    /** Console sessions that log out leave none of the pool's connections in use. */
    private static void consoleSessionsLeaveNoPooledConnectionInUse(long pid) throws Exception {
        // Three sessions are opened, used and logged out. If each kept a pooled connection, the
        // count would reach at least 3, which the threshold below catches.
        for (int i = 0; i < 3; i++) {
            HttpResponse<String> console = get("https://localhost:18080/h2console/console.do", ADMIN);
            String session = console.headers().firstValue("Location").orElse("").replaceAll(".*jsessionid=", "");
            HttpResponse<String> tables = get("https://localhost:18080/h2console/tables.do?jsessionid=" + session, ADMIN);
            assertTrue(tables.body().contains("DOMAIN_TREE"), tables.body());
            assertEquals(200, get("https://localhost:18080/h2console/logout.do?jsessionid=" + session, ADMIN).statusCode());
        }
        // other work of the server holds a pooled connection only for a moment
        int inUse = pooledConnectionsInUse(pid);
        // Retries up to 50 times at 200 ms, about 10 s, to let short-lived use by other server
        // work drop off.
        for (int i = 0; i < 50 && inUse >= 3; i++) {
            TimeUnit.MILLISECONDS.sleep(200);
            inUse = pooledConnectionsInUse(pid);
        }
        assertTrue(inUse < 3, "the pool still has the connections of the ended console sessions in use: " + inUse);
    }

    /** The connections in use of the server's connection pool, as its MBean counts them, read through the local JMX agent. */
    private static int pooledConnectionsInUse(long pid) throws Exception {
        // Uses the Attach API on the server's pid only to obtain the local JMX address, then
        // detaches right away; the counters are read through that address.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
        String address;
        try {
            address = vm.startLocalManagementAgent();
        } finally {
            vm.detach();
        }
        try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(address))) {
            MBeanServerConnection server = jmx.getMBeanServerConnection();
            int inUse = 0;
            // Sums ActiveConnections over every Hikari pool MBean whose name matches "Pool (*"; if
            // no pool is registered, the result is 0.
            for (ObjectName pool : server.queryNames(new ObjectName("com.zaxxer.hikari:type=Pool (*"), null)) {
                inUse += (Integer) server.getAttribute(pool, "ActiveConnections");
            }
            return inUse;
        }
    }

    /**
     * Each authorization argument becomes an Authorization header; with none, the request goes out
     * anonymously.
     */
    private static HttpResponse<String> get(String uri, String... authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri));
        for (String value : authorization) {
            request.header("Authorization", value);
        }
        return client().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a new client for every request, with a 10 s connect timeout and the default setting
     * of not following redirects.
     */
    private static HttpClient client() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // The trust manager checks no certificate chain, so the client accepts whatever
        // certificate the admin port presents.
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return HttpClient.newBuilder().sslContext(tls).connectTimeout(Duration.ofSeconds(10)).build();
    }
}
