/*
 * Checks the JSON cosmos policy file generated for a host. Under /data/eff_schema, each property
 * of the shipped schema carries the domain's distributed value as its default and the lock on the
 * client as readonly. Each test makes its own domain and host in a context shared by the class,
 * changes settings as admin, distributes, logs out and only then generates the file. The file
 * therefore reflects distributed values only. The last test shows that settings which only exist
 * in cosmos are checked against the schema at distribution, and that a rejected value is discarded
 * rather than stored.
 */
package com.telteno.fspms.service.cosmos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.PolicyValidationResult;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.dbupdate.DbUpdateServiceImpl;
import com.telteno.fspms.service.policy.PolicyTestContext;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cosmos settings a OneClient host gets: the shipped cosmos schema with the defaults and locks
 * of the host's distributed policy written in by the setting generators, and the schema rules for
 * settings that only exist in cosmos.
 */
class CosmosPolicyTest {
    /**
     * Numeric OIDs address MIB settings, while the dotted windows.* names address settings that
     * only exist in the cosmos schema.
     */
    private static final String HTTPS_PORT = "1.3.6.1.4.1.2213.11.1.14.4.2.15";
    private static final String POLLING_INTERVAL = "1.3.6.1.4.1.2213.11.1.14.4.2.2";
    private static final String UNINSTALL_ALLOWED = "1.3.6.1.4.1.2213.11.1.13.11";
    private static final String UI_ENABLED = "windows.ui.enabled";
    private static final String LOGGING_LEVEL = "windows.logging.level";
    private static final String PMP_PROXY_TYPE = "1.3.6.1.4.1.2213.42.1.11.4.1";
    private static final String PMP_PROXY_ADDRESS = "1.3.6.1.4.1.2213.42.1.11.4.3.1";
    private static final String PMP_MAX_DISK_SPACE = "1.3.6.1.4.1.2213.46.1.300.200";

    /**
     * Static, so the temporary data directory and the context started in start() are shared by
     * every test. Each test therefore adds a domain under its own name.
     */
    @TempDir
    static Path dataPath;
    private static AnnotationConfigApplicationContext context;
    private static PolicyService policyService;

