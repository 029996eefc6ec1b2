/*
 * Tests share one server started in startServer, plus static state built there: the host-protocol
 * client, the management public key, remoting proxies for the admin API and the id of the MANAGED
 * host. They all share one database, so each test that registers a host picks its own identity. A
 * typical test uploads through the host client or raw HTTP on the host port, calls drainQueues on
 * the IntegrationTestService, and then reads the stored result back through a remoting proxy on
 * the admin port. stopServer ends the server with the script's --stop and then destroys it
 * forcibly.
 */
package com.telteno.fspms.hostinterface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static com.telteno.fspms.StartScript.run;
import static com.telteno.fspms.StartScript.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.io.ByteArray;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.fspm.policy.file.PolicyFileCollector;
import com.telteno.fspms.api.ApiUtils;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.api.app.ApplicationService;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.fsdiag.FsdiagReportReadOnlyStorage;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.installation.InstallationReport;
import com.telteno.fspms.api.installation.InstallationReportService;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.quarantine.LocalQuarantineService;
import com.telteno.fspms.api.quarantine.LocalQuarantinedObject;
import com.telteno.fspms.api.su.SoftwareUpdateCacheService;
import com.telteno.fspms.api.test.IntegrationTestService;
import com.telteno.fspms.tools.host.FspmsHostClient;
import com.telteno.fspms.utils.reactive.FileWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;

import reactor.core.Disposable;
import reactor.core.publisher.EmitterProcessor;

/**
 * Starts the server once with the README's start script, in the program's integration-test mode (-Dit=true: an
 * admin/admin user and the IntegrationTestService), and runs the jobs of the host port against it as a managed host
 * does, through the host-protocol client of 004_tools. The admin remoting API imports hosts and reads back what the
 * uploads stored.
 */
class HostInterfaceJobsTest {

    /**
     * The working directory of the test JVM; the data directory and the upload test files live
     * under its target folder.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    private static final Path DATA = ROOT.resolve("target/hostif-test-data");
    private static final String HOST_URL = "http://127.0.0.1:19080";
    private static final String FSMS = HOST_URL + "/fsms/fsmsh.dll?FSMSCommand=";
    /**
     * The ports are in the 19xxx range and the data directory differs from ServerStartTest's.
     * cosmos.patch.enabled is set for the settings PATCH test.
     */
    private static final Map<String, String> SETTINGS = Map.of(
            "FSPMS_DATA", DATA.toString(), "IPC_PORT", "19079", "IPC_KEY", "hostif-test",
            "HOST_PORT", "19080", "HOST_HTTPS_PORT", "19443", "ADMIN_PORT", "19088", "AUS_PORT", "19082",
            "JAVA_OPTS", "-DlegacyWebReportingPort=19085 -Dit=true -Dcosmos.patch.enabled=true");
    /** The identity of a host that is registered and imported under the root domain before the tests. */
    private static final String MANAGED = "hostif-managed-uid";
    /**
     * Parses the JSON replies of the push-notification and poll endpoints.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The fields below are set once in startServer and read by every test; if startServer fails
     * part way, later fields stay null.
     */
    private static Process server;
    private static FspmsHostClient host;
    private static PublicKey adminKey;
    private static DomainTree domainTree;
    private static IntegrationTestService testService;
    private static long managedHostId;

