/*
 * Integration tests that run three server nodes as separate processes through StartScript. The
 * master is started once for the whole class, while the forward and standalone proxies are each
 * started inside their own test and stopped in a finally block. Each node's environment map comes
 * from settings, which derives all of its ports from one base number. That is why the proxies can
 * reach the master at fixed addresses such as MASTER_HOST and the upstream port in FORWARD's Java
 * options. The forward test places a key and a TLS keystore in the proxy's data directory before
 * starting it, drives a host client through the proxy and checks the results against the master's
 * remote API.
 */
package com.telteno.fspms.proxy;

import static com.telteno.fspms.StartScript.run;
import static com.telteno.fspms.StartScript.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.io.ByteArray;
import com.telteno.fspm.policy.file.PolicyFileCollector;
import com.telteno.fspms.api.ApiUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.test.IntegrationTestService;
import com.telteno.fspms.https.TlsCredentialRepository;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.proxy.certificate.ProxyCertificateEnrollmentService;
import com.telteno.fspms.tools.host.FspmsHostClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;

/**
 * Starts a master (the full server, in the integration-test mode for its admin/admin user) with the README's start
 * script, and in front of it, with the same script, a forward PM proxy and a standalone proxy, all on 127.0.0.1;
 * a managed host talks to the proxies.
 */
class ProxyModesTest {

    /**
     * Working directory of the test JVM; every node's data directory is placed under its target
     * folder, so the location depends on where the tests are launched from.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    /**
     * The master's HOST_PORT, which is base 21000 plus 1, as settings derives it.
     */
    private static final String MASTER_HOST = "http://127.0.0.1:21001";
    /**
     * Base 21000 gives IPC 21000, host 21001, host HTTPS 21002, admin 21003 and AUS 21004.
     */
    private static final Map<String, String> MASTER = settings("master", 21000, "-DlegacyWebReportingPort=21005 -Dit=true");
    /**
     * Points the forward proxy's upstream at 21002, the master's HOST_HTTPS_PORT; the proxy's own
     * host port becomes 21011 and its host HTTPS port 21012, both of which the test calls.
     */
    private static final Map<String, String> FORWARD = settings("forward", 21010, "-DupstreamPmHost=127.0.0.1 -DupstreamPmPort=21002");
    /**
     * The standalone proxy gets its updates from the /guts2 path on the master's host port.
     */
    private static final Map<String, String> STANDALONE = settings("standalone", 21020,
            "-DupstreamPmHost=0.0.0.0 -Dguts2ServerUrl=" + MASTER_HOST + "/guts2");
    /** The GUTS2 update versions the master has downloaded. */
    private static final String UPDATES = "{\"updates\":[{\"name\":\"aquarius\",\"version\":100,\"cookie\":\"c100\",\"title\":\"Aquarius\"}]}";

    /**
     * Shared by both tests; it stays null if start throws, and stop skips a null process.
     */
    private static Process master;

    @BeforeAll
    static void startMaster() throws Exception {
        // Wiping all three data directories first means no run sees files left by an earlier one,
        // including the admin.pub and keystore that the forward test writes.
        for (Map<String, String> node : List.of(MASTER, FORWARD, STANDALONE)) {
            FileUtils.deleteDirectory(data(node).toFile());
        }
        // Seeds the master with one downloaded update, aquarius version 100, whose header matches
        // the single entry that UPDATES expects the standalone proxy to return.
        Files.createDirectories(data(MASTER).resolve("guts2/aquarius/100"));
        Files.writeString(data(MASTER).resolve("guts2/aquarius/100/header.json"),
                "{\"name\":\"aquarius\",\"version\":100,\"cookie\":\"c100\",\"title\":\"Aquarius\"}");
        // Both proxy tests depend on this process being up.
        master = start(MASTER);
    }

    @AfterAll
    static void stopMaster() throws Exception {
        stop(master, MASTER);
    }

