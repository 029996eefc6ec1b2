package com.telteno.fspms.api.adrules;

import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;

import java.util.Objects;

public class AdRuleBuilder {

    public static AdRuleBuilder ruleBuilder() {
        return new AdRuleBuilder();
    }

    /**
     * Defaults are empty, not null, so build() passes the non-null checks in AdRule unless setters
     * replace them.
     */
    private int ruleId = 0;
    private String domainController = "";
    private String username = "";
    /**
     * The array is stored and returned as given, not copied; clearing it elsewhere also clears it
     * here.
     */
    private char[] password = new char[0];
    private String containerDn = "";
    private String containerGuid = "";
    private Long targetDomainId = null;
    private boolean enabled = true;
    private String credentialsId;

    /**
     * The sync rule id.
     * <p/>
     * Set this only if the rule is to be updated, not used for creation of new rules.
     *
     * @param ruleId the sync rule id
     * @return this builder
     */
    public AdRuleBuilder setRuleId(int ruleId) {
        // Leave at 0 for a new rule; build() then yields a rule for which isNewRule is true.
        this.ruleId = ruleId;
        return this;
    }

    /**
     * The domain controller.
     *
     * @param domainController the domain controller
     * @return this builder
     */
    public AdRuleBuilder setDomainController(String domainController) {
        // Null is rejected here already, so the builder never holds a value AdRule would refuse.
        this.domainController = Objects.requireNonNull(domainController);
        return this;
    }

    /**
     * The username for synchronization.
     *
     * @param username the username for synchronization
     * @return this builder
     */
    public AdRuleBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    /**
     * The password for synchronization.
     *
     * @param password the password for synchronization
     * @return this builder
     */
    public AdRuleBuilder setPassword(char[] password) {
        this.password = password;
        return this;
    }

    /**
     * The credentials id of the rule.
     *
     * @param credentialsId credentials id
     * @return this builder
     */
    public AdRuleBuilder setCredentialsId(String credentialsId) {
        this.credentialsId = credentialsId;
        return this;
    }

    /**
     * The AD container to be synchronized.
     *
     * @param containerDn the AD container to be synchronized
     * @return this builder
     */
    public AdRuleBuilder setContainerDn(String containerDn) {
        this.containerDn = Objects.requireNonNull(containerDn);
        return this;
    }

    /**
     * The AD container guid to be synchronized.
     *
     * @param containerGuid the AD container guid
     * @return this builder
     */
    public AdRuleBuilder setContainerGuid(String containerGuid) {
        this.containerGuid = Objects.requireNonNull(containerGuid);
        return this;
    }

    /**
     * The target domain
     *
     * @param targetDomainId the target domain id. A <code>null</code> value marks a notification rule
     * @return this builder
     */
    public AdRuleBuilder setTargetDomainId(Long targetDomainId) {
        this.targetDomainId = targetDomainId;
        return this;
    }

    /**
     * Whether the built rule should be enabled.
     *
     * @param enabled whether the built rule should be enabled
     * @return this builder
     */
    public AdRuleBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Copy the data fields excluding credentials from the specified sync rule.
     *
     * @param syncRule the sync rule to copy the fields from
     * @return this builder
     */
    public AdRuleBuilder copyFrom(AdRule syncRule) {
        // Username and password are not copied, and the execution history is reset to 0 by
        // build().
        setRuleId(syncRule.getRuleId());
        setDomainController(syncRule.getDomainController());
        setContainerDn(syncRule.getContainerDn());
        setContainerGuid(syncRule.getContainerGuid());
        setCredentialsId(syncRule.getCredentialsId());
        setEnabled(syncRule.isEnabled());
        setTargetDomainId(syncRule.getTargetDomainId());
        return this;
    }

    public AdRule build() {
        return new AdRule(ruleId, domainController,
                credentialsId, containerDn, containerGuid, targetDomainId,
                enabled);
    }

    public Credentials buildCredentials() {
        // Credentials come from username and password only; credentialsId is not used here.
        return PlainTextCredentials.credentials(username, password);
    }

    public String getDomainController() {
        return domainController;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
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

    public boolean isEnabled() {
        return enabled;
    }
}
