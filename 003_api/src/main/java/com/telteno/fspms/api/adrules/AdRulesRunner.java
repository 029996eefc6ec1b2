package com.telteno.fspms.api.adrules;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

/**
 * Runs AD rules on demand.
 */
@Monitored
public interface AdRulesRunner {

    /**
     * Run selected ad-rule.
     *
     * @param ruleId the ad-rule id
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void runRuleNow(int ruleId) throws RuleExecutionException;
}
