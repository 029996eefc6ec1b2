/*
 * Declares a service for storing import rules, switching automatic import on or off, and finding
 * parent domains for hosts. Spring Security's @Secured limits some methods to admin or
 * internal-user roles.
 */
package com.telteno.fspms.api.domain.rule;

import com.telteno.common.monitoring.Monitored;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Host;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.security.access.annotation.Secured;

/**
 *
 * Interface for managing import rules.
 *
 */
@Monitored
public interface ImportRules {

    /**
     * Joins the core domain property OIDs with one further OID into a single set.
     */
    Set<String> OIDS_FOR_RULES_MATCHING = FCollections.joinAsSet(new Collection[]{CoreDomainProperty.CORE_DOMAIN_PROPERTY_OIDS,
                                                    Collections.singleton("1.3.6.1.4.1.2213.11.2.90.80")});

    /**
     * Clean import rules and domain properties.
     */
    @Secured({"ROLE_INTERNAL_USER"})
    void clean();

    /**
     * Save modifications of the import rules.
     *
     * @param rules new host import rules.
     */
    @Secured({"ROLE_ADMIN"})
    @AdminIsRoot
    Map<Integer, Integer> saveImportRules(List<ImportRule> rules, boolean clearExisting);

    /**
     * Needs ROLE_ADMIN and also carries AdminIsRoot.
     */
    @Secured({"ROLE_ADMIN"})
    @AdminIsRoot
    void setAutoImportEnabled(boolean enabled);

    boolean isAutoImportEnabled();

    List<ImportRule> getImportRules();

    /**
     * Each pair gives a host and a consumer that accepts a Long parent id. Only the internal-user
     * role may call this method.
     */
    @Secured({"ROLE_INTERNAL_USER"})
    void findParentIds(Collection<Pair<Host, Consumer<Long>>> nodes);

}
