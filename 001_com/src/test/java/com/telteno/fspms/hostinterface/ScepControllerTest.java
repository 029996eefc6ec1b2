/*
 * Starts a Spring context with the server's services on H2 and the Netty host interface on a free
 * loopback port, then drives SCEP enrolment against it with jscep's Client. startServer sets the
 * system properties the configuration reads, refreshes the context, publishes BindPortsEvent and
 * creates an admin and a helpdesk account; stopServer closes the context and clears the same
 * properties. The static context and url are shared by every test, so all of them enrol against
 * one CA and one database. request builds a key pair and certificate request with an optional
 * challenge password, and bootstrapIdentity self-signs a short-lived certificate over that key for
 * a first enrolment.
 */
package com.telteno.fspms.hostinterface;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteno.common.http.UserAgent;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.config.CommonConfig;
import com.telteno.fspms.config.FspmsWebAppContext;
import com.telteno.fspms.config.H2SpecificConfig;
import com.telteno.fspms.config.SecurityConfig;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeImpl;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.https.CaCredentialProvider;
import com.telteno.fspms.https.CaCredentialRepository;
import com.telteno.fspms.https.CertificateAuthorityService;
import com.telteno.fspms.https.CertificateBuilder;
import com.telteno.fspms.https.CertificateEnrollmentService;
import com.telteno.fspms.https.CertificateRepository;
import com.telteno.fspms.https.CertificateRequestBuilder;
import com.telteno.fspms.https.ManagementKeyPairSigner;
import com.telteno.fspms.https.MasterTlsCredential;
import com.telteno.fspms.https.TlsCredentialRepository;
import com.telteno.fspms.https.TrustedCertificatesRepository;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.https.X500PrivateCredentialCandidate;
import com.telteno.fspms.keys.ManagementKeysImpl;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.adrules.LdapDirectoryServiceImpl;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.serial.SerialNumberServiceImpl;
import com.telteno.fspms.users.UserRepository;
import com.telteno.fspms.users.conf.UserPreferenceRepository;
import com.telteno.fspms.utils.reactive.BindPortsEvent;
import com.telteno.fspms.utils.reactive.EnableExtendedWebFlux;
import com.telteno.fspms.utils.reactive.NettyHttpServer;
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog;
import com.telteno.fspms.web.ReactiveWebConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.transaction.FailInfo;
import org.jscep.transport.response.Capabilities;
import org.jscep.transport.response.Capability;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.handler.FilteringWebHandler;

/**
 * SCEP enrolment at /scep of the host interface on 127.0.0.1, served by ScepController with the
 * certificate authority, the user accounts and the trusted certificates of the server on its H2
 * database, driven by jscep's client.
 */
class ScepControllerTest {

    /**
     * The system properties startServer sets; stopServer clears each of them so later test classes
     * in the same JVM don't see this run's data path or port.
     */
    private static final List<String> PROPERTIES = List.of("dataPath", "caKeystore", "tlsKeystore", "hostModuleListeningInterface", "hostModulePort");

    @TempDir
    static Path dataPath;

    /**
     * Shared by all tests; it stays null if startServer throws before assigning it, which
     * stopServer checks.
     */
    private static AnnotationConfigApplicationContext context;
    /**
     * Built in startServer from the chosen port; both client() and the raw HTTP test send their
     * requests here.
     */
    private static String url;

    /**
     * The server's services that SCEP uses (FspmsConfig scans them), on the H2 database.
     */
    @Configuration
    @EnableTransactionManagement
    @Import({CommonBeansConfig.class, CommonConfig.class, H2SpecificConfig.class, SecurityConfig.class,
            SequenceRepository.class, UserPreferenceRepository.class, LdapDirectoryServiceImpl.class,
            DomainTreeRepository.class, DomainTreeImpl.class, OidRepository.class, ManagementKeysImpl.class,
            SerialNumberServiceImpl.class, CertificateRepository.class, TlsCredentialRepository.class, CaCredentialRepository.class,
            CaCredentialProvider.class, CertificateEnrollmentService.class, CertificateAuthorityService.class, MasterTlsCredential.class,
            ManagementKeyPairSigner.class, TrustedCertificatesRepository.class, TrustedCertificatesService.class})
    static class Services {
        @Bean
        public UserAgent userAgent() {
            // The version is looked up through the Services class, so it comes from whatever
            // FscVersion reports for this test's own classes.
            return new UserAgent("FSPMS", FscVersion.versionOf(Services.class));
        }

