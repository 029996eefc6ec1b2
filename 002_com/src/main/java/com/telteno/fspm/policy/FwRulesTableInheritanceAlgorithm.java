package com.telteno.fspm.policy;

import com.telteno.fspms.api.mib.FirewallUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Firewall rules: rows carry a trailing copy of the default priority. A default rule is replaced
 * by a rule of the same profile that has the same placeholder type or the same original priority;
 * default rules are the root domain's own rules.
 */
public final class FwRulesTableInheritanceAlgorithm extends TableInheritanceAlgorithm {

    public static final FwRulesTableInheritanceAlgorithm INSTANCE = new FwRulesTableInheritanceAlgorithm();

    private FwRulesTableInheritanceAlgorithm() {
    }

    @Override
    boolean isDefaultRowInherited(boolean rootDomain) {
        // The root domain's own rules are the defaults, so the root does not inherit them again.
        return !rootDomain;
    }

    @Override
    boolean isDefaultRowOverridden(PolicyTableRow defaultRow, Collection<PolicyTableRow> rows) {
        List<String> defaultValues = defaultRow.getValues();
        for (PolicyTableRow row : rows) {
            List<String> values = row.getValues();
            // Only rows of the same profile can replace a default rule. A row shorter than the
            // default row cannot hold the priority copy.
            if (values.size() < defaultValues.size()
                    || !FirewallUtils.getFwRuleProfile(defaultValues).equals(FirewallUtils.getFwRuleProfile(values))) {
                continue;
            }
            String defaultType = FirewallUtils.getFwRuleType(defaultValues);
            // A matching placeholder type replaces the default regardless of priority.
            if (FirewallUtils.isUdr(defaultType) && defaultType.equals(FirewallUtils.getFwRuleType(values))) {
                return true;
            }
            // The field at the last position of the default row, for example index 9 when the
            // default row has 10 fields.
            String originalPriority = values.get(defaultValues.size() - 1);
            // A blank copy matches no priority, so such a row never replaces a default by
            // priority.
            if (originalPriority != null && !originalPriority.trim().isEmpty()
                    && FirewallUtils.getFwRulePriority(defaultValues).equals(originalPriority)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the copy of the priority field.
     */
    @Override
    String[] toRowValues(String[] defaultRowValues) {
        // For example, 9 default fields give 10 fields, the last being the priority.
        String[] values = Arrays.copyOf(defaultRowValues, defaultRowValues.length + 1);
        values[defaultRowValues.length] = FirewallUtils.getFwRulePriority(Arrays.asList(defaultRowValues));
        return values;
    }
}
