package com.telteno.fspms.api.adrules;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fsa.ad.ldap.Credentials;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Service for managing AD rules.
 */
@Monitored
public interface AdRules {

    /**
     * Create a new rule.
     *
     * @param rule the new rule
     * @param credentials credentials for the new rule
     * @return the created rule's id
     * @throws DuplicateContainerException if another rule with the same source container already exist
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    Integer newRule(AdRule rule, Credentials credentials) throws DuplicateContainerException;

    /**
     * Return the list of {@link AdRule}s.
     *
     * @return the list of {@link AdRule}s
     */
    @AdminIsRoot
    List<AdRule> getRules();

    /**
     * Delete the rule with the specified id.
     *
     * @param ruleId the id of the rule to delete
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void deleteRule(int ruleId);

    /**
     * Change the credentials of the rule with the specified id.
     *
     * @param ruleId the id of the rule
     * @param credentials modified credentials
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void changeCredentials(int ruleId, Credentials credentials);

    /**
     * Enable / disable the AD rule
     *
     * @param ruleId id of rule
     * @param enabled state
     */

    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void enableRule(int ruleId, boolean enabled);

    /**
     * Return active synchronized host groups.
     * <p/>
     * A synchronized subtree is considered active if its sync rule is enabled.
     *
     * @return {@link Set} of synchronized host group Ids
     */
    Set<Long> getSynchronizedSubtreeRoots();

}
