/*
 * Runs the whole server as a separate process and drives it over its real ports, as the admin
 * console, a browser, hosts and a mail client would. installAndStart first runs PasswordTool on a
 * freshly deleted data directory under target, then starts the server through StartScript with the
 * SETTINGS ports and logs in the shared admin Console; stop ends the server through the script and
 * then forcibly. All tests share that one server and console, so each test creates domains and
 * hosts under names of its own. Results that appear later, such as index commits, online hosts or
 * journal entries, are polled with awaitTrue.
 */
package com.telteno.fspms.servletconfig;

import static com.telteno.fspms.StartScript.run;
import static com.telteno.fspms.StartScript.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteno.commons.java.spring.remoting.streaming.ListReader;
import com.telteno.fspms.api.ApiUtils;
import com.telteno.fspms.api.ApiVersion;
import com.telteno.fspms.api.FspmsInstanceInfo;
import com.telteno.fspms.api.dbbackup.BackupService;
import com.telteno.fspms.api.dbbackup.DbBackupConfiguration;
import com.telteno.fspms.api.dbbackup.DbBackupFilesConfiguration;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DomainTreeChangesReader;
import com.telteno.fspms.api.domain.DomainTreeReader;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.OnlineHosts;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.domain.operation.UpdateDomains;
import com.telteno.fspms.api.hostmessage.HostMessageService;
import com.telteno.fspms.api.hostmessage.HostMessagesQuery;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.installation.InstallationPackages;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductStatistics;
import com.telteno.fspms.api.mail.MailServerConfigData;
import com.telteno.fspms.api.mail.MailServerConfigurationService;
import com.telteno.fspms.api.monitoring.UserActivityLogger;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventLogService;
import com.telteno.fspms.api.monitoring.eventlog.PmsEventType;
import com.telteno.fspms.api.operations.Operation;
import com.telteno.fspms.api.operations.OperationQueries;
import com.telteno.fspms.api.operations.OperationService;
import com.telteno.fspms.api.operations.RemoteOperationType;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.PolicyValidationResult;
import com.telteno.fspms.api.scheduling.SchedulingConfiguration;
import com.telteno.fspms.api.search.Query;
import com.telteno.fspms.api.search.QueryKt;
import com.telteno.fspms.api.search.SearchService;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.security.access.AccessDeniedException;

/**
 * The remoting services of the admin port as the admin console uses them: the server is started with the README's
 * start script on a data directory where PasswordTool, as the installer runs it, has set the admin password; the
 * console logs in with it and calls the services through ApiUtils' streaming HTTP invoker.
 */
class RemotingServicesTest {

    /**
     * The module directory the tests run in; DATA and classPath resolve their target paths against
     * it, so the tests expect to be started from there.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    /**
     * Wiped and recreated before the server starts, so each run begins with an empty database, no
     * installation packages and no backups, which several assertions rely on.
     */
    private static final Path DATA = ROOT.resolve("target/remoting-test-data");
    /**
     * Passed both to start and to the --stop run. The ports here must agree with SERVER, LEGACY,
     * the host-port URLs in upload, the WebSocket URIs and the port assertions of the
     * instance-info test. The 500 ms commit window keeps new index documents well within the 10 s
     * that awaitTrue waits, and the notifications flag is set for the WebSocket tests.
     */
    private static final Map<String, String> SETTINGS = Map.of(
            "FSPMS_DATA", DATA.toString(), "IPC_PORT", "20079", "IPC_KEY", "remoting-test",
            "HOST_PORT", "20080", "HOST_HTTPS_PORT", "20443", "ADMIN_PORT", "20088", "AUS_PORT", "20082",
            "JAVA_OPTS", "-DlegacyWebReportingPort=20085 -Dsolr.commitWithinMs=500 -DclientNotificationsEnabled=true");
    private static final String SERVER = "https://localhost:20088";
    private static final String LEGACY = "https://localhost:20085";
    /**
     * Fed to PasswordTool on stdin and later sent as the admin's HTTP Basic password by
     * Console.login, api and post.
     */
    private static final String ADMIN_PASSWORD = "Admin-pass-1";
    /**
     * A policy setting identifier handed as is to PolicyService; on a new domain its effective
     * value is 443, as the policy test asserts before changing it.
     */
    private static final String HTTPS_PORT = "1.3.6.1.4.1.2213.11.1.14.4.2.15";

    /**
     * Set by start in installAndStart; stop uses it to wait and to destroy, and liveInstances uses
     * its pid for jcmd.
     */
    private static Process server;
    /**
     * Logged in once and used by every test; addDomain also goes through it.
     */
    private static Console admin;