    @Test
    void forwardProxyRelaysAHostToTheMaster() throws Exception {
        // what installing a proxy does: the master's management public key, and a TLS certificate enrolled with the
        // master's CA on the root admin's credentials
        Path data = data(FORWARD);
        // The data directory was deleted in startMaster, so it is recreated before the key file is
        // written.
        Files.createDirectories(data);
        // Stores the master's GetPublicKey answer as admin.pub, which is the resource handed to
        // the upstream client next.
        Files.write(data.resolve("admin.pub"), get(MASTER_HOST + "/fsms/fsmsh.dll?FSMSCommand=GetPublicKey").body());
        // Addresses the master's HTTPS host port 21002, the same address FORWARD's Java options
        // name.
        TrustAllUpstreamPmClient upstream = new TrustAllUpstreamPmClient(URI.create("https://127.0.0.1:21002"),
                new FileSystemResource(data.resolve("admin.pub")), Clock.systemUTC());
        TrustedCertificatesService trusted = new TrustedCertificatesService(upstream);
        // Loads the trusted certificates through the upstream before this same service instance is
        // passed to the enrollment service.
        trusted.reloadTrustedCertificates();
        // Enrolls with the root admin's credentials and writes the result to tls.keystore in the
        // forward node's data directory before that node is started.
        new ProxyCertificateEnrollmentService(upstream, trusted, Optional.empty(),
                new TlsCredentialRepository(data.resolve("tls.keystore"))).enrollForTlsCertificate("admin", "admin");

        // Everything after this call runs inside try, so the finally block stops the proxy even
        // when an assertion fails.
        Process proxy = start(FORWARD);
        // Host client on the proxy's HTTP host port 21011, which is base 21010 plus 1.
        try (FspmsHostClient host = new FspmsHostClient("http://127.0.0.1:21011", ApacheHttpClientFactory.createPoolingHttpClient().build())) {
            String welcome = new String(get("http://127.0.0.1:21011/").body(), StandardCharsets.UTF_8);
            // Passing welcome as the failure message prints the whole page when either text is
            // missing.
            assertTrue(welcome.contains("The Policy Manager Proxy is running") && welcome.contains("<td>forward</td>"), welcome);
            // The proxy relays GetVersion, so the host client's answer must equal what the
            // master's own host port returns as US-ASCII text.
            assertEquals(new String(get(MASTER_HOST + "/fsms/fsmsh.dll?FSMSCommand=GetVersion").body(), StandardCharsets.US_ASCII),
                    host.getVersion());

            // the host's status upload reaches the master; once imported there, the host gets its policy through the
            // proxy's HTTPS port, whose certificate the master's signed trusted certificates vouch for
            String identity = "proxy-test-host-uid";
            host.uploadStatus(new ByteArrayInputStream(status("manager").getBytes(StandardCharsets.UTF_8)), identity);
            IntegrationTestService testService = remote(IntegrationTestService.class);
            // Queues are drained before the lookup so that the upload has been processed when new
            // hosts are read.
            testService.drainQueues();
            DomainTree domainTree = remote(DomainTree.class);
            // Fails with a named AssertionError if no new host carries the identity.
            Host registered = domainTree.getNewHosts().stream().filter(h -> identity.equals(h.getHostIdentity())).findFirst()
                    .orElseThrow(() -> new AssertionError(identity + " is not among the master's new hosts"));
            // The map key is the target domain, here the root, and the value holds the host ids to
            // move, here only the registered host.
            domainTree.move(new MoveDomains(Map.of(domainTree.getRootDomainId(), new long[] {registered.getId()})));

            // Client on the proxy's HTTPS host port 21012; unlike the client above, it is built
            // without a custom HTTP client.
            try (FspmsHostClient https = new FspmsHostClient("https://127.0.0.1:21012")) {
                PublicKey adminKey = https.getPublicKey();
                // With null as the known counter a policy file comes back; asking with the current
                // counter yields null, as the last assertion checks.
                ByteArray file = https.downloadPolicy(null, identity);
                PolicyFileCollector policy = https.downloadPolicyAndParse(null, adminKey, identity);
                assertFalse(policy.getOidToValueMap().isEmpty());
                // Captures the digits after the version header, the same header that status
                // uploads with 0.
                Matcher counter = Pattern.compile("8:version1\n(\\d+)").matcher(file.toAsciiString());
                assertTrue(counter.find(), file.toAsciiString());
                testService.drainQueues();
                // getPolicyCounters is keyed by host id, and its value must equal the captured
                // digits as text.
                assertEquals(domainTree.getPolicyCounters().get(registered.getId()), counter.group(1));
                // Asking with the counter just received returns null, so the proxy sends no file
                // when the host already holds that policy.
                assertNull(https.downloadPolicy(counter.group(1), identity));
            }
        } finally {
            stop(proxy, FORWARD);
        }
    }

