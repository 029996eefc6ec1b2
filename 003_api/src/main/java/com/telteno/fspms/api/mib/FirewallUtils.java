package com.telteno.fspms.api.mib;

import com.telteno.fspms.api.policy.FloatAsString;
import com.telteno.fspms.api.policy.PolicyTableRow;

import java.util.List;

/**
 * Field access for rows of the firewall rules tables (profile id, priority, type, ...) and of the
 * firewall profiles table (id first).
 */
public final class FirewallUtils {

    /**
     * Positions in the row values. Profile rows and rule rows both hold the profile id first.
     */
    private static final int PROFILE_ID_FIELD = 0;
    private static final int RULE_PROFILE_FIELD = 0;
    private static final int RULE_PRIORITY_FIELD = 1;
    /**
     * Column 2 of a rule row is not read here.
     */
    private static final int RULE_TYPE_FIELD = 3;

    /**
     * Rule type of the placeholder that marks where the rules of subdomains go.
     */
    private static final String SDR_TYPE = "1";
    /**
     * Rule type of the placeholder that marks where the rules users add on the hosts go.
     */
    private static final String UDR_TYPE = "4";

    private FirewallUtils() {
    }

    public static String getFwProfileId(PolicyTableRow fwProfile) {
        return fwProfile.getValue(PROFILE_ID_FIELD);
    }

    public static String getFwRuleProfile(PolicyTableRow fwRule) {
        return fwRule.getValue(RULE_PROFILE_FIELD);
    }

    public static String getFwRuleProfile(List<String> fwRuleValues) {
        return fwRuleValues.get(RULE_PROFILE_FIELD);
    }

    /**
     * The priority, a FloatAsString value with a nesting level prefix.
     */
    public static String getFwRulePriority(PolicyTableRow fwRule) {
        return fwRule.getValue(RULE_PRIORITY_FIELD);
    }

    public static String getFwRulePriority(List<String> fwRuleValues) {
        return fwRuleValues.get(RULE_PRIORITY_FIELD);
    }

    public static String getFwRuleType(List<String> fwRuleValues) {
        return fwRuleValues.get(RULE_TYPE_FIELD);
    }

    /**
     * The nesting level of the domain that added the rule, taken from its priority.
     */
    public static int getFwRuleNestingLevel(PolicyTableRow fwRule) {
        // Assumes the priority column holds a value FloatAsString can parse.
        return FloatAsString.getNestingLevel(getFwRulePriority(fwRule));
    }

    public static boolean isSdr(PolicyTableRow fwRule) {
        // The constant is compared first, so a null type gives false rather than an exception.
        return SDR_TYPE.equals(fwRule.getValue(RULE_TYPE_FIELD));
    }

    public static boolean isUdr(PolicyTableRow fwRule) {
        return isUdr(fwRule.getValue(RULE_TYPE_FIELD));
    }

    public static boolean isUdr(List<String> fwRuleValues) {
        return isUdr(getFwRuleType(fwRuleValues));
    }

    /**
     * A null type gives false.
     */
    public static boolean isUdr(String fwRuleType) {
        return UDR_TYPE.equals(fwRuleType);
    }
}