    @BeforeAll
    static void installAndStart() throws Exception {
        // deleteDirectory does nothing when the directory is absent, so the first run works too.
        FileUtils.deleteDirectory(DATA.toFile());
        Files.createDirectories(DATA);
        // the installer sets the admin password with PasswordTool (customer id, data directory; password on stdin)
        Process passwordTool = new ProcessBuilder("java", "-cp", classPath(),
                "com.telteno.fspms.password.PasswordTool", "C-20080", DATA.toString())
                .redirectErrorStream(true).redirectOutput(DATA.resolve("password-tool.log").toFile()).start();
        // The password and a newline go to the tool's stdin, and closing the stream right after
        // ends its input, so the tool does not wait for more.
        passwordTool.getOutputStream().write((ADMIN_PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        passwordTool.getOutputStream().close();
        // waitFor returns false if the tool is still running after 60 s, which fails here; a
        // nonzero exit fails on the next line, with the tool's log as the message.
        assertTrue(passwordTool.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, passwordTool.exitValue(), Files.readString(DATA.resolve("password-tool.log")));

        // start returns the server's Process; if anything before this throws, server stays null
        // and stop skips the shutdown.
        server = start(SETTINGS);
        // A refused login throws here, so every test in the class fails together.
        admin = Console.login("admin", ADMIN_PASSWORD);
    }

    @AfterAll
    static void stop() throws Exception {
        // null when installAndStart failed before the server started.
        if (server != null) {
            try {
                // Asks the running server to stop through the script with the same settings, then
                // waits up to 60 s for the process to end.
                run(SETTINGS, "--stop");
                server.waitFor(60, TimeUnit.SECONDS);
            } finally {
                // In finally, so the process is killed even when the stop run throws or the wait
                // times out; on a process that has already exited this has no effect.
                server.destroyForcibly();
            }
        }
    }

    @Test
    void theAdminLogsInToTheConsoleAndTheLoginIsJournaled() {
        // Calls through the shared console, which by now sends its session cookie rather than
        // credentials.
        User user = admin.service(UserService.class).getAuthenticatedUser();
        assertEquals("admin", user.getUsername());
        assertTrue(user.hasRootDomainAccess());
        // The role set is compared as a whole, so an extra or a missing authority fails.
        assertEquals(UserService.ADMIN_ROLE, Set.copyOf(user.getAuthorities()));
        // the session the login opened carries the calls, with no credentials sent again
        assertNotNull(admin.executor.session);
        PmsEventLogService eventLog = admin.service(PmsEventLogService.class);
        // Polled rather than checked once, so a journal entry written after the login call
        // returned still counts; the entry must name the admin in its name attribute.
        awaitTrue(() -> eventLog.getLatestEvents(PmsEventLogService.LAST_24_HOURS).stream()
                .anyMatch(e -> e.getEventType() == PmsEventType.ADMIN_LOGIN && "admin".equals(e.getAttributes().get("name"))));
    }

    @Test
    void theAdminLogsInAndOutOnTheWebLoginPage() throws Exception {
        // The CookieManager keeps the session cookie between requests as a browser does;
        // HttpClient follows no redirects by default, so each 302 and its Location header can be
        // asserted directly.
        HttpClient browser = HttpClient.newBuilder().sslContext(TLS).cookieHandler(new CookieManager()).build();
        HttpResponse<String> refused = login(browser, "wrong-password");
        assertEquals(302, refused.statusCode());
        // A refused login redirects to the login page with the error flag, and that page shows the
        // message checked next.
        assertEquals(SERVER + "/login?error", refused.headers().firstValue("Location").orElse(""));
        assertTrue(get(browser, "/login?error").body().contains("The user name or password is not valid."));

        HttpResponse<String> accepted = login(browser, ADMIN_PASSWORD);
        assertEquals(302, accepted.statusCode());
        assertEquals(SERVER + "/", accepted.headers().firstValue("Location").orElse(""));
        HttpResponse<String> welcome = get(browser, "/");
        assertEquals(200, welcome.statusCode());
        // The body is the failure message, so a missing logout link shows which page came back
        // instead.
        assertTrue(welcome.body().contains("href=\"/logout\""), welcome.body());

        // Logging out redirects to the start page; the next request for that page is sent on to
        // /login, which shows the session has ended.
        assertEquals(SERVER + "/", get(browser, "/logout").headers().firstValue("Location").orElse(""));
        assertEquals(SERVER + "/login", get(browser, "/").headers().firstValue("Location").orElse(""));
    }

    @Test
    void instanceInfoNamesTheServersVersionAndPorts() {
        FspmsInstanceInfo info = admin.service(FspmsInstanceInfo.class);
        // the server runs from the build's jar and this test from target/classes: only the API revisions compare
        assertEquals(0, ApiVersion.compareApiVersions(ApiVersion.FSPMS_API_VERSION, info.getApiVersion()));
        assertNotNull(info.getVersion());
        // The four ports come from SETTINGS: HOST_PORT, HOST_HTTPS_PORT, ADMIN_PORT and the legacy
        // port in JAVA_OPTS.
        assertEquals(20080, info.getHostInterfaceHttpPort());
        assertEquals(20443, info.getHostInterfaceHttpsPort());
        assertEquals(20088, info.getAdminInterfacePort());
        assertEquals(20085, info.getLegacyWebReportingPort());
    }

    @Test
    void domainsAreAddedRenamedMovedAndDeletedAndTheConsolesStreamedTreeFollows() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long root = tree.getRootDomainId();
        // Both new domains start directly under the root.
        long sales = addDomain(root, "Sales");
        long europe = addDomain(root, "Europe");

        // The rename goes through a copy made for update, which is sent back in an UpdateDomains
        // batch.
        Domain renamed = tree.getDomain(sales).orElseThrow().cloneForUpdate();
        renamed.setName("Sales EU");
        tree.update(new UpdateDomains(List.of(renamed)));
        // The map's key is the new parent and its array holds the domains moved under it, so sales
        // ends up below europe, as the path assertion shows.
        tree.move(new MoveDomains(Map.of(europe, new long[] {sales})));

        // the console loads the tree as a stream, then follows its changes from the revision it has
        DomainTreeReader reader = new DomainTreeReader(tree::getTree);
        // The streamed tree is read after both changes, so it already holds the new name and the
        // new position.
        Domain streamed = reader.getTree().findDescendant(sales);
        assertEquals("Sales EU", streamed.getName());
        // getPathToRoot lists the root first: root, europe, sales.
        assertEquals(List.of(root, europe, sales), Arrays.stream(streamed.getPathToRoot()).map(Domain::getId)
                .collect(Collectors.toList()));

        // Deleting europe takes its subtree with it; the changes since the reader's revision list
        // both ids, and sales is no longer found.
        tree.delete(europe);
        DomainTreeChangesReader changes = new DomainTreeChangesReader(tree, reader.getRevision(), Optional.empty());
        assertEquals(Set.of(europe, sales), Set.copyOf(changes.getDeletedDomainIds()));
        assertTrue(changes.getRevision() > reader.getRevision());
        assertEquals(Optional.empty(), tree.getDomain(sales));
    }

    @Test
    void aDomainMovedIntoADomainOfAMovedSubtreeGetsThePathBelowIt() {
        DomainTree tree = admin.service(DomainTree.class);
        long root = tree.getRootDomainId();
        long regions = addDomain(root, "Regions");
        long nordic = addDomain(regions, "Nordic");
        long archive = addDomain(root, "Archive");
        long finland = addDomain(root, "Finland");

        // Two moves in one call: archive receives regions, and nordic, which lies inside regions,
        // receives finland. Map.of has no defined iteration order, so the result must not depend
        // on which move is applied first.
        tree.move(new MoveDomains(Map.of(archive, new long[] {regions}, nordic, new long[] {finland})));

        // finland's path runs through the moved subtree: root, archive, regions, nordic, finland.
        assertEquals(List.of(root, archive, regions, nordic, finland),
                tree.getDomainPath(finland).orElseThrow().stream().map(Domain::getId).collect(Collectors.toList()));
    }

    @Test
    void aChangedSettingStaysPendingUntilDistributedAndAnInvalidOneIsRefused() {
        PolicyService policies = admin.service(PolicyService.class);
        // The domain is new, so the setting starts from its default.
        long domain = addDomain(admin.service(DomainTree.class).getRootDomainId(), "Policies");
        assertEquals("443", policies.getEffectiveDomainPolicies(domain, HTTPS_PORT).getSetting(HTTPS_PORT).getValue());

        // The value is validated and stored but only pending; the domain stays listed as changed
        // until distribute runs.
        policies.setSettingValueAndValidate(domain, HTTPS_PORT, "8443");
        assertTrue(policies.getDomainsWithChangedPolicies().stream().anyMatch(d -> d.getId() == domain));
        policies.distribute();

        // The changed list must be empty for every domain, so any other test that leaves a change
        // undistributed would break this check.
        assertTrue(policies.getDomainsWithChangedPolicies().isEmpty());
        assertEquals("8443", policies.getEffectiveDomainPolicies(domain, HTTPS_PORT).getSetting(HTTPS_PORT).getValue());
        // 70000 is refused with VALUE_OUT_OF_RESTRICTION where 8443 was accepted; the next line
        // checks that the refusal left the distributed 8443 in place.
        PolicyValidationException refused = assertThrows(PolicyValidationException.class,
                () -> policies.setSettingValueAndValidate(domain, HTTPS_PORT, "70000"));
        assertEquals(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION, refused.getValidationResult());
        assertEquals("8443", policies.getEffectiveDomainPolicies(domain, HTTPS_PORT).getSetting(HTTPS_PORT).getValue());
    }

    @Test
    void aHostHoldingTheNotificationsWebSocketIsOnlineAndIsToldOfADistribution() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Notified");
        // The host's identity is the last path segment of the notifications URI below; the host is
        // added with a policy counter of "1".
        long host = tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("notified-host-uid").name("notified-host")
                .policyCounter("1").build()).childOf(domain).build()).get(domain)[0];
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // onText never calls request, so only the default first request is in effect and just the
        // first text message arrives, which is all this test reads.
        WebSocket socket = HttpClient.newBuilder().sslContext(TLS).build().newWebSocketBuilder().buildAsync(
                URI.create("wss://localhost:20088/fsms/notifications/v1/hosts/notified-host-uid"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        OnlineHosts online = admin.service(OnlineHosts.class);
        // Polled, since the connection completing on the client does not mean the server lists the
        // host as online yet.
        awaitTrue(() -> online.getOnlineHosts().contains(host));

        admin.service(PolicyService.class).setSettingValueAndValidate(domain, HTTPS_PORT, "8443");
        admin.service(PolicyService.class).distribute();
        // poll returns null after 10 s without a message; String.valueOf turns that into "null",
        // so the assertion fails instead of throwing a NullPointerException.
        assertTrue(String.valueOf(received.poll(10, TimeUnit.SECONDS)).contains("\"event\": \"POLICIES_OUTDATED\""));
        // After a normal close the host must leave the online list.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        awaitTrue(() -> !online.getOnlineHosts().contains(host));
    }

    @Test
    void aReconnectedHostIsStillNotifiedAfterItsOldWebSocketCloses() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Reconnected");
        long host = tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("reconnected-host-uid").name("reconnected-host")
                .policyCounter("1").build()).childOf(domain).build()).get(domain)[0];
        // The same URI serves the old and the new connection of one host.
        URI uri = URI.create("wss://localhost:20088/fsms/notifications/v1/hosts/reconnected-host-uid");
        // Completed when the server's close message reaches the old socket.
        CompletableFuture<Void> oldClosed = new CompletableFuture<>();
        WebSocket old = HttpClient.newBuilder().sslContext(TLS).build().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                oldClosed.complete(null);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        OnlineHosts online = admin.service(OnlineHosts.class);
        awaitTrue(() -> online.getOnlineHosts().contains(host));
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The second connection is opened while the first is still open.
        HttpClient.newBuilder().sslContext(TLS).build().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                received.add(data.toString());
                // Requests the next message each time, so the second notification below is
                // delivered too.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        PolicyService policies = admin.service(PolicyService.class);
        policies.setSettingValueAndValidate(domain, HTTPS_PORT, "8443");
        policies.distribute();
        // The first distribution reaches the new connection while the old one is still open.
        assertTrue(String.valueOf(received.poll(10, TimeUnit.SECONDS)).contains("\"event\": \"POLICIES_OUTDATED\""));

        old.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        // Waiting for the server's reply to the close makes sure the server has handled the old
        // socket before the next distribution.
        oldClosed.get(10, TimeUnit.SECONDS);
        policies.setSettingValueAndValidate(domain, HTTPS_PORT, "8444");
        policies.distribute();
        // The new connection is still notified, and the host stays online after its older
        // connection has closed.
        assertTrue(String.valueOf(received.poll(10, TimeUnit.SECONDS)).contains("\"event\": \"POLICIES_OUTDATED\""));
        assertTrue(online.getOnlineHosts().contains(host));
    }

    @Test
    void anAdministratorOfASubdomainStaysInsideIt() {
        DomainTree tree = admin.service(DomainTree.class);
        long root = tree.getRootDomainId();
        long branch = addDomain(root, "Branch");
        // The root admin creates an admin user whose domain is branch.
        admin.service(UserService.class).createUser(new User("branch-admin", branch, "Branch-pass-1", UserService.ADMIN_ROLE));

        Console branchAdmin = Console.login("branch-admin", "Branch-pass-1");
        DomainTree branchTree = branchAdmin.service(DomainTree.class);
        assertEquals(branch, branchAdmin.service(UserService.class).getAuthenticatedUser().getDomainId());
        // add returns the new ids keyed by parent; office is the one domain added under branch.
        long office = branchTree.add(AddDomains.Builder.newDomains().domain(CompositeDomain.compositeDomain().name("Office").build())
                .childOf(branch).build()).get(branch)[0];
        // the tree of a subdomain's administrator starts at the subdomain
        Domain visible = branchTree.getTree(DomainTree.DOMAINS_ONLY);
        assertEquals(branch, visible.getId());
        // Only office shows below branch; domains added elsewhere under the root don't appear.
        assertEquals(List.of(office), Arrays.stream(visible.getChildren()).map(Domain::getId).collect(Collectors.toList()));

        // Adding under the root, changing a tree-wide setting and creating a root-level user are
        // each refused with AccessDeniedException.
        assertThrows(AccessDeniedException.class, () -> branchTree.add(AddDomains.Builder.newDomains()
                .domain(CompositeDomain.compositeDomain().name("Outside").build()).childOf(root).build()));
        assertThrows(AccessDeniedException.class, () -> branchTree.setAutoremovalEnabled(true));
        assertThrows(AccessDeniedException.class, () -> branchAdmin.service(UserService.class)
                .createUser(new User("root-admin-2", root, "Root-pass-2", UserService.ADMIN_ROLE)));
        // The refused user was not created, as the root admin sees.
        assertFalse(admin.service(UserService.class).userExists("root-admin-2"));
    }

    @Test
    void aReadOnlyUserReadsButChangesNothing() {
        DomainTree tree = admin.service(DomainTree.class);
        long root = tree.getRootDomainId();
        // A HELPDESK_ROLE user at the root domain.
        admin.service(UserService.class).createUser(new User("helpdesk", root, "Helpdesk-pass-1", UserService.HELPDESK_ROLE));

        Console helpdesk = Console.login("helpdesk", "Helpdesk-pass-1");
        assertTrue(helpdesk.service(UserService.class).getAuthenticatedUser().isReadOnly());
        // The read-only user still sees the tree from the root.
        assertEquals(root, helpdesk.service(DomainTree.class).getTree(DomainTree.DOMAINS_ONLY).getId());
        // Each change, through the tree, the policies and the users, is refused with
        // AccessDeniedException; the admin that the helpdesk user tried to delete still exists
        // afterwards.
        assertThrows(AccessDeniedException.class, () -> helpdesk.service(DomainTree.class).add(AddDomains.Builder.newDomains()
                .domain(CompositeDomain.compositeDomain().name("Helpdesk").build()).childOf(root).build()));
        assertThrows(AccessDeniedException.class, () -> helpdesk.service(PolicyService.class).setSettingValue(root, HTTPS_PORT, "8443"));
        assertThrows(AccessDeniedException.class, () -> helpdesk.service(UserService.class).deleteUser("admin"));
        assertTrue(admin.service(UserService.class).userExists("admin"));
    }

    @Test
    void aWrongPasswordAndACallWithoutLoginAreRefused() {
        // A wrong password fails on the first call that Console.login makes.
        assertUnauthorized(() -> Console.login("admin", "wrong-password"));
        // With no user, neither an Authorization header nor a cookie is sent.
        assertUnauthorized(() -> new Console(new SessionExecutor(null, null)).service(DomainTree.class).getRootDomainId());
    }

    @Test
    void aDeletedUsersSessionEnds() {
        long root = admin.service(DomainTree.class).getRootDomainId();
        admin.service(UserService.class).createUser(new User("leaver", root, "Leaver-pass-1", UserService.HELPDESK_ROLE));
        // After this login the leaver's console sends only its session cookie.
        Console leaver = Console.login("leaver", "Leaver-pass-1");
        assertEquals(root, leaver.service(DomainTree.class).getRootDomainId());

        admin.service(UserService.class).deleteUser("leaver");
        // Deleting the user ends the session it already opened: the cookie is refused with 401,
        // and so is a new login.
        assertUnauthorized(() -> leaver.service(DomainTree.class).getRootDomainId());
        assertUnauthorized(() -> Console.login("leaver", "Leaver-pass-1"));
    }

    @Test
    void installationPackagesAreListedAndAMissingOneIsNotFound() {
        InstallationPackages packages = admin.service(InstallationPackages.class);
        // Empty, since the data directory was wiped before the server started.
        assertEquals(List.of(), packages.getPackages());
        // a streamed download of a missing package fails with the service's own exception
        assertThrows(InstallationPackageNotFoundException.class,
                () -> packages.getPackageEntry(12345, "setup.ini", new ByteArrayOutputStream()));
    }

    @Test
    void theInstalledProductsOfAHostAndADomainSelectedTogetherAreCountedTogether() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long first = addDomain(tree.getRootDomainId(), "Products 1");
        long second = addDomain(tree.getRootDomainId(), "Products 2");
        // Two hosts, one in each new domain.
        long host = tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("products-host-1").name("products-host-1").build())
                .childOf(first).build()).get(first)[0];
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("products-host-2").name("products-host-2").build())
                .childOf(second).build());
        // both hosts report version 15.00 of the client security in their status
        String status = "8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 {27 {2 {1:String=5:15.00}}}}}}}}}}";
        // Both uploads go to the host port as type 5 packages, and each must be answered with 200.
        assertEquals(200, upload("products-host-1", 5, status).statusCode());
        assertEquals(200, upload("products-host-2", 5, status).statusCode());

        ProductStatistics statistics = admin.service(ProductStatistics.class);
        // Waits until both domains are listed for the product, which shows that both status
        // packages have been processed.
        awaitTrue(() -> statistics.getDomainsForProduct(Product.CLIENT_SECURITY, first, second).size() == 2);
        // the host's count and the other domain's count of the same version add up
        assertEquals(Map.of(Product.CLIENT_SECURITY, Map.of("15.00", 2)), statistics.getInstalledProducts(false, host, second));
    }

    @Test
    void theAlertsOfAHostAreStreamedToTheConsoleAndTheHostIsFoundBySearch() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        // other stays empty and checks that results are scoped to the domain asked about.
        long domain = addDomain(tree.getRootDomainId(), "Alerting");
        long other = addDomain(tree.getRootDomainId(), "Quiet");
        long host = tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("remoting-host-uid").name("remoting-host").build())
                .childOf(domain).build()).get(domain)[0];
        // The same request the upload helper sends, type 6, built inline; the body is a
        // Properties0 section of key=value lines ending in CRLF.
        HttpResponse<String> upload = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:20080/fsms/fsmsh.dll?FSMSCommand=UploadPackage&Type=6&Identity0=remoting-host-uid"))
                .POST(HttpRequest.BodyPublishers.ofString("[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\n"
                        + "TrapNumber=51\r\nSeverity=3\r\nTime=1700000000\r\nTrapCount=1\r\nParam0=Client Security\r\nParam1=disk full\r\n"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The response body becomes the failure message.
        assertEquals(200, upload.statusCode(), upload.body());

        HostMessageService messages = admin.service(HostMessageService.class);
        // ListReader reads the streamed alert query to its end; the domain's one alert carries the
        // host's id as its domain id.
        List<Alert> alerts = new ListReader<>(HostMessagesQuery.getAlertsQuery(messages, 0, domain)).getList();
        assertEquals(1, alerts.size());
        assertEquals(host, alerts.get(0).getDomainId());
        // Time=1700000000 in the upload is in seconds, and the alert holds it in milliseconds:
        // 1700000000 × 1000.
        assertEquals(1_700_000_000_000L, alerts.get(0).getTime());
        // Asked for the empty domain, the alert query returns no alerts.
        assertEquals(List.of(), new ListReader<>(HostMessagesQuery.getAlertsQuery(messages, 0, other)).getList());

        // the index commits within the 500 ms the server is started with
        SearchService search = admin.service(SearchService.class);
        // A keyword query for the host's name, limited to 10 items.
        Query hostByName = QueryKt.limit(QueryKt.keyword("remoting-host"), 10);
        // Polled until the indexed host is found within its domain.
        awaitTrue(() -> search.search(hostByName, domain).getNumFound() == 1);
        assertEquals("remoting-host", search.search(hostByName, domain).getItems().get(0).getHostName());
        // The same query scoped to the empty domain finds nothing.
        assertEquals(0, search.search(hostByName, other).getNumFound());
    }

    @Test
    void operationsStartedOnAHostAreStreamedBack() {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Operations");
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("operations-host-uid").name("operations-host").build())
                .childOf(domain).build());
        OperationService operations = admin.service(OperationService.class);

        // Started on the domain that holds the host, with an empty parameter map.
        long id = operations.startOperation(RemoteOperationType.SEND_FULL_STATUS.getTypeOid(), Map.of(), null, domain);

        // The domain is new, so its operation list holds only the operation just started.
        List<Operation> started = new ListReader<>(OperationQueries.getOperationsQuery(operations, domain)).getList();
        assertEquals(List.of(id), started.stream().map(Operation::getId).collect(Collectors.toList()));
        assertEquals(RemoteOperationType.SEND_FULL_STATUS.getTypeOid(), started.get(0).getTypeOid());
    }

    @Test
    void theRestApiAnswersTheVersionTheHealthCheckAScanningReportsBodyAndTheIndex() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Scanning");
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("scanned-host-uid").name("scanned-host").build())
                .childOf(domain).build());
        // A type 7 upload: an HTML body preceded by header comments. The response body names the
        // report with an .htm suffix; stripped of that suffix, it is the id that the
        // scanning-reports request below uses.
        HttpResponse<String> report = upload("scanned-host-uid", 7, "<!-- version = 2 --><!-- encoding = UTF-8 --><!-- severity = 1 -->"
                + "<!-- product = 1.3.6.1.4.1.2213.11 --><!-- time = 1700000000 --><!-- ack = 0 --><html><body><p>No infections</p></body></html>");
        assertEquals(200, report.statusCode(), report.body());

        // The REST version text equals the version that the remoting service returns.
        assertEquals(admin.service(FspmsInstanceInfo.class).getVersion().toString(), api("/fspms/version", ADMIN_PASSWORD).body());
        // a host waiting for import makes the sensors of the health check raise an alert into the server alerts log
        upload("waiting-host-uid", 5, "8:version1\n0\n{1 {3 {6 {1 {4 {1 {2213 {11 {2 {90 {1:String=5:alice}}}}}}}}}}}");
        // Waits until the unknown host is counted as new before the health check runs.
        awaitTrue(() -> tree.getNewHostCount() > 0);
        // The health check answers 204 No Content.
        assertEquals(204, api("/fspms/api/internal/v1/checkServerHealth.action", ADMIN_PASSWORD).statusCode());
        assertTrue(Files.readString(DATA.resolve("logs/fspms-server-alerts.log")).contains("new host(s) are waiting to be imported"));

        HttpResponse<String> body = api("/fspms/api/v1/scanning-reports/" + report.body().replace(".htm", "") + "/body", ADMIN_PASSWORD);
        assertTrue(body.body().contains("<p>No infections</p>"), body.body());
        // An unknown report id gives 404.
        assertEquals(404, api("/fspms/api/v1/scanning-reports/999999/body", ADMIN_PASSWORD).statusCode());
        // Polled until the index dump of the domain's hosts contains the host name field.
        awaitTrue(() -> api("/fspms/api/v1/search/index?type=host&domainId=" + domain, ADMIN_PASSWORD).body()
                .contains("\"host_name_s\":\"scanned-host\""));
    }

    @Test
    void afterTheWebLoginTheLegacyWebReportingShowsANewSecurityAlertAndTheReportIsDownloaded() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Reporting");
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("reported-host-uid").name("reported-host").build())
                .childOf(domain).build());
        // Time is the current time in whole seconds; for example, 1700000000123 ms becomes
        // 1700000000.
        assertEquals(200, upload("reported-host-uid", 6, "[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\n"
                + "TrapNumber=51\r\nSeverity=5\r\nTime=" + System.currentTimeMillis() / 1000 + "\r\nTrapCount=1\r\n"
                + "Param0=Client Security\r\nParam1=reported virus\r\n").statusCode());

        // the web login on the legacy web reporting port leads to the start page of the reporting
        HttpClient browser = HttpClient.newBuilder().sslContext(TLS).cookieHandler(new CookieManager()).build();
        // The legacy login posts the form to the legacy port, and its redirect goes to that port's
        // root.
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create(LEGACY + "/authenticate"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userName=admin&password=" + ADMIN_PASSWORD)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(LEGACY + "/", login.headers().firstValue("Location").orElse(""));
        // get passes full https URLs through unchanged, so these requests go to the legacy port
        // and carry the browser's cookies.
        String start = get(browser, LEGACY + "/").headers().firstValue("Location").orElse("");
        assertEquals(LEGACY + "/web-reporting/page.html", start);
        assertTrue(get(browser, start).body().contains("<p>Select a report.</p>"));
        // The page, opened for the root domain, shows the host and the alert text uploaded above.
        String page = get(browser, LEGACY + "/page.html?page=3&group=1&report=2&id=" + tree.getRootDomainId()).body();
        assertTrue(page.contains("<td>reported-host</td>") && page.contains("reported virus"), page);

        // The download goes through the admin port's REST API with Basic credentials, not through
        // the browser session.
        HttpResponse<String> download = api("/fspms/api/internal/v1/downloadReport.action?page=3&group=1&report=2&type=html", ADMIN_PASSWORD);
        // The file name is alerts_new_security- followed by digits and dashes, with an .html
        // extension.
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("")
                .matches("attachment; filename=alerts_new_security-[0-9-]+\\.html"), download.headers().toString());
        assertTrue(download.body().contains("<td>reported-host</td>"), download.body());
        // as PDF, which PhantomJS (here its stand-in) makes of the report's HTML
        byte[] pdf = api("/fspms/api/internal/v1/downloadReport.action?page=3&group=1&report=2&type=pdf", ADMIN_PASSWORD,
                HttpResponse.BodyHandlers.ofByteArray()).body();
        // PDFBox parses the bytes; the check needs both the %PDF- header in the first five bytes
        // and the host name in the extracted text.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-") && text.contains("reported-host"), text);
        }
    }

    @Test
    void theInfectionAlertsReportShowsTheActionAHostSentInTheAlertsActionParameter() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Infections");
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("infected-host-uid").name("infected-host").build())
                .childOf(domain).build());
        // trap 2001 of the content scanner server carries the action in Param7: 2, disinfected
        assertEquals(200, upload("infected-host-uid", 6, "[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.18\r\n"
                + "TrapNumber=2001\r\nSeverity=5\r\nTime=" + System.currentTimeMillis() / 1000 + "\r\nTrapCount=1\r\n"
                + "Param0=mail\r\nParam1=alice\r\nParam2=bob\r\nParam3=hello\r\nParam4=invoice.doc\r\nParam5=scanner\r\n"
                + "Param6=Test-Infection\r\nParam7=2\r\n").statusCode());

        // The downloaded report must show the infection name and Disinfected in table cells.
        String report = api("/fspms/api/internal/v1/downloadReport.action?page=1&group=1&report=2&type=html", ADMIN_PASSWORD).body();
        assertTrue(report.contains("<td>Test-Infection</td>"), report);
        assertTrue(report.contains("<td>Disinfected</td>"), report);
    }

    @Test
    void downloadedReportsLeaveNoReportingEnvironmentBehind() throws Exception {
        // The fully qualified name, as the class histogram prints it.
        String environment = "com.telteno.fspms.webreporting.scheduling.BackgroundEnvironment";
        // Counted before and after five downloads of the same report.
        long before = liveInstances(environment);
        for (int i = 0; i < 5; i++) {
            assertEquals(200, api("/fspms/api/internal/v1/downloadReport.action?page=3&group=1&report=2&type=html",
                    ADMIN_PASSWORD).statusCode());
        }
        long after = liveInstances(environment);
        // Fewer than five may survive: with 3 before, 7 after passes and 8 fails.
        assertTrue(after < before + 5, "each download left its reporting environment behind: " + before + " -> " + after);
    }

    @Test
    void aBackupMadeNowHoldsTheDatabaseAndTheScheduleIsSet() throws Exception {
        BackupService backup = admin.service(BackupService.class);
        // Saves the schedule pattern daily:03 with its flag set; loadSchedulingInfo then returns
        // that pattern and a next run time.
        backup.saveConfiguration(new DbBackupConfiguration(new DbBackupFilesConfiguration("2"), new SchedulingConfiguration("daily:03", true)));
        assertEquals("daily:03", backup.loadSchedulingInfo().getConfiguration().getSchedulePattern());
        assertNotNull(backup.loadSchedulingInfo().getNextExecutionTime());
        assertTrue(backup.isDbIncludedIntoBackup());

        // The checks right after expect the backup to be finished when backupNow returns: the last
        // execution time is set and the archive exists.
        backup.backupNow();
        assertNotNull(backup.loadSchedulingInfo().getLastExecutionTime());
        // The backup path is DATA/backup.
        assertEquals(DATA.resolve("backup").toString(), backup.loadBackupPath());
        Path archive;
        try (Stream<Path> files = Files.list(DATA.resolve("backup"))) {
            // Picks the first file named digits and dashes, an underscore, digits and dashes, then
            // .backup.zip; the try closes the directory listing.
            archive = files.filter(f -> f.getFileName().toString().matches("[0-9-]+_[0-9-]+\\.backup\\.zip")).findFirst().orElseThrow();
        }
        // the archive is the database H2 backed up: it opens read-only and holds the admin
        try (Connection db = DriverManager.getConnection("jdbc:h2:zip:" + archive + "!/fspms")) {
            ResultSet users = db.createStatement().executeQuery("SELECT COUNT(*) FROM users WHERE username = 'admin'");
            // Exactly one row for the admin.
            assertTrue(users.next() && users.getInt(1) == 1);
        }
    }

    @Test
    void aScheduledLegacyReportDeliveredNowIsMailedWithTheReportAttached() throws Exception {
        DomainTree tree = admin.service(DomainTree.class);
        long domain = addDomain(tree.getRootDomainId(), "Mailed");
        tree.add(AddDomains.Builder.newDomains().host(Host.host().identity("mailed-host-uid").name("mailed-host").build()).childOf(domain).build());
        assertEquals(200, upload("mailed-host-uid", 6, "[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\nTrapNumber=51\r\n"
                + "Severity=5\r\nTime=" + System.currentTimeMillis() / 1000 + "\r\nTrapCount=1\r\nParam0=Client Security\r\nParam1=mailed virus\r\n").statusCode());
        // The sink is bound before the mail settings are saved, and try-with-resources closes it
        // when the test ends.
        try (ServerSocket smtp = new ServerSocket(20025)) {
            // receiveMail blocks in accept on a pool thread until the server connects.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
            // Points the server's mail settings at the sink on port 20025.
            admin.service(MailServerConfigurationService.class).saveConfig(
                    new MailServerConfigData("127.0.0.1:20025", "pm@example.test", "", null), null);
            String saved = post("/fspms/api/internal/v1/configureScheduledReporting.action?id=" + domain, "[{\"id\":0,"
                    + "\"recipients\":\"boss@example.test\",\"schedule\":\"daily\",\"reports\":[\"alerts.newSecurity\"],"
                    + "\"reportType\":\"HTML\",\"language\":\"English\"}]").body();
            // The reply starts with a JSON object whose first key is the new config's id in
            // quotes, so {"17":…} gives 17; any other reply stays unchanged and goes whole into
            // the next URL.
            String configId = saved.replaceFirst("^\\{\"([0-9]+)\".*", "$1");
            HttpResponse<String> delivered = post("/fspms/api/internal/v1/deliverScheduledReports.action?configId=" + configId
                    + "&domainId=" + domain, "");
            // The saved reply and the delivery body together form the failure message.
            assertEquals(204, delivered.statusCode(), saved + delivered.body());
            // mail.get waits up to 30 s for the sink's text, which is then parsed as a MIME
            // message.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(mail.get(30, TimeUnit.SECONDS).getBytes(StandardCharsets.UTF_8)));
            assertEquals("Security reports of Mailed", message.getSubject());
            // Part index 1, the second part, is the attached report, named after the report key
            // with .html.
            BodyPart report = ((MimeMultipart) message.getContent()).getBodyPart(1);
            assertEquals("alerts.newSecurity.html", report.getFileName());
            assertTrue(report.getContent().toString().contains("<td>mailed-host</td>"), report.getContent().toString());
        }
    }

    @Test
    void aScheduledLegacyReportWithoutAReportTypeIsSaved() throws Exception {
        long domain = addDomain(admin.service(DomainTree.class).getRootDomainId(), "Untyped");
        // The same configuration without reportType must still be saved with 200.
        HttpResponse<String> saved = post("/fspms/api/internal/v1/configureScheduledReporting.action?id=" + domain, "[{\"id\":0,"
                + "\"recipients\":\"boss@example.test\",\"schedule\":\"daily\",\"reports\":[\"alerts.newSecurity\"],\"language\":\"English\"}]");
        assertEquals(200, saved.statusCode(), saved.body());
    }

    @Test
    void theRestApiRefusesACallWithoutValidCredentials() {
        // With no password no Authorization header is sent, so the reply is 401 with a Basic
        // challenge.
        HttpResponse<String> refused = api("/fspms/api/internal/v1/checkServerHealth.action", null);
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
        // A wrong password also gives 401.
        assertEquals(401, api("/fspms/api/v1/search/index", "wrong-password").statusCode());
    }

    /**
     * Posts the login form to the admin port as a browser would, and returns the response without
     * following it.
     */
    private static HttpResponse<String> login(HttpClient browser, String password) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(SERVER + "/authenticate"))
                .header("Accept", "text/html").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("userName=admin&password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        // Paths starting with https: are used as given; any other path is appended to SERVER.
        return browser.send(HttpRequest.newBuilder(URI.create(path.startsWith("https:") ? path : SERVER + path))
                .header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A call to the admin port's REST API, with the admin's HTTP Basic credentials if a password is given. */
    private static HttpResponse<String> api(String path, String password) {
        return api(path, password, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The username is always admin, and each call builds a new client with the TLS context.
     */
    private static <T> HttpResponse<T> api(String path, String password, HttpResponse.BodyHandler<T> body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVER + path));
        if (password != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    ("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return HttpClient.newBuilder().sslContext(TLS).build().send(request.build(), body);
        } catch (IOException | InterruptedException e) {
            // IO and interrupt errors are rethrown unchecked, so api can be called inside
            // awaitTrue's lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        // Always sent as the admin, with a JSON body.
        return HttpClient.newBuilder().sslContext(TLS).build().send(HttpRequest.newBuilder(URI.create(SERVER + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** One SMTP dialogue as a mail server holds it: every command is accepted; returns the message. */
    private static String receiveMail(ServerSocket smtp) {
        try (Socket socket = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             Writer out = new OutputStreamWriter(socket.getOutputStream())) {
            StringBuilder message = new StringBuilder();
            boolean data = false;
            // The greeting must come first, because a client waits for it before its first
            // command.
            out.write("220 sink\r\n");
            out.flush();
            // The condition tests the last line read before reading the next one, so the loop ends
            // right after QUIT has been answered, or when the client closes the connection.
            for (String line = ""; !line.startsWith("QUIT") && (line = in.readLine()) != null; ) {
                // Between DATA and the lone dot, every line is message text.
                if (data && !line.equals(".")) {
                    message.append(line).append('\n');
                } else {
                    // A dialogue of EHLO, MAIL, RCPT, DATA, message lines, dot and QUIT gets 250,
                    // 250, 250, 354, nothing, 250 and 221. The dot ends the data because it takes
                    // this branch, where data becomes false again.
                    data = line.startsWith("DATA");
                    out.write(data ? "354 go on\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 OK\r\n");
                    out.flush();
                }
            }
            // The returned text holds the message lines joined with \n, without the dot.
            return message.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A package a host uploads through the host port. */
    private static HttpResponse<String> upload(String identity, int type, String content) throws Exception {
        // Sent on the plain HTTP host port without credentials; Identity0 names the host and Type
        // the package kind.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:20080/fsms/fsmsh.dll"
                + "?FSMSCommand=UploadPackage&Type=" + type + "&Identity0=" + identity))
                .POST(HttpRequest.BodyPublishers.ofString(content)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static long addDomain(long parent, String name) {
        // add returns the new ids keyed by parent, and [0] is the one domain added.
        return admin.service(DomainTree.class).add(AddDomains.Builder.newDomains()
                .domain(CompositeDomain.compositeDomain().name(name).build()).childOf(parent).build()).get(parent)[0];
    }

    private static void assertUnauthorized(Executable call) {
        // The HTTP invoker reports the refusal as a RemoteAccessException whose deepest cause
        // carries the status code text.
        RemoteAccessException e = assertThrows(RemoteAccessException.class, call);
        assertTrue(e.getMostSpecificCause().getMessage().contains("status code = 401"), e.getMostSpecificCause().toString());
    }

    private static void awaitTrue(java.util.function.BooleanSupplier condition) {
        // Polls every 100 ms for about 10 s. The condition is evaluated before each deadline
        // check, so one that turns true just in time still passes, and an exception from the
        // condition fails at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The admin console's connection: logs in with HTTP Basic once, then sends the session cookie. */
    static final class Console {
        /**
         * Package-visible so that a test can read the session cookie.
         */
        final SessionExecutor executor;

        private Console(SessionExecutor executor) {
            this.executor = executor;
        }

        /**
         * The first call goes out with Basic credentials, and its response sets the session cookie
         * the console uses from then on; a refused login throws from this call.
         */
        static Console login(String user, String password) {
            Console console = new Console(new SessionExecutor(user, password));
            console.service(UserActivityLogger.class).adminStartedConsole();
            return console;
        }

        <T> T service(Class<T> type) {
            // Each call makes a new proxy, and all of them share this executor and so its session.
            return ApiUtils.createServiceRemotingProxy(SERVER, type, executor);
        }
    }

    static final class SessionExecutor extends SimpleHttpInvokerRequestExecutor {
        /**
         * null for a console without a user, which then sends no credentials.
         */
        private final String authorization;
        /**
         * volatile because validateResponse writes it and prepareConnection reads it, across the
         * calls of every proxy of the console.
         */
        volatile String session;

        SessionExecutor(String user, String password) {
            authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
            // super runs first, then come the TLS factory, a verifier that accepts any host name,
            // and the headers.
            super.prepareConnection(connection, contentLength);
            ((HttpsURLConnection) connection).setSSLSocketFactory(TLS.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, ssl) -> true);
            // Once a cookie has been received, it replaces the credentials on every later call.
            if (session != null) {
                connection.setRequestProperty("Cookie", session);
            } else if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
        }

        @Override
        protected void validateResponse(HttpInvokerClientConfiguration config, HttpURLConnection connection)
                throws IOException {
            // Throws on an unsuccessful status before any cookie is read, so a refused login
            // leaves session null.
            super.validateResponse(config, connection);
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Only the name=value part before the first semicolon is kept, so "name=abc;
                // Path=/; Secure" gives "name=abc"; each later Set-Cookie replaces it.
                session = cookie.split(";")[0];
            }
        }
    }

    /**
     * Used by every HTTPS client here and by SessionExecutor.
     */
    private static final SSLContext TLS = trustAll();

    private static SSLContext trustAll() {
        try {
            // The trust manager's checks return without throwing and it names no issuers, so the
            // handshake with the server's certificate on localhost goes through whatever signed
            // it.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return tls;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live instances of a class in the server, as jcmd's class histogram counts them after a full GC. */
    private static long liveInstances(String className) throws Exception {
        // Runs the JDK's jcmd against the server's pid.
        Process jcmd = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jcmd").toString(),
                String.valueOf(server.pid()), "GC.class_histogram").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so jcmd can't block on a full pipe.
        String histogram = new String(jcmd.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(jcmd.waitFor(60, TimeUnit.SECONDS) && jcmd.exitValue() == 0, histogram);
        // Matches a histogram row of rank, instances, bytes and class name; for example, "  12:
        // 4   96  " followed by the class name gives 4.
        Matcher line = Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+\\d+\\s+" + Pattern.quote(className) + "$", Pattern.MULTILINE)
                .matcher(histogram);
        // No row for the class means no live instances, so the result is 0.
        return line.find() ? Long.parseLong(line.group(1)) : 0;
    }

    /** The class path the tests run the tools from: the build's classes and its runtime class path. */
    private static String classPath() throws IOException {
        // target/cp.txt must already exist, and its trailing newline is trimmed.
        return ROOT.resolve("target/classes") + File.pathSeparator + Files.readString(ROOT.resolve("target/cp.txt")).trim();
    }
}
