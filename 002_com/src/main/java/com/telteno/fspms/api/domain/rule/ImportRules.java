package com.telteno.fspms.api.domain.rule;

import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

/**
 * Manager for import (device import/auto import) rules.
 */
public interface ImportRules {

    /**
     * OIDs of host properties used for rules matching - core domain property oids plus one additional oid
     */
    Set<String> OIDS_FOR_RULES_MATCHING = FCollections.joinAsSet(CoreDomainProperty.CORE_DOMAIN_PROPERTY_OIDS,
            Collections.singleton("1.3.6.1.4.1.2213.11.2.90.80"));

    /**
     * Save Import Rules.
     *
     * @param rules Rules will be saved
     * @param forceExecutionOnAllHosts Execute all rules for all applicable hosts after saving imported rules
     * @return Map of integer ids resulting from the save
     */
    @Secured("ROLE_ADMIN")
    Map<Integer, Integer> saveImportRules(List<ImportRule> rules, boolean forceExecutionOnAllHosts);

    /**
     * Get all import rules.
     *
     * @return All saved in db import rules
     */
    List<ImportRule> getImportRules();

    /**
     * Get parent(target) domain identifier for specified host
     *
     * @param host The host for which rules tested
     * @return Target domain for a host
     */
    Long findParentId(Domain host);

    /**
     * Enable/Disable automatic import rules be executed for newly added/modified devices
     *
     * @param enabled Autoimport status
     */
    @Secured("ROLE_ADMIN")
    void setAutoImportEnabled(boolean enabled);

    /**
     * Check if automatic import rules are enabled/disabled
     *
     * @return Autoimport status
     */
    boolean isAutoImportEnabled();

    /**
     * Clean all rules
     */
    @Secured("ROLE_ADMIN")
    void clean();
}
