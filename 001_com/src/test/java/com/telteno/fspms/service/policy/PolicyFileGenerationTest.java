/*
 * Distributes a policy for one host's domain once for the whole class and keeps the generated
 * policy file bytes, which both tests read. The first test parses the file and checks its
 * signature with the public key held for the host. It then checks the text layout of values, locks
 * and a table. The second test changes one byte and shows that the file still parses but the
 * signature check fails.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.io.ByteArray;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.fspm.policy.file.PolicyFileCollector;
import com.telteno.fspm.policy.file.PolicyFileUtils;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.auth.AuthUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.telteno.fspms.service.policy.PolicyServiceImplTest.DISALLOWED_SITES;
import static com.telteno.fspms.service.policy.PolicyServiceImplTest.HTTPS_PORT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The signed policy file a host downloads, read back with the policy file parser and signature
 * check the host-side tools use.
 */
class PolicyFileGenerationTest {
    private static final String HOST_IDENTITY = "policy-file-host";
    private static final String UNINSTALL_PASSWORD = "1.3.6.1.4.1.2213.11.1.13.12";
    // string values are written with their length in UTF-8 bytes (11 here) and may hold braces
    private static final String PASSWORD = "p\u00e4ss}{\u20ac\n";

    @TempDir
    static Path dataPath;
    private static AnnotationConfigApplicationContext context;
    private static PolicyService policyService;
    private static long hostId;
    private static byte[] policyFile;

    @BeforeAll
    static void distributeAndExport() throws Exception {
        context = PolicyTestContext.start(dataPath);
        policyService = context.getBean(PolicyService.class);
        long domainId = PolicyTestContext.addDomain(context, PolicyTestContext.ROOT_DOMAIN_ID, "offices");
        hostId = PolicyTestContext.addHost(context, domainId, HOST_IDENTITY, "3");

        PolicyTestContext.loginAsAdmin(context);
        policyService.setSettingValueAndValidate(domainId, HTTPS_PORT, "8443");
        policyService.setLockedOnClient(domainId, HTTPS_PORT, true);
        policyService.setSettingValueAndValidate(domainId, UNINSTALL_PASSWORD, PASSWORD);
        policyService.addTableRowAndValidate(domainId, DISALLOWED_SITES,
                PolicyTableRow.Builder.policyTableRow("example.com", "1", "phishing"));
        policyService.setLockedOnClient(domainId, DISALLOWED_SITES, true);
        policyService.distribute();
        PolicyTestContext.logout();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "4" reappears in the file header on the line after the version, followed by the host
        // identity.
        policyService.generatePolicyFile(hostId, HOST_IDENTITY, "4", false, out);
        policyFile = out.toByteArray();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aHostGetsItsDomainsDistributedPolicySignedWithTheManagementKey() throws Exception {
        PolicyFileCollector parsed = PolicyFileUtils.parsePolicyFile(new ByteArrayInputStream(policyFile));
        // The check returns normally on a valid signature and throws otherwise, as the second test
        // shows.
        PolicyFileUtils.checkPolicyFileSignature(parsed.getSignature(), new ByteArray(policyFile), publicKey());

        String text = new String(policyFile, StandardCharsets.UTF_8);
        // Strings are written as length, colon, text. "version1" has 8 characters and the identity
        // 16, giving "8:version1" and "H16:policy-file-host".
        assertTrue(text.contains("8:version1\n4\nH" + HOST_IDENTITY.length() + ":" + HOST_IDENTITY + "\n"), text);
        assertEquals("8443", parsed.getOidToValueMap().get(HTTPS_PORT));
        // The locked port is written with its value, a final flag and its range of 1 to 65535.
        assertTrue(text.matches("(?s).*\\{15:[A-Za-z]+=8443 \\(final,range:1:65535\\)}.*"), text);
        assertEquals(PASSWORD, parsed.getOidToValueMap().get(UNINSTALL_PASSWORD));
        // The length prefix counts bytes: p is 1, ä is 2, each s is 1, } and { are 1 each, € is 3
        // and the newline is 1, making 11. The braces stay inside the value because its length is
        // known.
        assertTrue(text.contains("=11:" + PASSWORD + "}"), text);
        List<String[]> sites = parsed.getOidToTableMap().get(DISALLOWED_SITES);
        assertEquals(1, sites.size());
        assertArrayEquals(new String[]{"example.com", "1", "phishing"}, sites.get(0));
        // a locked table is fixed in size and every cell is final on the host
        assertTrue(text.matches("(?s).*\\{1 \\(final,choice:0:1\\)}.*\\(fixedsize\\).*"), text);
    }

    @Test
    void aChangedPolicyFileFailsTheSignatureCheck() throws Exception {
        byte[] changed = policyFile.clone();
        // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset. UTF-8 decoding
        // would shift offsets after any multibyte character.
        String text = new String(changed, StandardCharsets.ISO_8859_1);
        int port = text.indexOf("=8443");
        // port points at '=', so port + 1 is the first digit, turning 8443 into 9443.
        changed[port + 1] = '9';

        // Parsing does not check the signature, so the changed value is read back. Only
        // checkPolicyFileSignature rejects the file.
        PolicyFileCollector parsed = PolicyFileUtils.parsePolicyFile(new ByteArrayInputStream(changed));
        assertEquals("9443", parsed.getOidToValueMap().get(HTTPS_PORT));
        assertThrows(SignatureException.class,
                () -> PolicyFileUtils.checkPolicyFileSignature(parsed.getSignature(), new ByteArray(changed), publicKey()));
    }

    private static PublicKey publicKey() throws Exception {
        // The host's public key is fetched under the system user identity and decoded as a DSA
        // key.
        return SecurityUtils.decodePublicKey(SignatureAlgorithm.DSA,
                AuthUtils.getAsSystemUser(() -> context.getBean(ManagementKeys.class).getPublicKey(hostId)));
    }
}