        /**
         * As ServicesConfig declares it.
         */
        @Bean(name = "userRepository")
        @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
        public UserRepository userRepository(SequenceRepository sequenceRepository, UserPreferenceRepository userPreferenceRepository,
                                             JdbcOperations jdbcOperations, PasswordEncoder passwordEncoder) {
            // Registered under the name userRepository with a class-based scoped proxy, so
            // injection points and context.getBean(UserRepository.class) in startServer receive a
            // proxy subclass rather than this instance directly.
            return new UserRepository(sequenceRepository, userPreferenceRepository, jdbcOperations, passwordEncoder);
        }
    }

    /**
     * The host interface as HostInterface builds it, with the SCEP controller.
     */
    @Configuration
    @EnableExtendedWebFlux
    @Import({NettyNcsaRequestLog.class, ReactiveWebConfiguration.class, CommonHostInterfaceConfiguration.class, HostInterfaceHandler.class,
            DownloadLimitGuard.class, HostInterfaceExceptionHandler.class, ScepController.class})
    static class ScepHostInterface {
        // Not a bean itself: only its two factory methods are called, from the @Bean methods
        // below, so the test wires the handler and the server through the same code.
        private final HostInterface hostInterface = new HostInterface();

        @Bean
        public FilteringWebHandler filteringWebHandler(WebHandler webHandler, List<WebFilter> webFilters) {
            // Spring passes every WebFilter bean of the context as the list, including those from
            // the imported configurations.
            return hostInterface.filteringWebHandler(webHandler, webFilters);
        }

        @Bean
        public NettyHttpServer hostInterfaceHttpServer(HostInterfaceHandler handler) {
            return hostInterface.hostInterfaceHttpServer(handler);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Port 0 lets the operating system choose a free port; the socket is closed at once so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/scep";
        // All five properties are set before the context exists, because they have to be
        // resolvable when refresh creates the beans.
        System.setProperty("dataPath", dataPath.toString());
        System.setProperty("caKeystore", dataPath.resolve("ca.keystore").toString());
        System.setProperty("tlsKeystore", dataPath.resolve("tls.keystore").toString());
        System.setProperty("hostModuleListeningInterface", "127.0.0.1");
        System.setProperty("hostModulePort", Integer.toString(port));
        // initPropertySources runs during refresh, before any bean is created, so overriding it
        // applies the server's own property source setup to this context.
        context = new AnnotationConfigApplicationContext() {
            @Override
            protected void initPropertySources() {
                super.initPropertySources();
                FspmsWebAppContext.configurePropertySources(this);
            }
        };
        // Both configurations go into one context so ScepController and the host interface beans
        // can be injected with the services.
        context.register(Services.class, ScepHostInterface.class);
        context.refresh();
        // Sent once after refresh; the tests only reach the server after this returns, so the port
        // in url has to be bound by then.
        context.publishEvent(BindPortsEvent.INSTANCE);

        UserRepository users = context.getBean(UserRepository.class);
        // Both users are written in one transaction through the context's TransactionOperations.
        context.getBean(TransactionOperations.class).executeWithoutResult(tx -> {
            // admin holds ADMIN_ROLE and is the only account whose credentials get a certificate
            // issued; helpdesk holds HELPDESK_ROLE and is one of the refused cases.
            users.createUser(new User("admin", 1, "admin-password", UserService.ADMIN_ROLE));
            users.createUser(new User("helpdesk", 1, "helpdesk-password", UserService.HELPDESK_ROLE));
        });
    }

    @AfterAll
    static void stopServer() {
        // context is null when construction or assignment never happened.
        if (context != null) {
            context.close();
        }
        PROPERTIES.forEach(System::clearProperty);
    }

