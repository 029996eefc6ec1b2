/*
 * Stores and applies import rules, each a target domain id, enabled flag and priority in
 * import_rules plus property/value patterns in import_rule_patterns. saveImportRules applies a
 * batch by rule state: it deletes rules, updates rules and rewrites their patterns, or inserts
 * rules and returns their generated ids keyed by priority. It then records the auto-import flag in
 * PMS properties. getImportRules reads the rules visible under the authenticated user's node path
 * and folds the joined rows into ImportRule objects with ImportRuleBuilder. findParentIds uses
 * those rules to hand each host the target domain of its first matching rule.
 */
package com.telteno.fspms.domain.rule;

import static com.telteno.common.util.FCollections.entry;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.rule.ImportRule;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see ImportRules
 */
@Transactional
public class ImportRulesImpl implements ImportRules {

    /**
     * The stored value goes through Boolean.parseBoolean, so a missing property or any text other
     * than true, in any case, reads as disabled.
     */
    private static final String AUTOIMPORT_ENABLED = "fspms.autoimport.enabled";

    private final DbOperations dbOperations;

    public ImportRulesImpl(final DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Rules are applied in list order, and states other than deleted, updated and new are skipped.
     * Only new rules appear in the result, keyed by priority, so two new rules with the same
     * priority keep only the later id. The flag is saved even for an empty list.
     */
    public Map<Integer, Integer> saveImportRules(final List<ImportRule> rules, final boolean useAutoImport) {
        Objects.requireNonNull(rules);

        final Map<Integer, Integer> mapPriorityToId = new HashMap<>();

        for (ImportRule importRule : rules) {
            switch (importRule.getState()) {
                case DELETED_RULE:
                    deleteImportRule(importRule.getRuleId());
                    break;
                case UPDATED_RULE:
                    saveImportRule(importRule);
                    break;
                case NEW_RULE:
                    mapPriorityToId.put(importRule.getPriority(), saveImportRule(importRule));
                    break;
                default:
                    break;
            }
        }

        setAutoImportEnabled(useAutoImport);

        return mapPriorityToId;
    }

    private void deleteImportRule(final int ruleId) {
        final Integer ruleKeyValue = ruleId;
        // Id 0 deletes nothing and returns at once.
        if (ruleKeyValue == 0) {
            return;
        }
        // Patterns go before the rule row they reference.
        dbOperations.update("DELETE FROM import_rule_patterns WHERE rule_id=?", ruleKeyValue);
        dbOperations.update("DELETE FROM import_rules WHERE id=?", ruleKeyValue);
    }

    private Integer saveImportRule(final ImportRule importRule) {
        Objects.requireNonNull(importRule);

        Integer ruleKeyValue = null;

        // Updated rules keep their id and have every pattern deleted, then re-inserted below from
        // the rule's maps. New rules take the generated key. Loaded rules return their id without
        // any write.
        switch (importRule.getState()) {
            case UPDATED_RULE:
                ruleKeyValue = importRule.getRuleId();

                final Long targetDomainId = importRule.getTargetDomainId();
                final Boolean enabled = importRule.isEnabled();
                final Integer priority = importRule.getPriority();
                // The subquery stores NULL as domain_id when the target id has no domain_tree row.
                dbOperations
                        .update("UPDATE import_rules SET domain_id = (SELECT id FROM domain_tree WHERE id=?), enabled=?, priority=? "
                                + "WHERE id=?", targetDomainId, enabled, priority, ruleKeyValue);
                dbOperations.update("DELETE FROM import_rule_patterns WHERE rule_id=?", ruleKeyValue);
                break;
            case NEW_RULE:
                final SimpleJdbcInsertOperations insertRule = dbOperations.createInsert()
                        .withTableName("import_rules")
                        .usingGeneratedKeyColumns("id");
                final Long targetDomainId1 = importRule.getTargetDomainId();
                final Map<String, Object> ruleRowMap = FCollections.asMap(
                        entry("enabled", importRule.isEnabled()),
                        entry("domain_id", targetDomainId1),
                        entry("priority", importRule.getPriority()));
                ruleKeyValue = insertRule.executeAndReturnKey(ruleRowMap).intValue();
                break;
            case LOADED_RULE:
                return importRule.getRuleId();
            default:
                break;
        }

        // Domain and custom patterns share one table; they are told apart on reading only by
        // whether the property id is a CoreDomainProperty id.
        final SimpleJdbcInsertOperations insertMatch = dbOperations.createInsert()
                .withTableName("import_rule_patterns");

        putPropertyMatch(insertMatch, importRule.getDomainPropertyMap(), ruleKeyValue);
        putPropertyMatch(insertMatch, importRule.getCustomPropertyMap(), ruleKeyValue);

        return ruleKeyValue;
    }

    private void putPropertyMatch(
            final SimpleJdbcInsertOperations insertMatch, final Map<String, String> recordProperties,
            final Integer ruleKeyValue) {
        // One row per map entry; an empty map inserts nothing.
        for (Map.Entry<String, String> entry : recordProperties.entrySet()) {
            final Map<String, Object> matchRowMap = FCollections.asMap(
                    entry("property_id", entry.getKey()),
                    entry("value", entry.getValue()),
                    entry("rule_id", ruleKeyValue));
            insertMatch.execute(matchRowMap);
        }
    }

    @Transactional(readOnly = true)
    public List<ImportRule> getImportRules() {
        final String nodePathCondition = getAuthenticatedUserNodePathCondition();
        final ImportRuleBuilder builder = new ImportRuleBuilder();
        // The LEFT JOIN keeps rules without patterns as one row with null property_id. Ordering by
        // priority and then id keeps each rule's rows together, which ImportRuleBuilder needs.
        dbOperations.query(
                "SELECT import_rules.id, import_rules.domain_id, import_rules.enabled, import_rules.priority, " +
                        "import_rule_patterns.property_id, import_rule_patterns.value FROM import_rules LEFT JOIN " +
                        "import_rule_patterns ON "
                        + "import_rules.id = import_rule_patterns.rule_id LEFT JOIN domain_tree ON domain_tree.id = " +
                        "import_rules.domain_id "
                        + nodePathCondition
                        + " ORDER BY import_rules.priority, import_rules.id",
                builder);

        return builder.getImportRules();
    }

    @Override
    @Transactional(readOnly = true)
    public void findParentIds(final Collection<Pair<Host, Consumer<Long>>> hostsAndParentIdConsumers) {
        // Rules are loaded once for all hosts. When auto import is off, no consumer is called, and
        // a host that matches no rule gets no call. For example, with rules of priority 1 and 2
        // that both match, the host receives the priority-1 rule's target domain id.
        if (isAutoImportEnabled()) {
            final List<ImportRule> rules = getImportRules();
            hostsAndParentIdConsumers.forEach(hostAndParentIdConsumer -> rules.stream().filter(
                    rule -> rule.matches(hostAndParentIdConsumer.getLeft())).map(ImportRule::getTargetDomainId)
                    .findFirst().ifPresent(hostAndParentIdConsumer.getRight()));
        }
    }

    public void setAutoImportEnabled(boolean enabled) {
        // Stores the flag as a Boolean value under the autoimport key.
        dbOperations.updatePmsProperties(FCollections.asMap(entry(AUTOIMPORT_ENABLED, enabled)));
    }

    @Transactional(readOnly = true)
    public boolean isAutoImportEnabled() {
        final String enabled = dbOperations.getPmsProperty(AUTOIMPORT_ENABLED);
        return Boolean.parseBoolean(enabled);
    }

    /**
     * Removes every pattern and rule for all users, patterns first.
     */
    public void clean() {
        dbOperations.update("DELETE FROM import_rule_patterns");
        dbOperations.update("DELETE FROM import_rules");
    }

    /**
     * Turns the rows of one joined query into rules, starting a new rule each time the rule id
     * changes. The initial id of -1 makes the first row always start a rule. For example, rows (5,
     * p1), (5, p2), (7, null) give rule 5 with two patterns and rule 7 with none. getImportRules
     * must be called after the query so that the last rule is added.
     */
    private static final class ImportRuleBuilder implements RowCallbackHandler {

        private int currentRuleId = -1;
        private ImportRule currentRule = null;
        private List<ImportRule> rules = new ArrayList<>();

        @Override
        public void processRow(final ResultSet resultSet) throws SQLException {
            // SELECT import_rules.id, import_rules.domain_id, import_rules.enabled,
            // import_rules.priority, import_rule_patterns.property_id, import_rule_patterns.value

            final int ruleId = resultSet.getInt(1);

            // Only the first row of each rule supplies its domain id, enabled flag and priority.
            Long domainId = (Long) resultSet.getObject(2);
            if (resultSet.wasNull()) {
                domainId = null;
            }

            final boolean enabled = resultSet.getBoolean(3);
            final int priority = resultSet.getInt(4);
            final String propertyId = resultSet.getString(5);
            final String matchedValue = resultSet.getString(6);
            if (currentRuleId != ruleId) {
                if (currentRule != null) {
                    rules.add(currentRule);
                }
                currentRule = new ImportRule(ruleId, domainId, enabled, new HashMap<>(), new HashMap<>(), priority);
                currentRuleId = ruleId;
            }
            // A null property id is the LEFT JOIN's empty side, so no pattern is added.
            if (propertyId != null) {
                if (isDomainProperty(propertyId)) {
                    currentRule.setDomainProperty(propertyId, matchedValue);
                } else {
                    currentRule.setCustomProperty(propertyId, matchedValue);
                }
            }
        }

        private boolean isDomainProperty(final String property) {
            // Linear scan of all CoreDomainProperty ids, done for every pattern row.
            for (CoreDomainProperty domainProperty : CoreDomainProperty.values()) {
                if (domainProperty.getId().equals(property)) {
                    return true;
                }
            }
            return false;
        }

        public List<ImportRule> getImportRules() {
            if (currentRule != null) {
                rules.add(currentRule);
                // Clearing the pending rule keeps a second call from adding it again.
                currentRule = null;
            }
            return rules;
        }
    }

    private String getAuthenticatedUserNodePathCondition() {
        final String userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);

        if (StringUtils.isBlank(userDomainNodePath)) {
            return "";
        } else {
            // A prefix match on node_path limits the result to rules whose target domain lies at
            // or under the user's node. Rules with no domain_tree row have a NULL node_path, so
            // this condition drops them.
            return " WHERE node_path LIKE '" + userDomainNodePath + "%' ";
        }
    }
}
