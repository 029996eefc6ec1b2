/*
 * Serializable value for one AD synchronization rule, holding the source domain controller and
 * container, a credentials reference, the target domain and the execution status, all in final
 * fields. Rule id 0 marks a rule not yet stored. Equality and hash use only the id, so any two new
 * rules compare equal. A null target domain makes the rule a notification rule, and the container
 * URL is built on demand from the controller and the DN.
 */
package com.telteno.fspms.api.adrules;

import com.telteno.fsa.ad.ldap.LdapUrl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Rules for synchronizing AD computers with policy managed hosts.
 * <p/>
 * Each rule can be independently enabled / disabled.
 */
public class AdRule implements Serializable {
    private static final long serialVersionUID = -2829500083582223691L;

    /**
     * Id carried by a rule that has not been stored yet; isNewRule compares against it.
     */
    public static final int NEW_RULE_ID = 0;

    private final int ruleId;

    private final String domainController;

    private final String credentialsId;

    private final String containerDn;

    private final String containerGuid;

    private final Long targetDomainId;

    private final long lastSuccessfulExecutionTime;

    private final long previousExecutionFailed;

    private final boolean enabled;

    public AdRule(
            int ruleId, String domainController,
            String credentialsId, String containerDn, String containerGuid, Long targetDomainId,
            boolean enabled
    ) {
        // The short constructor records no execution history, passing 0 for both execution fields.
        this(ruleId, domainController, credentialsId, containerDn, containerGuid, targetDomainId, enabled, 0, 0);
    }

    public AdRule(
            int ruleId, String domainController,
            String credentialsId, String containerDn, String containerGuid, Long targetDomainId,
            boolean enabled,
            long lastSuccessfulExecutionTime,
            long previousExecutionFailed
    ) {
        this.ruleId = ruleId;
        // domainController, containerDn and containerGuid are required non-null and fail fast
        // here, while credentialsId and targetDomainId may be null.
        this.domainController = Objects.requireNonNull(domainController);
        this.credentialsId = credentialsId;
        this.containerDn = Objects.requireNonNull(containerDn);
        this.containerGuid = Objects.requireNonNull(containerGuid);
        this.targetDomainId = targetDomainId;
        this.lastSuccessfulExecutionTime = lastSuccessfulExecutionTime;
        this.previousExecutionFailed = previousExecutionFailed;
        this.enabled = enabled;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getDomainController() {
        return domainController;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNewRule() {
        return ruleId == NEW_RULE_ID;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    public String getContainerDn() {
        return containerDn;
    }

    public String getContainerGuid() {
        return containerGuid;
    }

    public Long getTargetDomainId() {
        return targetDomainId;
    }

    public long getLastSuccessfulExecutionTime() {
        return lastSuccessfulExecutionTime;
    }

    public long getPreviousExecutionFailed() {
        return previousExecutionFailed;
    }

    public boolean isNotificationRule() {
        return targetDomainId == null;
    }

    public String getContainerUrl() {
        // Rebuilt on every call from the controller string and the container DN; nothing is
        // cached.
        LdapUrl ldapUrl = LdapUrl.createLdapUrl(getDomainController());
        ldapUrl.setDn(getContainerDn());
        return ldapUrl.getUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdRule syncRule = (AdRule) o;

        // Only the id is compared, so a rule with id 5 equals any other rule with id 5 even when
        // the controller or container differ; hashCode returns the id to stay consistent.
        return ruleId == syncRule.ruleId;
    }

    @Override
    public int hashCode() {
        return ruleId;
    }

    @Override
    public String toString() {
        // The credentials id and both execution fields are left out of this text.
        return "[" +
                "ruleId=" + ruleId +
                ", domainController='" + domainController + '\'' +
                ", containerDn='" + containerDn + '\'' +
                ", containerGuid='" + containerGuid + '\'' +
                ", targetDomainId=" + targetDomainId +
                ", enabled=" + enabled +
                ']';
    }
}
