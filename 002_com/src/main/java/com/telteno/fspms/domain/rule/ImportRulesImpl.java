/*
 * Stores host import rules and uses them to pick a parent group for a host. Each rule is a row in
 * import_rules holding a target domain, an enabled flag and an index, with its property patterns
 * kept as rows in import_rule_patterns. saveImportRules walks a list of rules by state, inserting,
 * updating or deleting each one, and then records the auto-import switch as a PMS property.
 * getImportRules rebuilds the rules from a join through ImportRuleBuilder, and findParentId tests
 * a domain against them in index order. Every database step runs through the DbOperations
 * transaction template, wrapped in LoggingTransactionCallback.
 */
package com.telteno.fspms.domain.rule;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.rule.ImportRule;
import com.telteno.fspms.api.domain.rule.ImportRules;
import com.telteno.fspms.db.DbOperations;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class ImportRulesImpl implements ImportRules {

    /**
     * The stored value is read with Boolean.parseBoolean, so a missing value or anything other
     * than "true" means auto-import is disabled.
     */
    private static final String AUTOIMPORT_ENABLED = "fspms.autoimport.enabled";

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;

    @Inject
    public ImportRulesImpl(final DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * save the rule into the database. If the rule already exists it
     * updates it and returns its (existent) ruleId.
     * 
     * @return the ruleId of the rule
     */
    private Integer saveImportRule(final ImportRule rule) {

        // A null rule is rejected before any transaction is opened.
        AssertUtils.checkParamIsNotNull(rule);

        return (Integer) dbOperations
                .getTransactionOperations()
                .execute(
                        new LoggingTransactionCallback(logger, "saving an import rule",
                                new TransactionCallback<Integer>() {
                            
                            
                            @Override
                                    public Integer doInTransaction(
                                            final TransactionStatus transactionStatus) {
                                        Integer ruleKeyValue = null;
                                        Long targetDomainId;
                                        // A LOADED_RULE returns its stored id straight away,
                                        // skipping the pattern writes below, so its rows stay as
                                        // they are.
                                        switch (rule.getState()) {
                                        case LOADED_RULE:
                                            return IntegerUtils.asInteger(rule.getRuleId());
                                        case NEW_RULE:
                                            // A NEW_RULE gets its id from the database-generated
                                            // "id" column, and that id becomes the rule_id of its
                                            // pattern rows.
                                            final SimpleJdbcInsertOperations insertRule = dbOperations.createInsert().withTableName("import_rules").usingGeneratedKeyColumns(
                                                    "id");
                                            targetDomainId = rule.getTargetDomainId();
                                            Map<String, Object> ruleRowMap = FCollections.asMap(FCollections.entry("enabled", rule.isEnabled()),
                                                    FCollections.entry("domain_id", targetDomainId),
                                                    FCollections.entry("index", IntegerUtils.asInteger(rule.getIndex())));
                                            ruleKeyValue = (Integer) insertRule.executeAndReturnKey(ruleRowMap);
                                            break;
                                        case UPDATED_RULE:
                                            ruleKeyValue = IntegerUtils.asInteger(rule.getRuleId());
                                            targetDomainId = rule.getTargetDomainId();
                                            final Boolean enabled = rule.isEnabled();
                                            final Integer index = IntegerUtils.asInteger(rule.getIndex());
                                            // The sub-select sets domain_id to the target id only
                                            // if that id exists in domain_tree; otherwise it sets
                                            // NULL.
                                            dbOperations.update("UPDATE import_rules SET domain_id = (SELECT id FROM domain_tree WHERE id=?), enabled=?, index=? WHERE id=?",
                                                    targetDomainId, enabled, index, ruleKeyValue);
                                            // The rule's old patterns are removed so that the
                                            // inserts below replace them instead of adding to
                                            // them.
                                            dbOperations.update("DELETE import_rule_patterns WHERE rule_id=?", ruleKeyValue);
                                            break;
                                        default:
                                            break;
                                        }

                                        // NEW_RULE and UPDATED_RULE both reach this point, and
                                        // both property maps are written into the same pattern
                                        // table under one rule id.
                                        final SimpleJdbcInsertOperations insertMatch = dbOperations.createInsert().withTableName(
                                                "import_rule_patterns");

                                        // Domain and custom patterns are stored the same way; on
                                        // read, ImportRuleBuilder.isDomainProperty separates them
                                        // again.
                                        putPropertyMatch(insertMatch, rule.getDomainPropertyMap(), ruleKeyValue);

                                        putPropertyMatch(insertMatch, rule.getCustomPropertyMap(), ruleKeyValue);

                                        // The id returned is the generated key for a new rule or
                                        // the existing id for an updated one.
                                        return ruleKeyValue;

                                    }
                                }));
    }

    /**
     * Removes one rule and its patterns in a transaction; a ruleId of 0 is treated as "no rule"
     * and nothing is deleted.
     */
    private void deleteImportRule(final int ruleId) {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "deleting an import rule",
                        new TransactionCallback<Boolean>() {

                            @Override
                            public Boolean doInTransaction(final TransactionStatus transactionStatus) {
                                final Integer ruleKeyValue = IntegerUtils.asInteger(ruleId);
                                if (ruleKeyValue.intValue() == 0) {
                                    return false;
                                }
                                // Patterns are deleted before the rule row, so no pattern row is
                                // left pointing at a rule that no longer exists.
                                dbOperations.update("DELETE import_rule_patterns WHERE rule_id=?", ruleKeyValue);
                                dbOperations.update("DELETE import_rules WHERE id=?", ruleKeyValue);
                                return true;
                            }
                        }));
    }

    /**
     * Returns a map from the index of each NEW_RULE to its generated id. For example, new rules at
     * index 0 and 3 that receive ids 17 and 18 give {0=17, 3=18}. Updated, deleted and loaded
     * rules add no entry, and a second new rule with the same index replaces the earlier entry.
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, Integer> saveImportRules(final List<ImportRule> rules, final boolean useAutoImport) {

        return (Map<Integer, Integer>) dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "saving import rules",
                        new TransactionCallback<Map<Integer, Integer>>() {

                            @Override
                            public Map<Integer, Integer> doInTransaction(final TransactionStatus transactionStatus) {
                                // A null list fails here, before any rule is written.
                                AssertUtils.checkParamIsNotNull(rules);
                                Map<Integer, Integer> mapIndexToId = new HashMap<>();
                                for (ImportRule rule : rules) {
                                    switch (rule.getState()) {
                                    case NEW_RULE:
                                        mapIndexToId.put(IntegerUtils.asInteger(rule.getIndex()), saveImportRule(rule));
                                        break;
                                    case UPDATED_RULE:
                                        saveImportRule(rule);
                                        break;
                                    case DELETED_RULE:
                                        deleteImportRule(rule.getRuleId());
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                // The auto-import switch is written only after every rule in the
                                // list has been handled.
                                setAutoImportEnabled(useAutoImport);
                                return mapIndexToId;
                            }

                        }));
    }

    /**
     * Writes one import_rule_patterns row per map entry, using the key as property_id and the
     * value as the matched value; an empty map writes nothing.
     */
    private void putPropertyMatch(final SimpleJdbcInsertOperations insertMatch,
            final Map<String, String> propertyMap,
            final Integer ruleKeyValue) {
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            Map<String, Object> matchRowMap = FCollections.asMap(FCollections.entry("property_id", entry.getKey()),
                    FCollections.entry("value", entry.getValue()),
                    FCollections.entry("rule_id", ruleKeyValue));
            insertMatch.execute(matchRowMap);
        }
    }

    @SuppressWarnings("unchecked")
    public List<ImportRule> getImportRules() {
        // The LEFT JOIN keeps rules that have no patterns, as a single row with null property_id
        // and value. ORDER BY index makes list order the evaluation order used by findParentId.
        return (List<ImportRule>) dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "querying import rules", new TransactionCallback<List<ImportRule>>() {

                    @Override
                    public List<ImportRule> doInTransaction(final TransactionStatus status) {
                        final ImportRuleBuilder builder = new ImportRuleBuilder();
                        dbOperations
                                .getJdbcOperations()
                                .query("SELECT id, domain_id, enabled, index, property_id, value FROM import_rules LEFT JOIN import_rule_patterns ON id = rule_id ORDER BY index",
                                builder);
                        return builder.getImportRules();
                    }
                })

        );
    }

    /**
     * Returns the target group ID of the first rule the host matches, or null
     * if auto-import is disabled or no rule matches.
     */
    @Override
    public Long findParentId(final Domain domain) {
        // When auto-import is off, null is returned without loading the rules. Otherwise the rules
        // are re-read from the database on every call.
        if (isAutoImportEnabled()) {
            for (final ImportRule rule : getImportRules()) {
                if (rule.matches(domain)) {
                    // The first matching rule in index order wins. Its target may itself be null
                    // when the rule's domain_id is NULL, so a null result does not always mean
                    // that no rule matched.
                    return rule.getTargetDomainId();
                }
            }
        }
        return null;
    }

    public void setAutoImportEnabled(final boolean enabled) {
        // The flag is written as a one-entry property map.
        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry(AUTOIMPORT_ENABLED, enabled)));
    }

    public boolean isAutoImportEnabled() {
        return Boolean.parseBoolean(dbOperations.getPmsProperty(AUTOIMPORT_ENABLED));
    }

    public void clean() {
        // Deletes every pattern row and then every rule row in one transaction; the auto-import
        // property is left unchanged.
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "erase import rules", new TransactionCallback<Boolean>() {

                    @Override
                    public Boolean doInTransaction(final TransactionStatus transactionStatus) {
                        dbOperations.update("DELETE import_rule_patterns");

                        dbOperations.update("DELETE import_rules");
                        return true;
                    }
                }));
    }

    /**
     * Folds the rows of the joined query into ImportRule objects. Consecutive rows with the same
     * rule id add patterns to one rule, and a row with a new id closes the previous rule and
     * starts another one.
     */
    private static final class ImportRuleBuilder implements RowCallbackHandler {

        /**
         * The -1 start value makes the first row always open a new rule.
         */
        private int currentRuleId = -1;

        private ImportRule currentRule = null;

        private List<ImportRule> rules = new ArrayList<>();

        @Override
        public void processRow(final ResultSet resultSet) throws SQLException {
            int ruleId;
            Long domainId;
            boolean enabled;
            int index;
            ruleId = resultSet.getInt(1);
            // domain_id is read as an object so that SQL NULL can be kept as a null target,
            // confirmed with wasNull.
            domainId = (Long) resultSet.getObject(2);
            if (resultSet.wasNull()) {
                domainId = null;
            }
            enabled = resultSet.getBoolean(3);
            index = resultSet.getInt(4);
            final String propertyId = resultSet.getString(5);
            final String matchedValue = resultSet.getString(6);

            // For example, rows (5, p1), (5, p2), (7, null) give rule 5 with two patterns. Rule 7,
            // with no patterns, is still held in currentRule when processing ends and is added by
            // getImportRules.
            if (currentRuleId != ruleId) {
                if (currentRule != null) {
                    rules.add(currentRule);
                }
                currentRule = new ImportRule(ruleId, domainId, enabled, new HashMap<String, String>(), new HashMap<String, String>(), index);
                currentRuleId = ruleId;
            }

            // A null property id comes from a rule with no pattern rows in the LEFT JOIN, so
            // nothing is added to that rule.
            if (propertyId != null) {
                // Ids that equal the id of a CoreDomainProperty go into the domain map; all other
                // ids go into the custom map.
                if (isDomainProperty(propertyId)) {
                    currentRule.setDomainProperty(propertyId, matchedValue);
                } else {
                    currentRule.setCustomProperty(propertyId, matchedValue);
                }
            }
        }

        private boolean isDomainProperty(final String property) {
            // A linear scan over the enum values runs once per pattern row.
            for (CoreDomainProperty domainProperty : CoreDomainProperty.values()) {
                if (domainProperty.getId().equals(property)) {
                    return true;
                }
            }
            return false;
        }

        public List<ImportRule> getImportRules() {
            // Adds the last rule that is still open. Clearing currentRule means a second call does
            // not add that rule twice.
            if (currentRule != null) {
                rules.add(currentRule);
                currentRule = null;
            }
            return rules;
        }
    }

}
