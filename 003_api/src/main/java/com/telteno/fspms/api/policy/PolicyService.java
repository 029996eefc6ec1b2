package com.telteno.fspms.api.policy;

import com.telteno.common.monitoring.Monitored;
import com.telteno.common.util.AlreadyExistsException;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface PolicyService {

    /**
     * Retrieves effective policies for a domain with the given ID.
     */
    EffectiveDomainPolicies getEffectiveDomainPolicies(@UserOwnsDomains long domainId, String... settingOids);

    @Secured("ROLE_ADMIN")
    void setSettingValue(@UserOwnsDomains long domainId, String settingOid, String value);

    @Secured("ROLE_ADMIN")
    void setSettingValueAndValidate(@UserOwnsDomains long domainId, String settingOid, String value) throws PolicyValidationException;

    @Secured("ROLE_ADMIN")
    void resetSettingValue(@UserOwnsDomains long domainId, String settingOid);

    @Secured("ROLE_ADMIN")
    void setLockedOnClient(@UserOwnsDomains long domainId, String settingOid, boolean lockOnClient);

    @Secured("ROLE_ADMIN")
    void resetLockedOnClient(@UserOwnsDomains long domainId, String settingOid);

    PolicyTableRow getTableRow(@UserOwnsDomains long domainId, String tableOid, String rowKey);

    @Secured("ROLE_ADMIN")
    PolicyTableRow addTableRow(@UserOwnsDomains long domainId, String tableOid, PolicyTableRow row) throws AlreadyExistsException;

    @Secured("ROLE_ADMIN")
    PolicyTableRow addTableRowAndValidate(@UserOwnsDomains long domainId, String tableOid, PolicyTableRow row) throws AlreadyExistsException, PolicyTableRowValidationException;

    @Secured("ROLE_ADMIN")
    PolicyTableRow updateTableRow(@UserOwnsDomains long domainId, String tableOid, String rowKey, PolicyTableRow row) throws AlreadyExistsException;

    @Secured("ROLE_ADMIN")
    PolicyTableRow updateTableRowAndValidate(@UserOwnsDomains long domainId, String tableOid, String rowKey, PolicyTableRow row) throws AlreadyExistsException, PolicyTableRowValidationException;

    /**
     * Moves table row with the given row key to BEFORE or AFTER another row with relativeToRowKey
     *
     * @return moved table row
     */
    @Secured("ROLE_ADMIN")
    PolicyTableRow moveFirewallTableRow(@UserOwnsDomains long domainId, String tableOid, String rowKey,
                                        PolicyService.RelativePosition position, String relativeToRowKey);

    @Secured("ROLE_ADMIN")
    void addTableRows(@UserOwnsDomains long domainId, String tableOid, PolicyTableRow... rows) throws AlreadyExistsException;

    @Secured("ROLE_ADMIN")
    void resetTableRows(@UserOwnsDomains long domainId, String tableOid, String... rowKey);

    @Secured("ROLE_ADMIN")
    void resetAllTableRows(@UserOwnsDomains long domainId, String tableOid);

    /**
     * Deletes the listed row keys and adds the new rows in a single call on one table.
     */
    @Secured("ROLE_ADMIN")
    void updateTableRows(@UserOwnsDomains long domainId,
                         String tableOid,
                         Collection<String> rowKeysToDelete,
                         Collection<PolicyTableRow> rowsToAdd);

    @Secured("ROLE_ADMIN")
    void resetAll(@UserOwnsDomains long domainId);

    @Secured("ROLE_ADMIN")
    void change(@UserOwnsDomains ChangeDomainPolicies change) throws AlreadyExistsException;

    @Secured("ROLE_ADMIN")
    void change(@UserOwnsDomains ChangeMultipleDomainPolicies change) throws AlreadyExistsException;

    /**
     * Returns domains with changed policies.
     */
    Set<Domain> getDomainsWithChangedPolicies();

    /**
     * Publishes pending policy changes. It fails with PolicyValidationException if any policy is
     * invalid.
     */
    @Secured("ROLE_ADMIN")
    void distribute() throws PolicyValidationException;

    @Secured("ROLE_ADMIN")
    void discard();

    /**
     * Exports an XML policy file with only settings that are supported by COSMOS, for the given domain.
     *
     * @param leafDomainUid leaf domain ID this policy is exported for.
     * @param productOid    product OID for which the policy should be exported
     * @param ignored       ignored
     * @param outputStream  output stream where the policy file is written to
     */
    void generateCosmosPolicyFile(@UserOwnsDomains long leafDomainUid, final String productOid, final String ignored, final OutputStream outputStream)
            throws PolicyValidationException;

    /**
     * Exports an XML policy file for the given domain and the given policy counter.
     *
     * @param leafDomainUid        leaf domain ID this policy is exported for.
     * @param policyCounter        policy counter
     * @param productOid           product OID for which the policy file should be exported
     * @param exportAdministrators whether to export MANAGED_POLICY_ADMINISTRATORS rows
     * @param outputStream         output stream where the policy file is written to
     */
    void generatePolicyFile(@UserOwnsDomains long leafDomainUid,
                            String policyCounter,
                            String productOid,
                            boolean exportAdministrators,
                            OutputStream outputStream) throws PolicyValidationException, IOException;

    /**
     * Defines location where to place the policy item in relation to the given relativeToRowIndex
     */
    enum RelativePosition {
        /**
         * Gives the gap before row i as the pair (i-1, i). For row 0 there is no lower neighbour,
         * so the lower bound is empty.
         */
        BEFORE {
            @Override
            public Optional<Integer> getLowerBound(int relativeToRowIndex) {
                return relativeToRowIndex > 0
                        ? Optional.of(relativeToRowIndex - 1)
                        : Optional.empty();
            }

            @Override
            public Optional<Integer> getUpperBound(int relativeToRowIndex, int maxRowIndex) {
                return Optional.of(relativeToRowIndex);
            }
        },
        /**
         * Gives the gap after row i as the pair (i, i+1). For the last row, i == maxRowIndex, the
         * upper bound is empty. For example, after row 4 of 0..4 gives (4, empty).
         */
        AFTER {
            @Override
            public Optional<Integer> getLowerBound(int relativeToRowIndex) {
                return Optional.of(relativeToRowIndex);
            }

            @Override
            public Optional<Integer> getUpperBound(int relativeToRowIndex, int maxRowIndex) {
                return relativeToRowIndex < maxRowIndex
                        ? Optional.of(relativeToRowIndex + 1)
                        : Optional.empty();
            }
        };

        public abstract Optional<Integer> getLowerBound(int relativeToRowIndex);

        public abstract Optional<Integer> getUpperBound(int relativeToRowIndex, int maxRowIndex);
    }
}