    @Test
    void standaloneProxyMirrorsTheUpdateVersionsOfItsUpdateServer() throws Exception {
        Process proxy = start(STANDALONE);
        try {
            String welcome = new String(get("http://127.0.0.1:21021/").body(), StandardCharsets.UTF_8);
            assertTrue(welcome.contains("The Policy Manager Proxy is running") && welcome.contains("<td>standalone</td>"), welcome);

            // the master stands in for the update server: the proxy offers the versions it lists
            HttpResponse<byte[]> updates = post("http://127.0.0.1:21021/guts2/q");
            // A 404 is retried every 100 ms, at most 100 times (about 10 s); any other status ends
            // the loop at once and is then required to be 200.
            for (int i = 0; i < 100 && updates.statusCode() == 404; i++) {
                TimeUnit.MILLISECONDS.sleep(100);
                updates = post("http://127.0.0.1:21021/guts2/q");
            }
            assertEquals(200, updates.statusCode());
            // The body must match UPDATES exactly as UTF-8 text, that is, the single version
            // seeded in startMaster.
            assertEquals(UPDATES, new String(updates.body(), StandardCharsets.UTF_8));
        } finally {
            stop(proxy, STANDALONE);
        }
    }

    /**
     * The start script's settings of a node: its data directory under target and its ports from base on.
     */
    private static Map<String, String> settings(String name, int base, String javaOpts) {
        // Example: base 21010 gives IPC_PORT 21010, HOST_PORT 21011, HOST_HTTPS_PORT 21012,
        // ADMIN_PORT 21013 and AUS_PORT 21014; all three nodes share the IPC_KEY proxy-test, and
        // Map.of returns an unmodifiable map.
        return Map.of("FSPMS_DATA", ROOT.resolve("target/proxy-test-" + name).toString(),
                "IPC_PORT", Integer.toString(base), "IPC_KEY", "proxy-test", "HOST_PORT", Integer.toString(base + 1),
                "HOST_HTTPS_PORT", Integer.toString(base + 2), "ADMIN_PORT", Integer.toString(base + 3),
                "AUS_PORT", Integer.toString(base + 4), "JAVA_OPTS", javaOpts);
    }

    private static Path data(Map<String, String> node) {
        // Reads back FSPMS_DATA, so data directories are defined in settings alone.
        return Path.of(node.get("FSPMS_DATA"));
    }

    private static void stop(Process process, Map<String, String> node) throws Exception {
        // A node that never started has no process to stop.
        if (process == null) {
            return;
        }
        try {
            // Stops the node with the script's --stop, requires its success message, then waits up
            // to 60 s for the node's process to exit.
            assertTrue(run(node, "--stop").contains("Server successfully stopped"));
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the node did not end after --stop");
        } finally {
            // Runs even when an assertion above fails; on a process that has already exited it has
            // no effect.
            process.destroyForcibly();
        }
    }

    /**
     * A status upload in the policy file format with the current user of the host.
     */
    private static String status(String currentUser) {
        // The user is inserted as its length, a colon and the name, so "manager" yields 7:manager.
        return "8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 {11 {2 {90 {1:String=" + currentUser.length() + ":" + currentUser
                + "}}}}}}}}}}}";
    }

    private static <T> T remote(Class<T> type) {
        // Base64 of admin:admin, sent as the default Authorization header on every request of this
        // client.
        String credentials = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.US_ASCII));
        // Calls go to the master's ADMIN_PORT, which is base 21000 plus 3.
        return ApiUtils.createServiceRemotingProxy("https://127.0.0.1:21003", type,
                new HttpComponentsHttpInvokerRequestExecutor(ApacheHttpClientFactory.createTrustAllHttpClient()
                        .setDefaultHeaders(List.of(new BasicHeader("Authorization", "Basic " + credentials))).build()));
    }

    private static HttpResponse<byte[]> get(String uri) throws Exception {
        // A new client for each request; the body is kept as bytes so each caller picks the
        // charset it decodes with.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpResponse<byte[]> post(String uri) throws Exception {
        // Same as get, but a POST with an empty body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