    @BeforeAll
    static void startServer() throws Exception {
        // The GUTS2 header is written before start so that it is there when the server begins.
        // guts2QueryListsTheLatestUpdateVersions expects exactly this one entry back.
        FileUtils.deleteDirectory(DATA.toFile());
        // a downloaded GUTS2 update version, which the host port offers to hosts
        Files.createDirectories(DATA.resolve("guts2/aquarius/100"));
        Files.writeString(DATA.resolve("guts2/aquarius/100/header.json"),
                "{\"name\":\"aquarius\",\"version\":100,\"cookie\":\"c100\",\"title\":\"Aquarius\"}");
        server = start(SETTINGS);

        // One pooled host client serves every test; the management public key is fetched once and
        // reused to check signatures.
        host = new FspmsHostClient(HOST_URL, ApacheHttpClientFactory.createPoolingHttpClient().build());
        adminKey = host.getPublicKey();
        domainTree = remote(DomainTree.class);
        testService = remote(IntegrationTestService.class);
        // Imported before any test runs, so the tests that use MANAGED find it under the root
        // domain.
        managedHostId = registerAndImport(MANAGED);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // A null server means start never returned, so there is nothing to stop.
        if (server == null) {
            return;
        }
        try {
            if (host != null) {
                host.close();
            }
            // Closing the client first releases its pooled connections before the server goes
            // away.
            assertTrue(run(SETTINGS, "--stop").contains("Server successfully stopped"));
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not end after --stop");
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    void versionPublicKeyAndTrustedCertificates() throws Exception {
        // Three or four dot-separated numbers, the second exactly two digits: for example
        // "15.30.1" matches and "15.3.1" does not.
        assertTrue(host.getVersion().matches("\\d+\\.\\d{2}\\.\\d+(\\.\\d+)?"), host.getVersion());
        assertEquals("DSA", adminKey.getAlgorithm());

        // the certificate bundle is signed with the management key and holds the TLS certificate of the HTTPS port
        X509Certificate tls = httpsCertificate("https://127.0.0.1:19443/");
        // The bundle's isTrusted must accept the DER encoding of the certificate that the HTTPS
        // port actually presented.
        assertTrue(host.getTrustedCertificates(adminKey).isTrusted(tls.getEncoded()));

        // the fingerprint form: SHA-256 of the TLS certificate, signed with the management key
        String[] lines = get(FSMS + "GetTrustedCertificates").body().split("\r\n");
        assertEquals(2, lines.length);
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(tls.getEncoded())), lines[0]);
        Signature verifier = SecurityUtils.getStandardSignature(SignatureAlgorithm.DSA);
        verifier.initVerify(adminKey);
        // The signature covers the fingerprint line together with its CRLF, so verifying lines[0]
        // alone would fail.
        verifier.update((lines[0] + "\r\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(verifier.verify(Base64.getDecoder().decode(lines[1])));

        // a host that trusts only the certificates of the bundle talks to the HTTPS port
        try (FspmsHostClient httpsHost = new FspmsHostClient("https://127.0.0.1:19443")) {
            assertEquals(host.getVersion(), httpsHost.getVersion());
        }
    }

    @Test
    void autoregRegistersTheHostAsNewAndOnceKnownOnlyUpdatesIt() throws Exception {
        String identity = "hostif-new-uid";
        // The first autoreg for an unknown identity creates a new host with OS name Windows.
        host.uploadAutoreg(ascii(autoreg(identity, "Windows")), identity);
        testService.drainQueues();

        Host registered = newHost(identity);
        assertEquals("Windows", domainTree.getStatusInfo(registered.getId(), List.of(OS_NAME)).get(OS_NAME));

        // once the host is known, its auto-registration data is updated and the rest of its status is kept
        host.uploadStatus(ascii(status("alice")), identity);
        testService.drainQueues();
        host.uploadAutoreg(ascii(autoreg(identity, "Linux")), identity);
        testService.drainQueues();
        assertEquals(Map.of(CURRENT_USER, "alice", OS_NAME, "Linux"),
                domainTree.getStatusInfo(registered.getId(), List.of(CURRENT_USER, OS_NAME)));
    }

    @Test
    void newHostsUploadingCloseTogetherAreRegisteredOnceWithTheirStatus() throws Exception {
        // twenty new hosts 10 ms apart each send their autoreg and 0.1 s later their status, so some statuses fall into the
        // batch after the one that registers their host; one more sends its status and at once its autoreg, in one batch
        ScheduledExecutorService hosts = Executors.newScheduledThreadPool(20);
        List<Future<Integer>> uploads = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            String identity = "hostif-close-" + i;
            String user = "user" + i;
            uploads.add(hosts.schedule(() -> {
                post(FSMS + "UploadPackage&Type=13&Identity0=" + identity, autoreg(identity, "Windows").getBytes());
                TimeUnit.MILLISECONDS.sleep(100);
                return post(FSMS + "UploadPackage&Type=5&Identity0=" + identity, status(user).getBytes()).statusCode();
            }, 10L * i, TimeUnit.MILLISECONDS));
        }
        // get rethrows a failed upload as an ExecutionException and fails the test; each status
        // reply must be 200.
        for (Future<Integer> upload : uploads) {
            assertEquals(200, upload.get());
        }
        hosts.shutdown();
        // bob reverses the order: his status arrives before his autoreg, and both arrive before
        // the next drain.
        host.uploadStatus(ascii(status("bob")), "hostif-close-bob");
        host.uploadAutoreg(ascii(autoreg("hostif-close-bob", "Windows")), "hostif-close-bob");
        testService.drainQueues();

        // Every one of the twenty hosts must be among the new hosts and carry its own current
        // user.
        for (int i = 0; i < 20; i++) {
            Host registered = newHost("hostif-close-" + i);
            assertEquals("user" + i, domainTree.getStatusInfo(registered.getId(), List.of(CURRENT_USER)).get(CURRENT_USER));
        }
        assertEquals(Map.of(CURRENT_USER, "bob", OS_NAME, "Windows"),
                domainTree.getStatusInfo(newHost("hostif-close-bob").getId(), List.of(CURRENT_USER, OS_NAME)));
    }

    @Test
    void policyIsSignedAndNotSentAgainWhileUnchanged() throws Exception {
        // With a null counter the full policy file comes back; the raw bytes are kept to read the
        // counter from them.
        ByteArray file = host.downloadPolicy(null, MANAGED);
        PolicyFileCollector policy = host.downloadPolicyAndParse(null, adminKey, MANAGED);
        assertFalse(policy.getOidToValueMap().isEmpty());

        // Takes the number on the line after the "8:version1" header; for example
        // "8:version1\n42\n{..." gives "42".
        Matcher counter = Pattern.compile("8:version1\n(\\d+)").matcher(file.toAsciiString());
        assertTrue(counter.find(), file.toAsciiString());
        testService.drainQueues();
        // The counter in the file must equal the one the admin API holds for the host once the
        // queues are drained.
        assertEquals(domainTree.getPolicyCounters().get(managedHostId), counter.group(1));
        // Sending the current counter gets nothing back (null), while an old counter such as "1"
        // gets the file again.
        assertNull(host.downloadPolicy(counter.group(1), MANAGED));
        assertNotNull(host.downloadPolicy("1", MANAGED));
        // a host that is not imported gets no policy
        assertEquals(404, get(FSMS + "GetPackage&Type=4&Identity0=hostif-unknown").statusCode());
    }

    @Test
    void aProductNoLongerReportingItsMibVersionRaisesThePolicyCounter() throws Exception {
        String identity = "hostif-mibs-uid";
        long hostId = registerAndImport(identity);
        host.downloadPolicy(null, identity);
        // The first status reports MIB versions for products 11 and 12; the counter read after
        // draining is the baseline.
        host.uploadStatus(ascii(mibVersions("{11 {2 {4:String=1:5}}} {12 {2 {4:String=1:5}}}")), identity);
        testService.drainQueues();
        String counter = domainTree.getPolicyCounters().get(hostId);

        // Product 12 is left out of the second status, and the counter must then differ from the
        // baseline.
        host.uploadStatus(ascii(mibVersions("{11 {2 {4:String=1:5}}}")), identity);
        testService.drainQueues();
        assertNotEquals(counter, domainTree.getPolicyCounters().get(hostId));
    }

    @Test
    void alertIsStoredForTheHost() throws Exception {
        // Properties of an alert in INI form; Time is given in seconds.
        String reply = host.uploadAlert(ascii("[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\n"
                + "TrapNumber=51\r\nSeverity=3\r\nTime=1700000000\r\nTrapCount=1\r\nParam0=Client Security\r\n"
                + "Param1=disk full\r\n"), MANAGED);

        // The reply names the stored alert as "<id>.trp", and the id is parsed from it for the
        // lookup.
        assertTrue(reply.matches("\\d+\\.trp"), reply);
        Alert alert = remote(HostMessageService.class).getAlert(Long.parseLong(reply.replace(".trp", "")));
        assertEquals(managedHostId, alert.getDomainId());
        // Severity=3 is stored as ERROR, and Time 1700000000 s is stored in milliseconds,
        // 1_700_000_000_000.
        assertEquals(Severity.ERROR, alert.getSeverity());
        assertEquals(1_700_000_000_000L, alert.getTime());
    }

    @Test
    void scanningReportIsStoredForTheHost() throws Exception {
        // The report's metadata travels in HTML comments; the page title becomes the description
        // and the user comment becomes the user name.
        String reply = host.uploadScanningReport(ascii("<html><head><title>Scan of C:</title>\n"
                + "<!-- version = 2 --><!-- encoding = utf-8 --><!-- severity = 5 -->"
                + "<!-- product = 1.3.6.1.4.1.2213.12 --><!-- time = 1700000000 --><!-- user = bob --><!-- ack = 0 -->"
                + "</head><body><p>1 infected file</p></body></html>"), MANAGED);

        // The reply names the stored report as "<id>.htm".
        assertTrue(reply.matches("\\d+\\.htm"), reply);
        ScanningReport report = remote(HostMessageService.class).getScanningReport(Long.parseLong(reply.replace(".htm", "")));
        assertEquals(managedHostId, report.getDomainId());
        // A severity of 5 in the comment is stored as SECURITY_ALERT.
        assertEquals(Severity.SECURITY_ALERT, report.getSeverity());
        assertEquals("Scan of C:", report.getDescription());
        assertEquals("bob", report.getUserName());
        assertTrue(report.getBodyAsString().contains("1 infected file"), report.getBodyAsString());
    }

    @Test
    void scanningReportWithABlankTitleIsStoredWithoutDescription() throws Exception {
        // Type=7 posted raw; a title of only spaces must be stored as a null description, not as
        // blanks.
        HttpResponse<String> reply = post(FSMS + "UploadPackage&Type=7&Identity0=" + MANAGED, ("<html><head><title>   </title>\n"
                + "<!-- version = 2 --><!-- encoding = utf-8 --><!-- severity = 5 -->"
                + "<!-- product = 1.3.6.1.4.1.2213.12 --><!-- time = 1700000000 --><!-- ack = 0 -->"
                + "</head><body><p>no title</p></body></html>").getBytes());

        assertTrue(reply.body().matches("\\d+\\.htm"), reply.statusCode() + " " + reply.body());
        assertNull(remote(HostMessageService.class).getScanningReport(Long.parseLong(reply.body().replace(".htm", ""))).getDescription());
    }

    @Test
    void cleanDisScanningReportIsStoredWithNoInfections() throws Exception {
        // A DIS scan report authenticated by a Bearer token that is the host identity; a
        // scan_count of 7 with no infections is expected back as a JSON summary.
        HttpResponse<String> reply = send(HttpRequest.newBuilder(URI.create(HOST_URL
                + "/dis/v1/tenant/1/topic/av-scan-report/contentformat/av-scan-report-v1")).header("Authorization", "Bearer " + MANAGED)
                .POST(HttpRequest.BodyPublishers.ofString("{\"end_time\":1700000100,\"source\":\"Manual\",\"scan_count\":7}")));
        assertEquals(200, reply.statusCode(), reply.body());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getScanningReports writes serialized reports into out, which readList decodes up to its
        // null end marker; the summary is looked for among all reports of MANAGED.
        remote(HostMessageService.class).getScanningReports(0, 0, out, managedHostId);
        List<ScanningReport> reports = readList(out.toByteArray());
        assertTrue(reports.stream().anyMatch(r -> "{\"total_scanned\":7,\"total_infected\":0,\"not_handled\":0}".equals(r.getDescription())));
    }

    @Test
    void unknownApplicationsAreStoredForTheHost() throws Exception {
        // In the application report, each section other than [header] is named by the
        // application's digest and holds its properties.
        host.uploadAppReport(ascii("[header]\r\nformat=1\r\n[0a1b2c3d4e5f]\r\nname=tool.exe\r\nversion=2.1\r\n"
                + "publisher=Example Oy\r\ndescription=A tool\r\n"), MANAGED);
        testService.drainQueues();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        remote(ApplicationService.class).getUnknownApplications(managedHostId, out);
        List<Application> apps = readList(out.toByteArray());
        // No other test uploads an application report for MANAGED, so exactly one unknown
        // application is expected; a new upload like this for MANAGED would break the size check.
        assertEquals(1, apps.size());
        assertEquals("0a1b2c3d4e5f", apps.get(0).getDigest());
        assertEquals("tool.exe", apps.get(0).getExeName());
        assertEquals("Example Oy", apps.get(0).getPublisher());
    }

    @Test
    void oneClientGetsATokenAndItsSettingsOnlyWhenChanged() throws Exception {
        // The token reply's access_token equals the client uuid, which is why later calls send the
        // identity itself as the Bearer token.
        HttpResponse<String> token = send(HttpRequest.newBuilder(URI.create(HOST_URL + "/ccr-login/token"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"client_uuid\":\"" + MANAGED + "\",\"client_password\":\"x\"}")));
        assertEquals(200, token.statusCode());
        assertTrue(token.body().contains("\"token_type\":\"Bearer\""), token.body());
        assertTrue(token.body().contains("\"access_token\":\"" + MANAGED + "\""), token.body());

        String settingsUrl = HOST_URL + "/cosmos/client-api/v3/clients/me/products/bs/settings";
        HttpResponse<String> settings = send(HttpRequest.newBuilder(URI.create(settingsUrl)).header("Authorization", "Bearer " + MANAGED));
        assertEquals(200, settings.statusCode(), settings.body());
        assertTrue(settings.body().startsWith("{"), settings.body());
        // The settings ETag is the host's policy counter in quotes; for example, counter 42 gives
        // "\"42\"".
        String eTag = settings.headers().firstValue("ETag").orElseThrow();
        testService.drainQueues();
        assertEquals("\"" + domainTree.getPolicyCounters().get(managedHostId) + "\"", eTag);

        // Sending that ETag back in If-None-Match must give 304 with no new settings.
        HttpResponse<String> unchanged = send(HttpRequest.newBuilder(URI.create(settingsUrl))
                .header("Authorization", "Bearer " + MANAGED).header("If-None-Match", eTag));
        assertEquals(304, unchanged.statusCode());
        // an unknown client is not let in
        assertEquals(401, send(HttpRequest.newBuilder(URI.create(settingsUrl)).header("Authorization", "Bearer nobody")).statusCode());
    }

    @Test
    void oneClientPatchOfASettingChangesItsPolicyAndItsETag() throws Exception {
        String identity = "hostif-patch-uid";
        long hostId = registerAndImport(identity);
        String settings = "/cosmos/client-api/v3/clients/me/products/bs/settings";
        // The settings ETag is read first because the PATCH must name it in If-Match.
        String eTag = send(bearer(settings, identity)).headers().firstValue("ETag").orElseThrow();
        testService.drainQueues();
        HttpResponse<String> patch = send(bearer(settings, identity).header("Content-Type", "application/json").header("If-Match", eTag)
                .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"values\":{\"windows\":{\"realtime_scanning\":{\"scanning_enabled\":false}}}}")));
        // The PATCH turns realtime scanning off, which is answered with 204 and must show up as
        // "0" on the host's effective rts setting.
        assertEquals(204, patch.statusCode(), patch.body());
        String rts = "1.3.6.1.4.1.2213.12.1.111.2.10";
        assertEquals("0", remote(PolicyService.class).getEffectiveDomainPolicies(hostId, rts).getSetting(rts).getValue());
        // The PATCH reply carries the new ETag; after draining, a plain GET must report that same
        // ETag and the default false in its body.
        String newETag = patch.headers().firstValue("ETag").orElseThrow();
        assertFalse(newETag.equals(eTag), newETag);
        testService.drainQueues();
        HttpResponse<String> changed = send(bearer(settings, identity));
        assertEquals(newETag, changed.headers().firstValue("ETag").orElseThrow());
        assertTrue(changed.body().contains("\"scanning_enabled\":{\"type\":\"boolean\",\"default\":false"), changed.body());
    }

    @Test
    void disStatusMessageRegistersTheClient() throws Exception {
        String uuid = "0c2b7c6e-9a31-4d0f-8f4e-hostif0dis01";
        // The DIS status message is uploaded for an unknown uuid; after draining, the uuid must be
        // a new host carrying the current user from the message.
        host.uploadDisStatus(ascii("{\"status.full_status\":true,\"platform.current_user\":\"carol\"}"), uuid);
        testService.drainQueues();

        assertEquals("carol", domainTree.getStatusInfo(newHost(uuid).getId(), List.of(CURRENT_USER)).get(CURRENT_USER));
    }

    @Test
    void disStatusWithNullDatesAndReverseModeRegistersTheClient() throws Exception {
        String uuid = "0c2b7c6e-9a31-4d0f-8f4e-hostif0dis02";
        // The same DIS status posted raw, with null dates and a null reverse_mode; the message
        // must still be accepted with 200 and register the client.
        HttpResponse<String> reply = send(bearer("/dis/v1/tenant/1/topic/status/contentformat/psb-status-message-v1", uuid)
                .POST(HttpRequest.BodyPublishers.ofString("{\"status.full_status\":true,\"platform.current_user\":\"dave\","
                        + "\"pmp.guts2.update_release_date\":null,\"pmp.tls_certificate.valid_to\":null,\"pmp.reverse_mode\":null}")));
        assertEquals(200, reply.statusCode(), reply.body());
        testService.drainQueues();

        assertEquals("dave", domainTree.getStatusInfo(newHost(uuid).getId(), List.of(CURRENT_USER)).get(CURRENT_USER));
    }

    @Test
    void guts2QueryListsTheLatestUpdateVersions() throws Exception {
        HttpResponse<String> updates = send(HttpRequest.newBuilder(URI.create(HOST_URL + "/guts2/q"))
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, updates.statusCode());
        // The body is compared as an exact string, so any other version directory under guts2
        // would break this test.
        assertEquals("{\"updates\":[{\"name\":\"aquarius\",\"version\":100,\"cookie\":\"c100\",\"title\":\"Aquarius\"}]}",
                updates.body());
    }

    @Test
    void welcomePageLinksTheStatusAndThePublicKey() throws Exception {
        // The welcome page must link both legacy commands, forbid framing with X-Frame-Options
        // DENY, and reference an icon that the server serves.
        HttpResponse<String> page = get(HOST_URL + "/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("href=\"" + FSMS + "GetVersion\""), page.body());
        assertTrue(page.body().contains("href=\"" + FSMS + "GetPublicKey\""), page.body());
        assertEquals("DENY", page.headers().firstValue("X-Frame-Options").orElse(""));
        Matcher icon = Pattern.compile("rel=\"icon\" href=\"([^\"]+)\"").matcher(page.body());
        assertTrue(icon.find(), page.body());
        assertEquals(200, get(HOST_URL + icon.group(1)).statusCode());
        // An unknown stylesheet under /style gets 404, not the welcome page.
        assertEquals(404, get(HOST_URL + "/style/unknown.css").statusCode());
    }

    @Test
    void welcomePageIsServedForAJavaStyleAcceptLanguage() throws Exception {
        // "en_US" is no valid language range, so no supported language is picked for it
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(HOST_URL + "/")).header("Accept-Language", "en_US")).statusCode());
    }

    @Test
    void fsdiagUploadsAreStoredAndTheAdminSeesThem() throws Exception {
        FsdiagReportReadOnlyStorage reports = remote(FsdiagReportReadOnlyStorage.class);
        // 1 MiB of fresh random bytes in each round, so a stale stored report cannot match the
        // upload.
        byte[] report = new byte[1024 * 1024];
        // Each of the three upload forms is used twice: legacy Type=61 and PUT or POST to
        // /upload/package/fsdiag with a Bearer identity.
        for (String endpoint : List.of("legacy", "PUT", "POST", "legacy", "PUT", "POST")) {
            new Random().nextBytes(report);
            long before = System.currentTimeMillis();
            HttpResponse<String> reply = endpoint.equals("legacy")
                    ? post(FSMS + "UploadPackage&Type=61&Identity0=" + MANAGED, report)
                    : send(bearer("/upload/package/fsdiag", MANAGED).method(endpoint, HttpRequest.BodyPublishers.ofByteArray(report)));
            assertEquals(200, reply.statusCode(), endpoint + ": " + reply.body());
            assertEquals("fsdiag.tar.gz", reply.body());

            long time = reports.getLatestReportCreationTime(MANAGED);
            // The report's creation time must fall within 2 s of the upload window, and the stored
            // report must equal the bytes just sent, so each upload replaces the last one.
            assertTrue(time >= before - 2000 && time <= System.currentTimeMillis() + 2000, endpoint + ": " + time);
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            reports.downloadReport(MANAGED, stored);
            assertArrayEquals(report, stored.toByteArray(), endpoint);
        }
        // a host that is not imported is refused
        assertEquals(404, post(FSMS + "UploadPackage&Type=61&Identity0=hostif-unknown", report).statusCode());
        assertEquals(401, send(bearer("/upload/package/fsdiag", "hostif-unknown").PUT(HttpRequest.BodyPublishers.ofByteArray(report))).statusCode());
    }

    @Test
    void uploadedQuarantinedObjectIsListedWithItsArchive() throws Exception {
        // the host reports the object in its quarantine table, then uploads the object's archive
        host.uploadStatus(ascii(quarantineStatus(7, "C:\\evil.exe", "Trojan.Test")), MANAGED);
        testService.drainQueues();
        byte[] archive = "the zipped object".getBytes(StandardCharsets.US_ASCII);
        // The 7 in the path matches the object id in the quarantine row above, which is what links
        // the archive to the reported object.
        HttpResponse<String> upload = send(bearer("/upload/quarantine/objects/7", MANAGED).PUT(HttpRequest.BodyPublishers.ofByteArray(archive)));
        assertEquals(200, upload.statusCode(), upload.body());

        LocalQuarantineService quarantine = remote(LocalQuarantineService.class);
        List<LocalQuarantinedObject> objects = quarantine.getLocalQuarantinedObjects(managedHostId);
        // No other test reports quarantine entries for MANAGED, so exactly one object is expected.
        assertEquals(1, objects.size(), objects.toString());
        assertEquals("Trojan.Test", objects.get(0).getItem().getInfectionName());
        assertEquals(7, objects.get(0).getItem().getObjectId());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        quarantine.getObjectArchive(objects.get(0).getArchiveName(), stored);
        assertArrayEquals(archive, stored.toByteArray());
        assertEquals(401, send(bearer("/upload/quarantine/objects/7", "hostif-unknown").PUT(HttpRequest.BodyPublishers.ofByteArray(archive))).statusCode());
    }

    @Test
    void theCancelCallbackOfACancelledUploadFindsItsFileClosed() throws Exception {
        // The no-op callback leaves only the file check; the future yields false when the file was
        // no longer open when the cancel callback ran.
        assertFalse(cancelUploadAfterItsFirstBuffer("closed.part", () -> { }).get(10, TimeUnit.SECONDS),
                "the cancel callback ran while the file was still open");
    }

    @Test
    void aCancelledUploadIsNoLongerRead() throws Exception {
        CountDownLatch contentCancelled = new CountDownLatch(1);
        // The latch is counted down from doOnCancel on the upload stream, which fires once nothing
        // reads the upload any more.
        cancelUploadAfterItsFirstBuffer("unread.part", contentCancelled::countDown).get(10, TimeUnit.SECONDS);
        assertTrue(contentCancelled.await(10, TimeUnit.SECONDS), "the upload is still read after its write was cancelled");
    }

    @Test
    void pushClientIsToldOfAPolicyChangeThroughPollAndAcks() throws Exception {
        String identity = "hostif-pns-uid";
        long hostId = registerAndImport(identity);
        // Registration returns the poll_token that serves as the client's PNS id.
        HttpResponse<String> registration = send(HttpRequest.newBuilder(URI.create(HOST_URL + "/api/pns/client/register/v2/register"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"platform\":\"FSLEGACY\"}")));
        assertEquals(200, registration.statusCode(), registration.body());
        String pnsId = JSON.readTree(registration.body()).get("poll_token").asText();
        // the client gets its settings and binds its PNS id to itself
        assertEquals(200, send(bearer("/cosmos/client-api/v3/clients/me/products/bs/settings", identity)).statusCode());
        testService.drainQueues();
        assertEquals(204, send(bearer("/cosmos/client-api/v3/clients/me/products/bs/node", identity).header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"pns_id\":\"" + pnsId + "\"}"))).statusCode());

        // The long poll (timeout=30) is sent before the policy change so that the message is
        // delivered while the request is waiting; get allows up to 60 s.
        CompletableFuture<HttpResponse<String>> poll = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(
                URI.create(HOST_URL + "/api/poll/v2/messages?timeout=30&poll_tokens=" + pnsId)).build(), HttpResponse.BodyHandlers.ofString());
        PolicyService policies = remote(PolicyService.class);
        // Changing a setting of this host and distributing the policy queues a settings refresh
        // for its PNS id.
        policies.setSettingValueAndValidate(hostId, "1.3.6.1.4.1.2213.11.1.14.4.2.15", "8443");
        policies.distribute();

        HttpResponse<String> messages = poll.get(60, TimeUnit.SECONDS);
        assertEquals(200, messages.statusCode(), messages.body());
        JsonNode message = JSON.readTree(messages.body()).get(0).get("messages").get(0);
        assertEquals("cosmos.settings.refresh", message.get("data").get("pns_message_type_id").asText());
        // The ack names the received message id under the same poll token, and the reply code must
        // be "success".
        HttpResponse<String> ack = send(HttpRequest.newBuilder(URI.create(HOST_URL + "/api/poll/v2/ack")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"messages\":[{\"message_ids\":[\"" + message.get("message_id").asText()
                        + "\"],\"poll_token\":\"" + pnsId + "\"}]}")));
        assertEquals("success", JSON.readTree(ack.body()).get("code").asText());
        // An unknown poll token gets 403.
        assertEquals(403, get(HOST_URL + "/api/poll/v2/messages?timeout=1&poll_tokens=hostif-unknown").statusCode());
    }

    @Test
    void aPollForTwoTokensKeepsTheMessagesOfTheTokenItDoesNotAnswer() throws Exception {
        PolicyService policies = remote(PolicyService.class);
        List<String> pnsIds = new ArrayList<>();
        for (String identity : List.of("hostif-pns-first-uid", "hostif-pns-second-uid")) {
            long hostId = registerAndImport(identity);
            HttpResponse<String> registration = send(HttpRequest.newBuilder(URI.create(HOST_URL + "/api/pns/client/register/v2/register"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"platform\":\"FSLEGACY\"}")));
            String pnsId = JSON.readTree(registration.body()).get("poll_token").asText();
            pnsIds.add(pnsId);
            assertEquals(200, send(bearer("/cosmos/client-api/v3/clients/me/products/bs/settings", identity)).statusCode());
            testService.drainQueues();
            assertEquals(204, send(bearer("/cosmos/client-api/v3/clients/me/products/bs/node", identity).header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString("{\"pns_id\":\"" + pnsId + "\"}"))).statusCode());
            // Each of the two hosts gets a setting change, so after distribute both tokens have a
            // refresh waiting.
            policies.setSettingValueAndValidate(hostId, "1.3.6.1.4.1.2213.11.1.14.4.2.15", "8443");
        }
        // both queues hold a refresh message before the poll
        policies.distribute();

        // One poll names both tokens; then a poll for the second token alone must still be
        // answered with 200.
        assertEquals(200, get(HOST_URL + "/api/poll/v2/messages?timeout=5&poll_tokens=" + String.join(",", pnsIds)).statusCode());
        HttpResponse<String> second = get(HOST_URL + "/api/poll/v2/messages?timeout=5&poll_tokens=" + pnsIds.get(1));
        assertEquals(200, second.statusCode(), second.body());
    }

    @Test
    void installationFeedbackIsRecordedAndUpgradeIsNotFoundWithoutALocalUpdate() throws Exception {
        InstallationReportService installations = remote(InstallationReportService.class);
        // createInstallations(1) returns one fresh installation uuid, which the JSON reports below
        // carry.
        String uuid = installations.createInstallations(1).get(0);
        String report = "{\"installationUuid\":\"" + uuid + "\",\"winName\":\"HOSTIF\",\"errorCode\":\"0\"}";

        assertEquals(200, post(FSMS + "ValidateInstallationUuid", report.getBytes()).statusCode());
        // The same report with a random uuid must fail validation with 404.
        assertEquals(404, post(FSMS + "ValidateInstallationUuid", report.replace(uuid, UUID.randomUUID().toString()).getBytes()).statusCode());
        HttpResponse<String> result = post(FSMS + "ReportInstallationResult", report.getBytes());
        assertEquals(200, result.statusCode(), result.body());
        // The stored report for the uuid must hold the winName and errorCode that were posted.
        InstallationReport stored = installations.getInstallationReports(List.of(uuid)).get(0);
        assertEquals("HOSTIF", stored.getWinName());
        assertEquals("0", stored.getErrorCode());

        // the upgrade channel of Client Security has no local update
        HttpResponse<String> upgrade = get(HOST_URL + "/update/spi/55/operators/1/products/27");
        assertEquals(404, upgrade.statusCode());
        assertEquals("Not found", upgrade.body());
    }

    @Test
    void softwareUpdateIsFetchedFromItsOriginOnceAndThenServedFromTheCache() throws Exception {
        // 300 KiB (307200 bytes) of random data, served by a local HttpServer on port 19901 that
        // counts its requests.
        byte[] update = new byte[300 * 1024];
        new Random().nextBytes(update);
        String lastModified = "Wed, 01 Nov 2023 10:00:00 GMT";
        AtomicInteger originRequests = new AtomicInteger();
        // the vendor's download host: any HTTP origin may be named in the update URI
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 19901), 0);
        origin.createContext("/updates/patch.exe", exchange -> {
            originRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            exchange.sendResponseHeaders(200, update.length);
            exchange.getResponseBody().write(update);
            exchange.close();
        });
        origin.start();
        try {
            String uri = URLEncoder.encode("http://127.0.0.1:19901/updates/patch.exe", StandardCharsets.UTF_8);
            // The origin URI is URL-encoded into the uri parameter, and the host identity goes in
            // a header named "bearer".
            HttpRequest request = HttpRequest.newBuilder(URI.create(HOST_URL + "/swup/update?uri=" + uri)).header("bearer", MANAGED).build();
            // the first request schedules the download, and the host asks again until the file is cached
            HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
            // The first request must get 202; the loop then retries once a second, up to 30 times,
            // until the file is served.
            assertEquals(202, reply.statusCode());
            for (int i = 0; i < 30 && reply.statusCode() == 202; i++) {
                TimeUnit.SECONDS.sleep(1);
                reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
            }
            assertEquals(200, reply.statusCode());
            assertArrayEquals(update, reply.body());
            assertEquals(lastModified, reply.headers().firstValue("Last-Modified").orElse(""));

            // the legacy command and a HEAD request are answered from the cache, and an unchanged file is not sent again
            HttpResponse<byte[]> legacy = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    FSMS + "GetPackage&Type=62&Identity0=" + MANAGED + "&FileName=" + uri)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, legacy.statusCode());
            assertArrayEquals(update, legacy.body());
            assertEquals(200, send(HttpRequest.newBuilder(request.uri()).method("HEAD", HttpRequest.BodyPublishers.noBody())).statusCode());
            // If-Modified-Since equal to the origin's Last-Modified must get 304.
            assertEquals(304, send(HttpRequest.newBuilder(request.uri()).header("If-Modified-Since", lastModified)).statusCode());
            // A single origin request shows that everything after the first download came from the
            // cache. The used cache size must equal 307200, so nothing else may be cached before
            // this test.
            assertEquals(1, originRequests.get());
            assertEquals(update.length, remote(SoftwareUpdateCacheService.class).getUsedCacheSize());
        } finally {
            origin.stop(0);
        }
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        assertEquals(400, get(FSMS + "NoSuchCommand").statusCode());

        // One byte over 1 MiB on Type=6 is refused with 400 and the size message.
        HttpResponse<String> tooBig = post(FSMS + "UploadPackage&Type=6&Identity0=" + MANAGED, new byte[1024 * 1024 + 1]);
        assertEquals(400, tooBig.statusCode());
        assertEquals("Maximum upload size is exceeded", tooBig.body());

        // An autoreg made of only the [header] line is refused because message_version is missing.
        HttpResponse<String> badAutoreg = post(FSMS + "UploadPackage&Type=13&Identity0=x", "[header]\r\n".getBytes());
        assertEquals(400, badAutoreg.statusCode());
        assertEquals("Invalid autoreg: message_version entry in section [header] is missing", badAutoreg.body());

        // A status with unbalanced braces is refused with 400 and a message starting with "Invalid
        // incremental policy: ".
        HttpResponse<String> badStatus = post(FSMS + "UploadPackage&Type=5&Identity0=x", "{1 {2".getBytes());
        assertEquals(400, badStatus.statusCode());
        assertTrue(badStatus.body().startsWith("Invalid incremental policy: "), badStatus.body());

        // A well-formed status without any Identity0 parameter is refused with 400.
        HttpResponse<String> noIdentity = post(FSMS + "UploadPackage&Type=5", status("x").getBytes());
        assertEquals(400, noIdentity.statusCode());
        assertEquals("No identities specified", noIdentity.body());
    }

    /**
     * The status OIDs that the tests read back through getStatusInfo.
     */
    private static final String CURRENT_USER = "1.3.6.1.4.1.2213.11.2.90.1";
    private static final String OS_NAME = "1.3.6.1.4.1.2213.11.2.90.4";

    /**
     * INI sections separated by CRLF; uid carries the identity, and os_name is what OS_NAME reads
     * back.
     */
    private static String autoreg(String uid, String osName) {
        return "[header]\r\nmessage_version=1\r\nmessage_encoding=UTF-8\r\n[identity]\r\nuid=" + uid
                + "\r\nwins_name=HOSTIF\r\n[platform]\r\nos_name=" + osName + "\r\n";
    }

    /**
     * A status upload in the policy file format with the current user of the host.
     */
    private static String status(String currentUser) {
        // After the "8:version1" header and a 0 line, 11 nested braces open and 11 close. The
        // value is prefixed by its length: "alice" becomes "String=5:alice".
        return "8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 {11 {2 {90 {1:String=" + currentUser.length() + ":" + currentUser
                + "}}}}}}}}}}}";
    }

    /**
     * A status upload with the MIB versions of the given products.
     */
    private static String mibVersions(String products) {
        // The products string is inserted inside seven open braces, which the seven closing braces
        // after it close.
        return "8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 " + products + "}}}}}}}";
    }

    /**
     * A status upload with one row of the quarantine table: object id, object type, file path and infection name.
     */
    private static String quarantineStatus(int objectId, String filePath, String infection) {
        // Sixteen columns, matching the Table declaration of one iString and fifteen String
        // columns; unused columns stay empty and are written as "{0:}".
        String[] row = new String[16];
        Arrays.fill(row, "");
        row[0] = String.valueOf(objectId);
        row[4] = "1";
        row[13] = filePath;
        row[14] = infection;
        StringBuilder status = new StringBuilder("8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 {12 {2 {240 {200 {100:Table(iString"
                + ",String".repeat(15) + ")=\n{");
        // Each value is written as {length:value}; for example, id 7 becomes "{1:7}" and
        // "C:\evil.exe" becomes "{11:C:\evil.exe}".
        Arrays.stream(row).forEach(value -> status.append('{').append(value.length()).append(':').append(value).append('}'));
        // Closes the row and then the twelve braces opened before the table.
        return status.append("}\n}}}}}}}}}}}}").toString();
    }

    /**
     * Writes an upload that goes on and on to a file through FileWrite, as the fsdiag and quarantine uploads do, and
     * cancels the write once its first buffer is in the file. Tells whether the file was open when the cancel
     * callback ran; onContentCancel runs when the upload is no longer read.
     */
    private static CompletableFuture<Boolean> cancelUploadAfterItsFirstBuffer(String name, Runnable onContentCancel) throws Exception {
        Path file = ROOT.resolve("target/upload-test").resolve(name).toAbsolutePath();
        // Removes a file left by an earlier run, so the size wait below sees only this run's
        // bytes.
        Files.deleteIfExists(file);
        // The processor is never completed, so the write can end only through dispose, which
        // cancels it.
        EmitterProcessor<DataBuffer> upload = EmitterProcessor.create();
        CompletableFuture<Boolean> openAtCancel = new CompletableFuture<>();
        // The otherwise callback records whether the file was open at the moment of cancellation,
        // and that result completes the returned future.
        Disposable write = FileWrite.write()
                .content(upload.doOnCancel(onContentCancel))
                .toPath(() -> file)
                .otherwise(path -> openAtCancel.complete(isOpen(path)))
                .onErrorConsumeContent()
                .build()
                .subscribe();
        upload.onNext(new DefaultDataBufferFactory().wrap("first".getBytes(StandardCharsets.US_ASCII)));
        // Waits up to 100 times at 100 ms for the 5 bytes of "first" to reach the file before
        // cancelling.
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.size(file) == 5); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        assertEquals(5, Files.size(file));
        write.dispose();
        return openAtCancel;
    }

    /** Whether this process has the file open, as its descriptors in /proc show. */
    private static boolean isOpen(Path file) {
        // Compares the target of each /proc/self/fd link with the file's real path, so this works
        // only where /proc exists. toRealPath throws for a missing file, and the
        // UncheckedIOException ends the check.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            Path realFile = file.toRealPath();
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(realFile);
                } catch (IOException e) {
                    return false;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Registers the host by uploading a status, finds it among the new hosts after draining, and
     * imports it by moving it under the root domain.
     */
    private static long registerAndImport(String identity) throws Exception {
        host.uploadStatus(ascii(status("manager")), identity);
        testService.drainQueues();
        long id = newHost(identity).getId();
        domainTree.move(new MoveDomains(Map.of(domainTree.getRootDomainId(), new long[] {id})));
        return id;
    }

    private static Host newHost(String identity) {
        // Throws an AssertionError naming the identity when no new host carries it.
        return domainTree.getNewHosts().stream().filter(h -> identity.equals(h.getHostIdentity())).findFirst()
                .orElseThrow(() -> new AssertionError(identity + " is not among the new hosts"));
    }

    private static <T> T remote(Class<T> type) {
        // admin:admin is the user that -Dit=true provides; each call builds a new proxy to the
        // admin port on 19088.
        String credentials = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.US_ASCII));
        return ApiUtils.createServiceRemotingProxy("https://127.0.0.1:19088", type,
                new HttpComponentsHttpInvokerRequestExecutor(ApacheHttpClientFactory.createTrustAllHttpClient()
                        .setDefaultHeaders(List.of(new BasicHeader("Authorization", "Basic " + credentials))).build()));
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> readList(byte[] streamed) throws Exception {
        List<T> list = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(streamed))) {
            // Reads objects until a null marker; a stream that ends without one throws instead.
            for (Object element = in.readObject(); element != null; element = in.readObject()) {
                list.add((T) element);
            }
        }
        return list;
    }

    private static ByteArrayInputStream ascii(String content) {
        // Encodes the text as UTF-8; for the ASCII payloads used here, the bytes are the same as
        // ASCII.
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    private static X509Certificate httpsCertificate(String url) throws Exception {
        // Connects with the trust-all socket factory and a hostname verifier that accepts every
        // name, and returns the first, leaf certificate the server presented.
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        connection.setSSLSocketFactory(trustAll().getSocketFactory());
        connection.setHostnameVerifier((name, session) -> true);
        connection.connect();
        try {
            return (X509Certificate) connection.getServerCertificates()[0];
        } finally {
            connection.disconnect();
        }
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // With null as the SecureRandom, init uses the default source.
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return tls;
    }

    /**
     * Returns a GET builder with the identity as the Bearer token; callers change the method and
     * add the body.
     */
    private static HttpRequest.Builder bearer(String path, String identity) {
        return HttpRequest.newBuilder(URI.create(HOST_URL + path)).header("Authorization", "Bearer " + identity);
    }

    private static HttpResponse<String> get(String uri) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(uri)));
    }

    private static HttpResponse<String> post(String uri, byte[] body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(uri)).POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // A new client for every request; redirects are not followed, so status codes come back as
        // the server sent them.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