    @Test
    void rootAdminEnrolsForACertificateIssuedByTheServerCa() throws Exception {
        // The same certificate is trusted by client() and checked against the issued certificate
        // below.
        X509Certificate caCertificate = context.getBean(CertificateAuthorityService.class).getCaCertificate();
        Client client = client(caCertificate);

        // "fspms" is the CA identifier sent as the message parameter; other identifiers are
        // answered differently, as the last test shows.
        Capabilities capabilities = client.getCaCapabilities("fspms");
        assertTrue(capabilities.contains(Capability.POST_PKI_OPERATION));
        assertTrue(capabilities.contains(Capability.SHA_256));
        // getCertificates(null) selects every certificate of the returned store, which has to
        // include the CA certificate.
        assertTrue(client.getCaCertificate("fspms").getCertificates(null).contains(caCertificate));

        // The challenge password carries the root admin's credentials as a JSON object with name
        // and password; the refusal test shows the colon form is not accepted.
        X500PrivateCredentialCandidate candidate = request("CN=proxy-1.example", "{\"name\":\"admin\",\"password\":\"admin-password\"}");
        // A first enrolment has no certificate from this CA, so the request is signed with the
        // self-signed bootstrap identity over the same key.
        EnrollmentResponse response = client.enrol(bootstrapIdentity(client, candidate), candidate.getPrivateKey(), candidate.getRequest(), "fspms");

        // The supplier builds the message only when the assertion fails, showing why the server
        // refused.
        assertTrue(response.isSuccess(), () -> "failInfo=" + response.getFailInfo());
        // The first certificate of the returned store is taken as the issued one.
        X509Certificate issued = (X509Certificate) response.getCertStore().getCertificates(null).iterator().next();
        assertEquals("CN=proxy-1.example", issued.getSubjectX500Principal().getName());
        assertEquals(caCertificate.getSubjectX500Principal(), issued.getIssuerX500Principal());
        issued.verify(caCertificate.getPublicKey());
        // Comparing encodings shows the CA certified exactly the key from the request and not a
        // different one.
        assertArrayEquals(candidate.getRequest().getSubjectPublicKeyInfo().getEncoded(), issued.getPublicKey().getEncoded());
        // The issued_certificates row for this serial, looked up as a long, records who authorized
        // the certificate, which has to name admin.
        assertTrue(context.getBean(DbOperations.class).queryForObject("SELECT authorized_by FROM issued_certificates WHERE serial = ?",
                String.class, issued.getSerialNumber().longValue()).contains("admin"));
    }

    @Test
    void enrolmentIsRefusedWithoutRootAdminCredentialsOrATrustedCertificate() throws Exception {
        Client client = client(context.getBean(CertificateAuthorityService.class).getCaCertificate());
        // Four refused cases: a helpdesk account, a wrong admin password, credentials as
        // name:password instead of JSON, and no challenge password at all.
        for (String challengePassword : new String[]{
                "{\"name\":\"helpdesk\",\"password\":\"helpdesk-password\"}",
                "{\"name\":\"admin\",\"password\":\"wrong\"}",
                "admin:admin-password",
                null}) {
            X500PrivateCredentialCandidate candidate = request("CN=intruder.example", challengePassword);
            EnrollmentResponse response = client.enrol(bootstrapIdentity(client, candidate), candidate.getPrivateKey(), candidate.getRequest(), "fspms");
            // The challenge password doubles as the assertion message, so a failure names the
            // case; for the last case it is null.
            assertTrue(response.isFailure(), challengePassword);
            // Every case fails with badRequest rather than another failInfo.
            assertEquals(FailInfo.badRequest, response.getFailInfo(), challengePassword);
        }
    }