    @BeforeAll
    static void start() {
        context = PolicyTestContext.start(dataPath);
        policyService = context.getBean(PolicyService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aOneClientHostGetsTheSchemaWithItsPolicyAsDefaults() throws Exception {
        long domainId = PolicyTestContext.addDomain(context, PolicyTestContext.ROOT_DOMAIN_ID, "oneclient");
        long hostId = PolicyTestContext.addHost(context, domainId, "oneclient-host", "8");
        PolicyTestContext.loginAsAdmin(context);
        policyService.setSettingValueAndValidate(domainId, HTTPS_PORT, "8443");
        policyService.setLockedOnClient(domainId, HTTPS_PORT, true);
        // Durations are given in milliseconds, while the schema's poll_interval default is in
        // seconds, so 300000 becomes 300.
        policyService.setSettingValueAndValidate(domainId, POLLING_INTERVAL, "300000");
        policyService.setSettingValueAndValidate(domainId, UNINSTALL_ALLOWED, "1");
        Policies policies = context.getBean(Policies.class);
        // UI_ENABLED has no OID, so it is set and locked through the Policies bean directly, with
        // no validating call.
        policies.setSettingValue(domainId, UI_ENABLED, "false");
        policies.setLockedOnClient(domainId, UI_ENABLED, true);
        // Distribution is what makes the changes visible to generation. The logout before
        // generating shows that generation needs no admin login.
        policyService.distribute();
        PolicyTestContext.logout();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument, "9", reappears as the current_profile default checked at the end;
        // the "8" given when the host was added does not.
        policyService.generateCosmosPolicyFile(hostId, "oneclient-host", "9", out);
        JsonNode schema = new ObjectMapper().readTree(out.toByteArray()).at("/data/eff_schema");

        JsonNode httpsPort = schema.at("/windows/properties/policy_manager/properties/override_address/properties/https_port");
        assertEquals(8443, httpsPort.get("default").asInt());
        // readonly mirrors the lock on the client, while maximum still comes from the shipped
        // schema.
        assertTrue(httpsPort.get("readonly").asBoolean());
        assertEquals(65535, httpsPort.get("maximum").asInt());
        JsonNode windows = schema.at("/windows/properties");
        assertEquals(300, windows.at("/cosmos/properties/poll_interval/default").asInt());
        assertTrue(windows.at("/general_settings/properties/allow_local_uninstallation_of_telteno_products/default").asBoolean());
        assertFalse(windows.at("/general_settings/properties/allow_user_to_unload_products/default").asBoolean());
        // asBoolean(true) makes a missing node read as true, so this assertion passes only if the
        // property exists and is false.
        assertFalse(windows.at("/ui/properties/enabled/default").asBoolean(true));
        assertTrue(windows.at("/ui/properties/enabled/readonly").asBoolean());
        assertEquals("9", schema.at("/common/properties/profile_management/properties/current_profile/default").asText());
    }

    @Test
    void anImportedProxyHostGetsItsDomainsPmpSettings() throws Exception {
        long domainId = PolicyTestContext.addDomain(context, PolicyTestContext.ROOT_DOMAIN_ID, "proxies");
        long hostId = PolicyTestContext.addHost(context, domainId, "proxy-host", "1");
        // A server property, not a domain setting: the outdated-definitions period of 7 must reach
        // pmp's db_outdated_age default.
        context.getBean(DbOperations.class).updatePmsProperties(
                Map.of(DbUpdateServiceImpl.OUTDATED_DEFINITIONS_PERIOD_PROPERTY, 7));
        PolicyTestContext.loginAsAdmin(context);
        // 120000 ms reaches pmp's poll_interval as 120 seconds.
        policyService.setSettingValueAndValidate(domainId, POLLING_INTERVAL, "120000");
        // The proxy type value 2 is written as the schema choice user_defined.
        policyService.setSettingValueAndValidate(domainId, PMP_PROXY_TYPE, "2");
        policyService.setSettingValueAndValidate(domainId, PMP_PROXY_ADDRESS, "http://proxy.example:3128");
        policyService.setSettingValueAndValidate(domainId, PMP_MAX_DISK_SPACE, "1024");
        policyService.distribute();
        PolicyTestContext.logout();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        policyService.generateCosmosPolicyFile(hostId, "proxy-host", "1", out);
        JsonNode pmp = new ObjectMapper().readTree(out.toByteArray())
                .at("/data/eff_schema/pmp/properties/general_settings/properties");

        assertEquals(120, pmp.at("/cosmos/properties/poll_interval/default").asInt());
        assertEquals("user_defined", pmp.at("/http_proxy/properties/proxy_type/default").asText());
        assertEquals("http://proxy.example:3128", pmp.at("/http_proxy/properties/user_proxy/default").asText());
        assertEquals(1024, pmp.at("/software_updater/properties/maximum_disk_space/default").asInt());
        assertEquals(7, pmp.at("/db_outdated_age/default").asInt());
    }

    @Test
    void cosmosOnlySettingsOutsideTheSchemaAreNotDistributed() {
        long domainId = PolicyTestContext.addDomain(context, PolicyTestContext.ROOT_DOMAIN_ID, "cosmos-rules");
        Policies policies = context.getBean(Policies.class);
        PolicyTestContext.loginAsAdmin(context);
        try {
            // Each pair is a cosmos-only setting with a value the schema does not allow.
            // setSettingValue stores it unchecked, and distribute rejects it with
            // VALUE_OUT_OF_RESTRICTION, naming that setting. discard then drops the pending
            // change, so the next pair starts clean.
            for (String[] setting : new String[][]{{UI_ENABLED, "yes"}, {LOGGING_LEVEL, "verbose"}}) {
                policies.setSettingValue(domainId, setting[0], setting[1]);
                PolicyValidationException e = assertThrows(PolicyValidationException.class, policies::distribute);
                assertEquals(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION, e.getValidationResult());
                assertEquals(setting[0], e.getOid());
                policies.discard();
            }
            // A value the schema allows distributes normally.
            policies.setSettingValue(domainId, LOGGING_LEVEL, "info");
            policies.distribute();
        } finally {
            PolicyTestContext.logout();
        }
        // Read after logout: LOGGING_LEVEL holds the accepted value, and UI_ENABLED holds none
        // because its rejected value was discarded.
        assertEquals("info", policies.getDomainPolicies(domainId).getSettingValue(LOGGING_LEVEL));
        assertNull(policies.getDomainPolicies(domainId).getSettingValue(UI_ENABLED));
    }
}
