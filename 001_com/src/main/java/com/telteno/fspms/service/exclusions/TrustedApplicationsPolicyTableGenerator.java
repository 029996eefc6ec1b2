/*
 * Builds the exported policy table for one fixed OID, adding two auto-discovery rows when a
 * trusted-applications setting is on. The constructor registers this object with
 * PolicyExportCustomization as the factory for that OID. The factory returns this same instance
 * for every domain, since it keeps no per-domain state. createPolicyTable starts from the
 * client-only table and appends the rows only when the setting's value equals "true".
 */
package com.telteno.fspms.service.exclusions;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.mib.TableMibNode;
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.EffectivePolicies;
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.policy.PolicyTable;
import com.telteno.fspms.api.policy.PolicyTableGenerator;
import com.telteno.fspms.api.policy.PolicyTableGeneratorFactory;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.oneclient.service.CosmosSchemaService;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TrustedApplicationsPolicyTableGenerator implements
        PolicyTableGenerator, PolicyTableGeneratorFactory {

    private static final String ENABLED_FIELD = "1";
    private static final String COMMENTS_FIELD = "";

    /**
     * Fixed rows, each enabled with "1" and an empty comment, appended after the existing client
     * rows.
     */
    private static final List<PolicyTableRow> AUTO_DISCOVERY_ROWS =
            Arrays.asList(PolicyTableRow.Builder.policyTableRow(ENABLED_FIELD, ":program_files", COMMENTS_FIELD),
                    PolicyTableRow.Builder.policyTableRow(ENABLED_FIELD, ":system_apps", COMMENTS_FIELD));

    private final CosmosSchemaService cosmosSchemaService;

    public TrustedApplicationsPolicyTableGenerator(PolicyExportCustomization exportCustomization,
            CosmosSchemaService cosmosSchemaService) {
        this.cosmosSchemaService = cosmosSchemaService;
        exportCustomization.addPolicyTableGeneratorFactory(getSourceOid(), this);
    }

    @Override
    public String getSourceOid() {
        return "1.3.6.1.4.1.2213.53.1.400.10.200.30";
    }

    @Override
    public PolicyTableGenerator createPolicyTableGenerator(long domainId) {
        return this;
    }

    @Override
    public PolicyTable createPolicyTable(MibEffectivePoliciesWrapper policies, TableMibNode node) {
        PolicyTable policyTable = policies.getClientOnlyTable(node);
        if (isAutoDiscoveryEnabled(policies)) {
            List<PolicyTableRow> rows = policyTable.getClientRows();
            // The copy keeps everything from the source table except client rows, which become the
            // existing rows followed by the two auto-discovery rows.
            return PolicyTable.Builder.samePolicyTableAs(policyTable)
                    .clientRows(FCollections.joinAsList(rows, AUTO_DISCOVERY_ROWS))
                    .build();
        } else {
            return policyTable;
        }
    }

    public boolean isAutoDiscoveryEnabled(MibEffectivePoliciesWrapper policies) {
        EffectivePolicies effectivePolicies = policies.getEffectivePolicies();
        // The domain's effective policies are combined with the schema's default settings before
        // the setting is read.
        CosmosEffectivePoliciesWrapper policiesWrapper =
                new CosmosEffectivePoliciesWrapper(effectivePolicies, cosmosSchemaService.getDefaultSettings());
        String autoDiscoveryEnabled =
                policiesWrapper.getSetting("windows.access_control.trusted_applications.auto_discovery_enabled")
                        .getValue();
        // Comparing against the literal means null, "false" or any other spelling such as "TRUE"
        // counts as disabled.
        return "true".equals(autoDiscoveryEnabled);
    }


}