    @Test
    void certificateIssuedByTheServerRenewsItselfOnceTrusted() throws Exception {
        Client client = client(context.getBean(CertificateAuthorityService.class).getCaCertificate());
        // The first enrolment uses admin credentials as in the first test, so it succeeds and
        // gives a certificate to renew with.
        X500PrivateCredentialCandidate first = request("CN=proxy-2.example", "{\"name\":\"admin\",\"password\":\"admin-password\"}");
        X509Certificate issued = (X509Certificate) client.enrol(bootstrapIdentity(client, first), first.getPrivateKey(), first.getRequest(), "fspms")
                .getCertStore().getCertificates(null).iterator().next();

        // Reloaded after the first issuance so the certificate just issued counts as trusted for
        // the renewal; the test name states this order.
        context.getBean(TrustedCertificatesService.class).reloadTrustedCertificates();
        // No challenge password, so only the signer certificate can authorize this request; it
        // carries a new key pair while the message is signed with the first key and the issued
        // certificate.
        X500PrivateCredentialCandidate renewal = request("CN=proxy-2.example", null);
        EnrollmentResponse response = client.enrol(issued, first.getPrivateKey(), renewal.getRequest(), "fspms");

        assertTrue(response.isSuccess(), () -> "failInfo=" + response.getFailInfo());
        X509Certificate renewed = (X509Certificate) response.getCertStore().getCertificates(null).iterator().next();
        assertEquals(issued.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        // A strictly greater serial shows the server issued a new certificate rather than
        // returning the old one.
        assertTrue(renewed.getSerialNumber().compareTo(issued.getSerialNumber()) > 0);
    }

    @Test
    void requestsOutsideTheScepOperationsOfCaFspmsAreRefused() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // No operation parameter, then an unknown operation, are both answered 400.
        assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(url + "?operation=Unknown")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        // GetCACaps sent by POST is answered 405.
        assertEquals(405, http.send(HttpRequest.newBuilder(URI.create(url + "?operation=GetCACaps&message=fspms"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(new byte[1])).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        // Capabilities asked for a CA identifier other than fspms come back as an empty body,
        // while GetCACert for that identifier gives 500.
        assertEquals("", http.send(HttpRequest.newBuilder(URI.create(url + "?operation=GetCACaps&message=other")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(500, http.send(HttpRequest.newBuilder(URI.create(url + "?operation=GetCACert&message=other")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
        // GetNextCACert is answered 501 even for the fspms identifier.
        assertEquals(501, http.send(HttpRequest.newBuilder(URI.create(url + "?operation=GetNextCACert&message=fspms")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    private static Client client(X509Certificate caCertificate) throws IOException {
        // The verifier accepts the CA certificate the server sends only when it equals the one
        // given here.
        return new Client(new URL(url), (CertificateVerifier) caCertificate::equals);
    }

    /**
     * A key pair and certificate request as ProxyCertificateEnrollmentService makes them.
     */
    private static X500PrivateCredentialCandidate request(String subject, String challengePassword) {
        // 2048-bit RSA with SHA-256, and the same key usage value as bootstrapIdentity.
        CertificateRequestBuilder builder = CertificateRequestBuilder.keyPairAndCertificateRequest(SignatureAlgorithm.RSA)
                .keySize(2048)
                .signature(DigestAlgorithm.SHA256, SignatureAlgorithm.RSA)
                .subject(subject)
                .endEntity()
                .keyUsage(160)
                .extendedKeyUsage(KeyPurposeId.id_kp_serverAuth);
        // The challenge password attribute is added only when non-null, so the null case gives a
        // request without that attribute at all.
        return (challengePassword != null ? builder.challengePassword(challengePassword) : builder).build();
    }

    /**
     * The short-lived self-signed identity of a first enrolment, as ProxyCertificateEnrollmentService makes it.
     */
    private static X509Certificate bootstrapIdentity(Client client, X500PrivateCredentialCandidate candidate) {
        // One now drives both the serial, as epoch milliseconds, and a two-hour validity window
        // centered on it.
        ZonedDateTime now = ZonedDateTime.now();
        String subject = candidate.getRequest().getSubject().toString();
        // The signature algorithm is the strongest one the server advertises in GetCACaps; subject
        // and issuer are the same string, which makes the certificate self-signed.
        return CertificateBuilder.certificate(candidate.getRequest().getSubjectPublicKeyInfo())
                .signature(client.getCaCapabilities("fspms").getStrongestSignatureAlgorithm())
                .subject(subject)
                .issuer(subject)
                .serial(now.toInstant().toEpochMilli())
                .notBefore(now.minusHours(1))
                .notAfter(now.plusHours(1))
                .endEntity()
                .keyUsage(160)
                .selfSigned(candidate.getPrivateKey())
                .build();
    }
}
