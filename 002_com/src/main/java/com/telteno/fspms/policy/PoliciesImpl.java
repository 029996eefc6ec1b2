/*
 * Stores and reads per-domain policy values in three tables (leaf settings, final flags in
 * policy_restrictions, and table rows). Rows owned by BuiltinUser.FSPMS are the active values,
 * rows owned by the authenticated user are that user's pending edits, and a NULL value marks a
 * pending removal of the active value. The edit methods write only the caller's rows, each call
 * inside one transaction from dbOperations, while getDomainPolicies and getOverriddenPolicies
 * merge active and pending rows along the domain tree so that a value set deeper replaces an
 * inherited one. distribute validates every domain with pending rows, folds those rows into the
 * active ones, bumps host policy counters for affected components and then writes an audit log;
 * discard drops the pending rows instead. generatePolicyFile turns one domain's merged view into a
 * signed file using the MIBs, the row filters registered through addPolicyTableRowFilterFactory
 * and the management private key.
 */
package com.telteno.fspms.policy;

import NortaZo.TelteNo.mib.MIB;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspm.policy.DomainPolicies;
import com.telteno.fspm.policy.PolicyUtils;
import com.telteno.fspm.policy.file.Indentation;
import com.telteno.fspm.policy.file.PolicyFileGenerator;
import com.telteno.fspm.policy.file.PolicyTableRowFilter;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DomainTreeUtils;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.GroupFinalExclusionOidFilter;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.telteno.fspms.api.policy.OverriddenPolicies;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyFileGenerationException;
import com.telteno.fspms.api.policy.PolicyTableRowFilterFactory;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.RowAlreadyExistsException;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.users.BuiltinUser;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public final class PoliciesImpl implements Policies {
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;
    private final OidDictionary oidDictionary;
    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;
    /**
     * Row-filter factories keyed by table oid; on every file generation each one is asked for a
     * fresh filter bound to the requested domain. A second registration for the same oid replaces
     * the first.
     */
    private final Map<String, PolicyTableRowFilterFactory> oidToRowFilterFactory = new HashMap<String, PolicyTableRowFilterFactory>();
    /**
     * Defaults to true. It is bound as a parameter of the host-counter UPDATE and also chooses, in
     * generatePolicyFileInTransaction, between the two ways of obtaining the domain's MIB
     * versions.
     */
    private boolean bpfOptimization = true;

    /**
     * Set through the injected setter rather than the constructor; distribute and
     * generatePolicyFileInTransaction both read mibs.getMibs(), so it has to be set before either
     * runs.
     */
    private Mibs mibs;

    @Inject
    public PoliciesImpl(DbOperations dbOperations, OidDictionary oidDictionary,
                        ManagementKeys managementKeys, DomainTree domainTree) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidDictionary;
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
    }

    @Inject
    public void setMibs(Mibs mibs) {
        this.mibs = mibs;
    }

    public void setBpfOptimization(boolean bpfOptimization) {
        this.bpfOptimization = bpfOptimization;
    }

    @Override
    public void addPolicyTableRowFilterFactory(String oid, PolicyTableRowFilterFactory factory) {
        oidToRowFilterFactory.put(oid, factory);
    }

    /**
     * Builds the merged view of one domain for the authenticated user, made of active rows plus
     * that user's pending rows from the domain's ancestors and the domain itself. The three query
     * helpers fill separate maps and also report whether any non-FSPMS row was read; those results
     * decide the distributed state of the returned object.
     */
    public DomainPolicies getDomainPolicies(final long domainId) {
        return dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<DomainPolicies>(logger, "querying domain policies", new TransactionCallback<DomainPolicies>() {
                    @Override
                    public DomainPolicies doInTransaction(TransactionStatus transactionStatus) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        // The path comes back slash-terminated, for example "1/5/9/"; the root
                        // check below treats a single remaining element as a domain without
                        // ancestors.
                        String nodePath = dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true).get(domainIdObj);
                        // Remove trailing slash
                        nodePath = nodePath.substring(0, nodePath.length() - 1);
                        // Worked example: "1/5/9" becomes "1, 5, 9", which is spliced into the IN
                        // list of each query, so only rows of these domains are read.
                        String ascendantIds = nodePath.replaceAll("/", ", ");
                        // "1/" trims to "1", which has no separator, so that domain is the root.
                        boolean rootDomain = nodePath.indexOf('/') == -1;
                        // The queries bind this id next to the active user id; if the caller is
                        // BuiltinUser.FSPMS itself both placeholders get the same id and only
                        // active rows are seen.
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        // The |= assignments do not short-circuit, so all three queries run
                        // regardless of what the earlier ones found.
                        boolean userPoliciesFound = false;

                        Map<String, String> leafSettings = new HashMap<String, String>();
                        Set<String> inheritedLeafSettings = new HashSet<String>();
                        userPoliciesFound |= querySettings(domainId, ascendantIds, leafSettings, inheritedLeafSettings, userId);

                        Map<String, Boolean> finalSettings = new HashMap<String, Boolean>();
                        Set<String> inheritedFinalSettings = new HashSet<String>();
                        userPoliciesFound |= queryRestrictions(domainId, ascendantIds, finalSettings, inheritedFinalSettings, userId);

                        Map<String, Map<List<String>, List<String>>> tableRows = new HashMap<String, Map<List<String>, List<String>>>();
                        Map<String, Set<List<String>>> inheritedTableRows = new HashMap<String, Set<List<String>>>();
                        userPoliciesFound |= queryTableRows(domainId, ascendantIds, tableRows, inheritedTableRows, userId);

                        // Distributed when read as the server user or when the user has no pending changes
                        boolean distributed = userId.equals(BuiltinUser.FSPMS.getUserId()) ||
                                (!userPoliciesFound && noUserChangesInPolicies(userId));

                        return new DomainPolicies(rootDomain, distributed)
                                .withLeafSettings(leafSettings, inheritedLeafSettings)
                                .withFinalSettings(finalSettings, inheritedFinalSettings)
                                .withTableSettings(tableRows, inheritedTableRows);
                    }
                }));
    }

    /**
     * Fills leafSettings with the effective value per oid and inheritedLeafSettings with the oids
     * whose value comes from an ancestor, and returns true when a row of the caller was read. Rows
     * arrive grouped by oid, then ancestors before descendants because a parent_path is a prefix
     * of its children's and sorts first, then by user_id within a domain.
     */
    private boolean querySettings(final long domainId, String ascendantIds, final Map<String, String> leafSettings, final Set<String> inheritedLeafSettings, Long userId) {
        String query =
                "SELECT policy_settings.domain_id, oid_id, user_id, value " +
                        "FROM policy_settings " +
                        "JOIN domain_tree ON domain_tree.id = policy_settings.domain_id " +
                        "WHERE user_id IN (?, ?) AND domain_tree.id IN (" + ascendantIds + ") " +
                        "ORDER BY oid_id, parent_path, user_id";
        // State carried across rows: the oid and domain of the last non-null row and the value
        // that row displaced from leafSettings, so that a following NULL row (a pending removal)
        // can undo that put.
        class SettingsRowCallbackHandler implements RowCallbackHandler {
            private int previousOidId = -1;
            private String previousValue;
            private long previousDomainId = -1;
            private boolean userPoliciesFound = false;

            public void processRow(ResultSet rs) throws SQLException {
                long ascendantDomainId = rs.getLong("domain_id");
                int oidId = rs.getInt("oid_id");
                String oidString = oidDictionary.mapIdToOid(IntegerUtils.asInteger(oidId));
                // Any row not owned by the active user is a pending change, which makes the view
                // undistributed.
                if (rs.getLong("user_id") != BuiltinUser.FSPMS.getUserId()) {
                    userPoliciesFound = true;
                }
                String value = rs.getString("value");
                // A non-null value replaces whatever an ancestor supplied; previousValue keeps the
                // displaced value, or null if there was none, for a later NULL marker.
                if (value != null) {
                    previousDomainId = ascendantDomainId;
                    previousOidId = oidId;
                    previousValue = leafSettings.put(oidString, value);
                    if (ascendantDomainId == domainId) {
                        inheritedLeafSettings.remove(oidString);
                    } else {
                        inheritedLeafSettings.add(oidString);
                    }
                } else if (previousOidId == oidId) {
                    // A NULL row acts only if the last non-null row had the same oid, since NULL
                    // rows never update previousOidId. Worked example for domain 9: rows (1,"a"),
                    // (9,"b"), (9,NULL) give previousValue "a" after the second put, so the marker
                    // restores "a" and flags it inherited. Without an ancestor value the marker
                    // removes the entry, but only when it sits in the same domain as the value it
                    // cancels.
                    if (previousValue != null) {
                        leafSettings.put(oidString, previousValue);
                        inheritedLeafSettings.add(oidString);
                    } else if (previousDomainId == ascendantDomainId) {
                        leafSettings.remove(oidString);
                    }
                }
            }
        }
        SettingsRowCallbackHandler handler = new SettingsRowCallbackHandler();
        // The active id and the caller's id fill the two user placeholders; the domain ids are
        // already part of the SQL text.
        dbOperations.getJdbcOperations().query(query, handler, BuiltinUser.FSPMS.getUserId(), userId);
        return handler.userPoliciesFound;
    }

    /**
     * Same merge as querySettings applied to the final flag: the last non-null flag along the path
     * wins, a NULL flag undoes the put made just before it, and inheritedFinalSettings tracks
     * flags taken from ancestors.
     */
    private boolean queryRestrictions(final long domainId, String ascendantIds, final Map<String, Boolean> finalSettings, final Set<String> inheritedFinalSettings, Long userId) {
        String queryRestrictions =
                "SELECT policy_restrictions.domain_id, oid_id, user_id, final " +
                        "FROM policy_restrictions " +
                        "JOIN domain_tree on domain_tree.id = policy_restrictions.domain_id " +
                        "WHERE user_id IN (?, ?) AND domain_tree.id IN (" + ascendantIds + ") " +
                        "ORDER BY oid_id, parent_path, user_id";
        class RestrictionsRowCallbackHandler implements RowCallbackHandler {
            private int previousOidId = -1;
            private Boolean previousFinal;
            private long previousDomainId = -1;
            private boolean userPoliciesFound = false;

            public void processRow(ResultSet rs) throws SQLException {
                long ascendantDomainId = rs.getLong("domain_id");
                int oidId = rs.getInt("oid_id");
                String oidString = oidDictionary.mapIdToOid(IntegerUtils.asInteger(oidId));
                if (rs.getLong("user_id") != BuiltinUser.FSPMS.getUserId()) {
                    userPoliciesFound = true;
                }
                // getBoolean returns false for SQL NULL, so wasNull is what tells an explicit
                // false apart from a pending-removal marker.
                boolean isFinal = rs.getBoolean("final");
                boolean isFinalExists = !rs.wasNull();
                if (isFinalExists) {
                    previousDomainId = ascendantDomainId;
                    previousOidId = oidId;
                    previousFinal = finalSettings.put(oidString, isFinal);
                    if (ascendantDomainId == domainId) {
                        inheritedFinalSettings.remove(oidString);
                    } else {
                        inheritedFinalSettings.add(oidString);
                    }
                } else if (previousOidId == oidId) {
                    if (previousFinal != null) {
                        finalSettings.put(oidString, previousFinal);
                        inheritedFinalSettings.add(oidString);
                    } else if (previousDomainId == ascendantDomainId) {
                        finalSettings.remove(oidString);
                    }
                }
            }
        }
        RestrictionsRowCallbackHandler handler = new RestrictionsRowCallbackHandler();
        dbOperations.getJdbcOperations().query(queryRestrictions, handler, BuiltinUser.FSPMS.getUserId(), userId);
        return handler.userPoliciesFound;
    }

    /**
     * Same merge as querySettings, keyed by oid and index list: allTableRows maps each table oid
     * to index -> values, and allInheritedTableRows holds per oid the indexes whose row comes from
     * an ancestor. Ordering by index_fields before parent_path keeps all rows of one index
     * together, so the marker logic compares both oid and index with the previous non-empty row.
     */
    private boolean queryTableRows(final long domainId, String ascendantIds,
                                   final Map<String, Map<List<String>, List<String>>> allTableRows,
                                   final Map<String, Set<List<String>>> allInheritedTableRows, Long userId) {
        final Gson gson = new Gson();
        String queryTableRows =
                "SELECT rows.domain_id, oid_id, index_fields, user_id, value_fields, parent_path " +
                        "FROM policy_table_rows rows " +
                        "JOIN domain_tree ON domain_tree.id = rows.domain_id " +
                        "WHERE user_id IN (?, ?) AND domain_tree.id IN (" + ascendantIds + ") " +
                        "ORDER BY oid_id, index_fields, parent_path, user_id";
        class TableRowsRowCallbackHandler implements RowCallbackHandler {
            private int previousOidId = -1;
            private List<String> previousIndex;
            private List<String> previousValue;
            private long previousDomainId = -1;
            private boolean userPoliciesFound = false;

            public void processRow(ResultSet rs) throws SQLException {
                long ascendantDomainId = rs.getLong("domain_id");
                int oidId = rs.getInt("oid_id");
                String oid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(oidId));
                if (rs.getLong("user_id") != BuiltinUser.FSPMS.getUserId()) {
                    userPoliciesFound = true;
                }
                // index_fields and value_fields hold serialized string lists, turned back into
                // lists with the Gson instance shared by all rows of this query.
                List<String> indexes = DbPolicyUtils.deserializeStrings(gson, rs.getString("index_fields"));
                String value = rs.getString("value_fields");
                String nodePath = rs.getString("parent_path");

                // For oids that PolicyUtils.isFwRulesTable accepts, the second index is rewritten
                // by updateRuleLevel with the row's parent_path. Ascendant domains all differ in
                // depth, so the same stored priority from two of them becomes two distinct keys
                // instead of one replacing the other.
                if (PolicyUtils.isFwRulesTable(oid)) {
                    String rulePriority = indexes.get(1);
                    indexes.set(1, updateRuleLevel(rulePriority, nodePath));
                }

                // The per-oid map is created on first sight of the oid, before it is known whether
                // the row carries a value.
                Map<List<String>, List<String>> tableRows = allTableRows.get(oid);
                if (tableRows == null) {
                    tableRows = new HashMap<List<String>, List<String>>();
                    allTableRows.put(oid, tableRows);
                }
                Set<List<String>> inheritedTableRows = allInheritedTableRows.get(oid);

                // A null or empty value_fields is a pending-removal marker; anything else replaces
                // the row at this index, and previousValue keeps the row it displaced.
                if (!StringUtils.isNullOrEmpty(value)) {
                    previousDomainId = ascendantDomainId;
                    previousOidId = oidId;
                    previousIndex = indexes;
                    List<String> values = DbPolicyUtils.deserializeStrings(gson, value);
                    previousValue = tableRows.put(indexes, values);
                    // A row set on an ancestor is flagged inherited; a row set on the domain
                    // itself clears that flag for the index.
                    if (ascendantDomainId != domainId) {
                        if (inheritedTableRows == null) {
                            inheritedTableRows = new HashSet<List<String>>();
                            allInheritedTableRows.put(oid, inheritedTableRows);
                        }
                        inheritedTableRows.add(indexes);
                    } else {
                        if (inheritedTableRows != null) {
                            inheritedTableRows.remove(indexes);
                        }
                    }
                } else if (previousOidId == oidId && previousIndex.equals(indexes)) {
                    // The marker acts only on the index of the last non-empty row for the same
                    // oid: it restores the displaced ancestor row, or drops the row when it was
                    // set on this same domain, removing the oid once its map is empty.
                    if (previousValue != null) {
                        tableRows.put(indexes, previousValue);
                        inheritedTableRows.add(indexes);
                    } else if (previousDomainId == ascendantDomainId) {
                        tableRows.remove(indexes);
                        if (tableRows.isEmpty()) {
                            allTableRows.remove(oid);
                        }
                    }
                }
            }
        }
        TableRowsRowCallbackHandler handler = new TableRowsRowCallbackHandler();
        dbOperations.getJdbcOperations().query(queryTableRows, handler, BuiltinUser.FSPMS.getUserId(), userId);
        return handler.userPoliciesFound;
    }

    /**
     * Strips the dots from the priority and prefixes one dot per '/' in nodePath, so the result
     * encodes the depth of the domain that defined the row. Example: priority "1.5" with path
     * "1/5/" gives "15", then slashes at positions 1 and 3 add two dots, giving "..15". A null
     * priority yields only the dots; a null or empty path yields the bare digits.
     */
    private String updateRuleLevel(String rulePriority, String nodePath) {
        StringBuilder builder = new StringBuilder();
        if (rulePriority != null) {
            builder.append(rulePriority.replace(".", ""));
        }
        if (!StringUtils.isNullOrEmpty(nodePath)) {
            int length = nodePath.length();
            int idx = nodePath.indexOf('/');
            while (idx >= 0) {
                builder.insert(0, '.');
                // Steps past the slash just found; when that slash was the last character the loop
                // ends here without another search.
                if (++idx >= length) {
                    break;
                }
                idx = nodePath.indexOf('/', idx);
            }
        }
        return builder.toString();
    }

    /**
     * Reports, for the given oids or for every oid when none are given, which domains of the whole
     * tree hold a value, a final flag or table rows, with the caller's pending edits applied. Oids
     * missing from the dictionary are dropped silently; if all given oids are missing, the id set
     * is empty rather than null, so the helpers still filter by it instead of reading every oid.
     */
    public OverriddenPolicies getOverriddenPolicies(final String... oids) {
        AssertUtils.checkParamIsNotNull(oids);
        AssertUtils.checkContainsNoNulls(oids);
        return dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<OverriddenPolicies>(logger, "querying overridden policies", new TransactionCallback<OverriddenPolicies>() {
                    public OverriddenPolicies doInTransaction(TransactionStatus transactionStatus) {
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        Map<String, OverriddenLeafSettings> result = new HashMap<String, OverriddenLeafSettings>();

                        Collection<Integer> oidIds;
                        // An empty varargs array means no filter: null tells the three helpers to
                        // leave out the oid join and its array argument.
                        if (oids.length > 0) {
                            oidIds = new HashSet<Integer>(FCollections.getHashMapCapacity(oids.length));
                            for (String oid : oids) {
                                Integer oidId = oidDictionary.mapOidToId(oid);
                                if (oidId != null) {
                                    oidIds.add(oidId);
                                }
                            }
                        } else {
                            oidIds = null;
                        }
                        Map<String, Map<Long, String>> leafSettingsOverriding = queryLeafSettingOverriding(oidIds, userId);
                        Map<String, Map<Long, Boolean>> finalOverriding = queryFinalOverriding(oidIds, userId);
                        Map<String, Map<Long, Map<List<String>, List<String>>>> tableRowsOverriding = queryTableRowsOverriding(oidIds, userId);

                        // Each oid's final map is attached to its value or table entry and then
                        // removed from finalOverriding, so the last loop only creates entries for
                        // oids that have final flags but neither values nor rows.
                        for (String oid : leafSettingsOverriding.keySet()) {
                            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings();
                            leafOverriding.setValueOverriding(leafSettingsOverriding.get(oid));
                            leafOverriding.setFinalOverriding(finalOverriding.get(oid));
                            finalOverriding.remove(oid);
                            result.put(oid, leafOverriding);
                        }
                        for (String oid : tableRowsOverriding.keySet()) {
                            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings();
                            leafOverriding.setTableOverriding(tableRowsOverriding.get(oid));
                            leafOverriding.setFinalOverriding(finalOverriding.get(oid));
                            finalOverriding.remove(oid);
                            result.put(oid, leafOverriding);
                        }
                        for (String oid : finalOverriding.keySet()) {
                            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings();
                            leafOverriding.setFinalOverriding(finalOverriding.get(oid));
                            result.put(oid, leafOverriding);
                        }

                        return new OverriddenPolicies(result);
                    }
                }));

    }

    /**
     * Builds oid -> (domain id -> value) over all domains. Rows come ordered by oid, parent_path
     * and user_id; a non-null value records its domain, and a NULL row removes that domain's entry
     * again, dropping the oid once no domain is left.
     */
    private Map<String, Map<Long, String>> queryLeafSettingOverriding(Collection<Integer> oidIds, Long userId) {
        final Map<String, Map<Long, String>> result = new HashMap<String, Map<Long, String>>();
        // With a filter, the array argument becomes a one-column table oid_id_in that is joined on
        // oid_id, restricting the rows to the requested oids.
        String query =
                "SELECT oid_id, policy_settings.domain_id, value, parent_path " +
                        "FROM policy_settings " +
                        "JOIN domain_tree ON domain_tree.id = policy_settings.domain_id " +
                        (oidIds != null ? "JOIN TABLE (oid_id_in INT=?) ON oid_id = oid_id_in " : "") +
                        "WHERE user_id IN (?, ?) " +
                        "ORDER BY oid_id, parent_path, user_id";
        // Arguments follow the placeholders: the oid array comes first only when the join clause
        // is present, then the active user id and the caller's id.
        Object[] args = oidIds != null
                ? new Object[]{oidIds.toArray(), BuiltinUser.FSPMS.getUserId(), userId}
                : new Object[]{BuiltinUser.FSPMS.getUserId(), userId};
        dbOperations.getJdbcOperations().query(query, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                String oid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(rs.getInt("oid_id")));
                Long domainId = LongUtils.asLong(rs.getLong("domain_id"));
                String value = rs.getString("value");
                Map<Long, String> map = result.get(oid);
                if (value != null) {
                    if (map == null) {
                        map = new HashMap<Long, String>();
                        result.put(oid, map);
                    }
                    map.put(domainId, value);
                } else if (map != null) {
                    map.remove(domainId);
                    if (map.isEmpty()) {
                        result.remove(oid);
                    }
                }
            }
        }, args);
        return result;
    }

    /**
     * Same as queryLeafSettingOverriding for final flags; wasNull separates a NULL marker from an
     * explicit false.
     */
    private Map<String, Map<Long, Boolean>> queryFinalOverriding(Collection<Integer> oidIds, Long userId) {
        final Map<String, Map<Long, Boolean>> result = new HashMap<String, Map<Long, Boolean>>();
        String query =
                "SELECT oid_id, policy_restrictions.domain_id, final, parent_path " +
                        "FROM policy_restrictions " +
                        "JOIN domain_tree ON domain_tree.id = policy_restrictions.domain_id " +
                        (oidIds != null ? "JOIN TABLE (oid_id_in INT=?) ON oid_id = oid_id_in " : "") +
                        "WHERE user_id IN (?, ?) " +
                        "ORDER BY oid_id, parent_path, user_id";
        Object[] args = oidIds != null
                ? new Object[]{oidIds.toArray(), BuiltinUser.FSPMS.getUserId(), userId}
                : new Object[]{BuiltinUser.FSPMS.getUserId(), userId};
        dbOperations.getJdbcOperations().query(query, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                String oid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(rs.getInt("oid_id")));
                Long domainId = LongUtils.asLong(rs.getLong("domain_id"));
                Boolean isFinal = rs.getBoolean("final");
                boolean isFinalExists = !rs.wasNull();
                Map<Long, Boolean> map = result.get(oid);
                if (isFinalExists) {
                    if (map == null) {
                        map = new HashMap<Long, Boolean>();
                        result.put(oid, map);
                    }
                    map.put(domainId, isFinal);
                } else if (map != null) {
                    map.remove(domainId);
                    if (map.isEmpty()) {
                        result.remove(oid);
                    }
                }
            }
        }, args);
        return result;
    }

    /**
     * Builds oid -> domain id -> (index -> values) across all domains. Priorities of
     * isFwRulesTable oids are rewritten by updateRuleLevel as in queryTableRows, so keys here
     * match those of getDomainPolicies.
     */
    private Map<String, Map<Long, Map<List<String>, List<String>>>> queryTableRowsOverriding(Collection<Integer> oidIds, Long userId) {
        final Gson gson = new Gson();
        final Map<String, Map<Long, Map<List<String>, List<String>>>> result = new HashMap<String, Map<Long, Map<List<String>, List<String>>>>();
        String queryTableRows =
                "SELECT oid_id, rows.domain_id, index_fields, value_fields, parent_path " +
                        "FROM policy_table_rows rows " +
                        "JOIN domain_tree ON domain_tree.id = rows.domain_id " +
                        (oidIds != null ? "JOIN TABLE (oid_id_in INT=?) ON oid_id = oid_id_in " : "") +
                        "WHERE user_id IN (?, ?) " +
                        "ORDER BY oid_id, index_fields, parent_path, user_id";
        Object[] args = oidIds != null
                ? new Object[]{oidIds.toArray(), BuiltinUser.FSPMS.getUserId(), userId}
                : new Object[]{BuiltinUser.FSPMS.getUserId(), userId};
        dbOperations.getJdbcOperations().query(queryTableRows, new RowCallbackHandler() {
            public void processRow(ResultSet rs) throws SQLException {
                String oid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(rs.getInt("oid_id")));
                Long domainId = LongUtils.asLong(rs.getLong("domain_id"));

                String value = rs.getString("value_fields");
                String nodePath = rs.getString("parent_path");
                Map<Long, Map<List<String>, List<String>>> map = result.get(oid);
                Map<List<String>, List<String>> tableRows = map != null ? map.get(domainId) : null;

                List<String> indexes = DbPolicyUtils.deserializeStrings(gson, rs.getString("index_fields"));
                if (PolicyUtils.isFwRulesTable(oid)) {
                    String rulePriority = indexes.get(1);
                    indexes.remove(1);
                    indexes.add(1, updateRuleLevel(rulePriority, nodePath));
                }

                if (!StringUtils.isNullOrEmpty(value)) {
                    if (map == null) {
                        map = new HashMap<Long, Map<List<String>, List<String>>>();
                        result.put(oid, map);
                    }
                    if (tableRows == null) {
                        tableRows = new HashMap<List<String>, List<String>>();
                        map.put(domainId, tableRows);
                    }
                    List<String> values = DbPolicyUtils.deserializeStrings(gson, value);
                    tableRows.put(indexes, values);
                } else if (map != null) {
                    // An empty value is a marker: it removes its index from that domain's rows,
                    // drops the domain once it has no rows, and drops the oid once no domain is
                    // left.
                    if (tableRows != null) {
                        tableRows.remove(indexes);
                        if (tableRows.isEmpty()) {
                            map.remove(domainId);
                        }
                    }
                    if (map.isEmpty()) {
                        result.remove(oid);
                    }
                }
            }
        }, args);
        return result;
    }

    /**
     * Records value as the caller's pending setting for one domain and oid, registering the oid in
     * the dictionary if it is new; the active row stays as it is until distribute. An existing
     * pending row is updated only when its value differs, which also overwrites a NULL marker
     * because equals(null) is false. With no pending row, queryForObject throws
     * EmptyResultDataAccessException and a row is inserted instead.
     */
    @Override
    public void setLeafSetting(final long domainId, final String oid, final String value) {
        AssertUtils.checkParamIsNotNull(oid);
        AssertUtils.checkParamIsNotNull(value);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "setting policy leaf settings", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        // The returned paths are not used here; the same call precedes the writes
                        // of every per-domain edit method in this class.
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.registerNewOids(Arrays.asList(oid)).get(oid);
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        try {
                            String oldLeafSetting = dbOperations.queryForObject(
                                    "SELECT value FROM policy_settings WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                    String.class, domainIdObj, oidId, userId);
                            if (!value.equals(oldLeafSetting)) {
                                dbOperations.update(
                                        "UPDATE policy_settings SET value = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                        value, domainIdObj, oidId, userId);
                            }
                        } catch (EmptyResultDataAccessException ignored) {
                            insertPolicySetting(domainIdObj, oidId, userId, value);
                        }
                    }
                }));
    }

    /**
     * Inserts one row owned by userId; the clear methods pass a null value to create a
     * pending-removal marker.
     */
    private void insertPolicySetting(Long domainIdObj, Integer oidId, Long userId, String value) {
        dbOperations.createInsert().withTableName("policy_settings").execute(
                FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj), FCollections.entry("oid_id", oidId),
                        FCollections.entry("user_id", userId), FCollections.entry("value", value)));
    }

    /**
     * Sets the caller's pending final flag for one oid in its own transaction;
     * setFinalInTransaction does the update-or-insert.
     */
    public void setFinal(final long domainId, final String oid, final boolean value) {
        AssertUtils.checkParamIsNotNull(oid);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "setting policy final", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        setFinalInTransaction(domainId, oid, value, userId);
                    }
                }));
    }

    /**
     * All oids share one transaction, so an exception on any oid also rolls back the flags already
     * written for the others. Oids accepted by GroupFinalExclusionOidFilter are skipped without
     * notice.
     */
    public void setFinal(final long domainId, final List<String> oids, final boolean value) {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "setting policy final", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        for (String oid : oids) {
                            if (!GroupFinalExclusionOidFilter.isOidExcludedFromGroupFinal(oid)) {
                                setFinalInTransaction(domainId, oid, value, userId);
                            }
                        }
                    }
                }));
    }

    /**
     * Same update-or-insert pattern as setLeafSetting on policy_restrictions; a stored NULL marker
     * reads back as null and is then overwritten by the update.
     */
    private void setFinalInTransaction(long domainId, String oid, boolean value, Long userId) {
        Long domainIdObj = LongUtils.asLong(domainId);
        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

        Integer oidId = oidDictionary.registerNewOids(Arrays.asList(oid)).get(oid);

        // Boxed so that equals can compare it against a stored flag that may be null.
        Boolean valueObj = value;
        try {
            Boolean oldFinalValue = dbOperations.queryForObject(
                    "SELECT final FROM policy_restrictions WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                    Boolean.class, domainIdObj, oidId, userId);
            if (!valueObj.equals(oldFinalValue)) {
                dbOperations.update(
                        "UPDATE policy_restrictions SET final = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                        valueObj, domainIdObj, oidId, userId);
            }
        } catch (EmptyResultDataAccessException ignored) {
            insertPolicyRestriction(domainIdObj, oidId, userId, valueObj);
        }
    }

    private void insertPolicyRestriction(Long domainIdObj, Integer oidId, Long userId, Boolean valueObj) {
        dbOperations.createInsert().withTableName("policy_restrictions").execute(
                FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj), FCollections.entry("oid_id", oidId),
                        FCollections.entry("user_id", userId), FCollections.entry("final", valueObj)));
    }

    /**
     * Clears both the pending value and the pending final flag; clearFinal passes false to clear
     * only the flag.
     */
    public void clear(final long domainId, final String oid) {
        clear(domainId, oid, true);
    }

    /**
     * Clears the caller's pending settings, table rows and final flags for every oid below oid in
     * one domain, and writes NULL markers where an active value exists so distribute removes it.
     * The oid held in pmsAddressOidId is excluded for settings and finals.
     */
    public void clearRecursively(final long domainId, final String oid) {
        AssertUtils.checkParamIsNotNull(oid);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "clearing policy recursively", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        // If this yields null, the SQL guard "? IS NULL OR oid_id <> ?" excludes
                        // nothing, and the equals checks in the loops below are always false.
                        Integer pmsAddressOidId = oidDictionary.mapOidToId("1.3.6.1.4.1.2213.11.1.14.4.2.1");
                        // The ".%" pattern matches descendants only: for "1.2" it matches "1.2.3"
                        // but neither "1.2" itself nor "1.23".
                        String oidPattern = oid + ".%";
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

                        // Candidate oid ids are collected before the delete, from rows of any
                        // domain and user, so that each can afterwards be checked for an active
                        // row in this domain.
                        List<Map<String, Object>> oids = dbOperations.queryForList(
                                "SELECT DISTINCT oid_id FROM policy_settings AS ps LEFT JOIN oid_dictionary AS od ON ps.oid_id = od.id WHERE od.oid LIKE ?", oidPattern);

                        dbOperations.update(
                                "DELETE from policy_settings " +
                                        "WHERE domain_id = ? " +
                                        "AND oid_id IN (SELECT oid_id FROM policy_settings AS ps LEFT JOIN oid_dictionary AS od ON ps.oid_id = od.id WHERE od.oid LIKE ?) " +
                                        "AND (? IS NULL OR oid_id <> ?) " +
                                        "AND user_id = ?",
                                domainIdObj, oidPattern, pmsAddressOidId, pmsAddressOidId, userId);

                        // A marker is inserted only where BuiltinUser.FSPMS owns a row for this
                        // domain and oid; oids without an active value are simply left cleared.
                        for (Map<String, Object> val : oids) {
                            Integer settingOidId = (Integer) val.get("oid_id");
                            if (!settingOidId.equals(pmsAddressOidId) && overriddenActiveLeafSettingExists(domainIdObj, settingOidId)) {
                                insertPolicySetting(domainIdObj, (Integer) val.get("oid_id"), userId, null);
                            }
                        }
                        // Table rows get no pmsAddressOidId exception: all pending rows below oid
                        // are deleted, then the statement below copies each active row's index as
                        // a NULL-valued row of the caller.
                        dbOperations.update(
                                "DELETE from policy_table_rows " +
                                        "WHERE domain_id = ? " +
                                        "AND oid_id IN (SELECT oid_id FROM policy_table_rows AS ptr LEFT JOIN oid_dictionary AS od ON ptr.oid_id = od.id WHERE od.oid LIKE ?) " +
                                        "AND user_id = ?",
                                domainIdObj, oidPattern, userId);

                        dbOperations.getNamedParameterJdbcOperations().update(
                                "INSERT INTO policy_table_rows " +
                                        "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                                        "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                                        "FROM policy_table_rows " +
                                        "WHERE domain_id = :domain_id " +
                                        "AND oid_id IN (SELECT oid_id FROM policy_table_rows AS ptr LEFT JOIN oid_dictionary AS od ON ptr.oid_id = od.id WHERE od.oid LIKE :oid_id) " +
                                        "AND user_id = :pms_user_id",
                                FCollections.asMap(FCollections.entry("user_id", userId), FCollections.entry("domain_id", domainIdObj),
                                        FCollections.entry("oid_id", oidPattern), FCollections.entry("pms_user_id", BuiltinUser.FSPMS.getUserId())));

                        // Same collect, delete and re-mark sequence for final flags.
                        oids = dbOperations.queryForList("SELECT DISTINCT oid_id FROM policy_restrictions AS ps LEFT JOIN oid_dictionary AS od ON ps.oid_id = od.id WHERE od.oid LIKE ?", oidPattern);
                        dbOperations.update(
                                "DELETE from policy_restrictions " +
                                        "WHERE domain_id = ? " +
                                        "AND oid_id IN (SELECT oid_id FROM policy_restrictions AS pr LEFT JOIN oid_dictionary AS od ON pr.oid_id = od.id WHERE od.oid LIKE ?) " +
                                        "AND (? IS NULL OR oid_id <> ?) " +
                                        "AND user_id = ?",
                                domainIdObj, oidPattern, pmsAddressOidId, pmsAddressOidId, userId);
                        for (Map<String, Object> val : oids) {
                            Integer oidId = (Integer) val.get("oid_id");
                            if (!oidId.equals(pmsAddressOidId) && overriddenActiveRestrictionExists(domainIdObj, oidId)) {
                                insertPolicyRestriction(domainIdObj, oidId, userId, null);
                            }
                        }
                    }
                }));
    }

    public void clearFinal(long domainId, String oid) {
        clear(domainId, oid, false);
    }

    /**
     * Deletes the caller's pending rows for one domain and oid and, where an active row exists,
     * inserts a NULL marker so the next distribute removes that active value. With clearValue
     * false only the final flag is touched. An oid missing from the dictionary has no rows, so
     * nothing happens.
     */
    private void clear(final long domainId, final String oid, final boolean clearValue) {
        AssertUtils.checkParamIsNotNull(oid);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "clearing policy", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.mapOidToId(oid);
                        if (oidId != null) {
                            Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

                            if (clearValue) {
                                dbOperations.update(
                                        "DELETE from policy_settings WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                        domainIdObj, oidId, userId);
                                if (overriddenActiveLeafSettingExists(domainIdObj, oidId)) {
                                    insertPolicySetting(domainIdObj, oidId, userId, null);
                                }
                                dbOperations.update(
                                        "DELETE from policy_table_rows WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                        domainIdObj, oidId, userId);
                                // Copies every active row's index as a NULL-valued row of the
                                // caller, which marks each active row of the table for removal.
                                dbOperations.getNamedParameterJdbcOperations().update(
                                        "INSERT INTO policy_table_rows " +
                                                "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                                                "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                                                "FROM policy_table_rows " +
                                                "WHERE domain_id = :domain_id " +
                                                "AND oid_id = :oid_id " +
                                                "AND user_id = :pms_user_id",
                                        FCollections.asMap(FCollections.entry("user_id", userId), FCollections.entry("domain_id", domainIdObj),
                                                FCollections.entry("oid_id", oidId), FCollections.entry("pms_user_id", BuiltinUser.FSPMS.getUserId())));
                            }
                            dbOperations.update(
                                    "DELETE from policy_restrictions WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                    domainIdObj, oidId, userId);

                            if (overriddenActiveRestrictionExists(domainIdObj, oidId)) {
                                insertPolicyRestriction(domainIdObj, oidId, userId, null);
                            }
                        }
                    }
                }));
    }

    private boolean overriddenActiveRestrictionExists(Long domainIdObj, Integer oidId) {
        return overriddenRowsExistsInTable(domainIdObj, oidId, "policy_restrictions");
    }

    private boolean overriddenActiveLeafSettingExists(Long domainId, Integer oidId) {
        return overriddenRowsExistsInTable(domainId, oidId, "policy_settings");
    }

    /**
     * True when BuiltinUser.FSPMS owns at least one row for this domain and oid in tableName,
     * meaning there is an active value that a pending clear must mask. Both callers pass literal
     * table names, which are concatenated into the SQL.
     */
    private boolean overriddenRowsExistsInTable(Long domainId, Integer oidId, String tableName) {
        int rows = dbOperations.queryForInt(
                "SELECT COUNT(*) FROM " + tableName + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                domainId, oidId, BuiltinUser.FSPMS.getUserId());
        return rows > 0;
    }

    /**
     * Makes domainId's value win in each of its strict descendants: there the caller's pending
     * rows for the oid are deleted and a NULL marker is inserted for every active row, so after
     * distribute the descendants inherit. Rows of domainId itself are untouched, and settings,
     * finals and table rows are handled alike.
     */
    @Override
    public void force(final long domainId, final String oid) {
        AssertUtils.checkParamIsNotNull(oid);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "forcing policy", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);
                        Integer oidId = oidDictionary.mapOidToId(oid);
                        if (oidId == null) {
                            return;
                        }
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

                        // Descendant selection, worked: for parent id 5 with parent_path "1/" the
                        // pattern is "1/5/%", matching every domain whose parent_path starts there
                        // (children and deeper) but not the parent.
                        dbOperations.update(
                                "DELETE from policy_settings " +
                                        "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                                        "AND oid_id = ? AND user_id = ?", domainIdObj, oidId, userId);
                        // Runs after the delete, so each matching descendant is left with the
                        // marker as its only pending row for this oid. Arguments: caller id, oid
                        // id, active user id, parent domain id.
                        dbOperations.update(
                                "INSERT INTO policy_settings " +
                                        "(domain_id, oid_id, user_id, value) " +
                                        "SELECT domain_id , oid_id, ?, NULL FROM policy_settings " +
                                        "WHERE oid_id = ? AND user_id = ? AND domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) ", userId, oidId, BuiltinUser.FSPMS.getUserId(), domainIdObj);

                        dbOperations.update(
                                "DELETE from policy_restrictions " +
                                        "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                                        "AND oid_id = ? AND user_id = ?", domainIdObj, oidId, userId);
                        dbOperations.update(
                                "INSERT INTO policy_restrictions " +
                                        "(domain_id, oid_id, user_id, final) " +
                                        "SELECT domain_id , oid_id, ?, NULL FROM policy_restrictions " +
                                        "WHERE oid_id = ? AND user_id = ? AND domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) ", userId, oidId, BuiltinUser.FSPMS.getUserId(), domainIdObj);

                        doForceTableRows(domainIdObj, oidId, null);

                    }
                }));
    }

    /**
     * Same steps as force, for every dictionary oid whose string starts with oid (pattern oid +
     * "%", which includes oid itself), and without requiring oid to be registered.
     */
    public void forceRecursively(final long domainId, final String oid) {
        AssertUtils.checkParamIsNotNull(oid);
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "forcing policy recursively", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

                        dbOperations.update(
                                "DELETE from policy_settings " +
                                        "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                                        "AND oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE ?) AND user_id = ?", domainIdObj, oid + "%", userId);
                        dbOperations.update(
                                "INSERT INTO policy_settings " +
                                        "(domain_id, oid_id, user_id, value) " +
                                        "SELECT domain_id , oid_id, ?, NULL FROM policy_settings " +
                                        "WHERE oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE ?) AND user_id = ? AND domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) ", userId, oid + "%", BuiltinUser.FSPMS.getUserId(), domainIdObj);

                        dbOperations.update(
                                "DELETE from policy_restrictions " +
                                        "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                                        "AND oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE ?)  AND user_id = ?", domainIdObj, oid + "%", userId);
                        dbOperations.update(
                                "INSERT INTO policy_restrictions " +
                                        "(domain_id, oid_id, user_id, final) " +
                                        "SELECT domain_id , oid_id, ?, NULL FROM policy_restrictions " +
                                        "WHERE oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE ?) AND user_id = ? AND domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = ? AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) ", userId, oid + "%", BuiltinUser.FSPMS.getUserId(), domainIdObj);

                        doForceTableRowsRecursively(domainIdObj, oid, null);
                    }
                }));
    }

    /**
     * Adds rows as the caller's pending table rows. A duplicate key makes the callback roll back
     * and return false, and the method then throws RowAlreadyExistsException after the transaction
     * has ended.
     */
    public void addTableRows(final long domainId, final String oid, final Map<List<String>, List<String>> rows) throws RowAlreadyExistsException {
        AssertUtils.checkParamIsNotNull(oid);
        boolean isCompleted = dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Boolean>(logger, "adding policy table row settings", new TransactionCallback<Boolean>() {
                    public Boolean doInTransaction(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.registerNewOids(Arrays.asList(oid)).get(oid);

                        Gson gson = new Gson();
                        try {
                            // Only the caller's NULL markers at the new indexes are deleted, so
                            // rows the caller cleared earlier can be added again; pending rows
                            // that carry values are kept.
                            dbOperations.getNamedParameterJdbcOperations().update(
                                    "DELETE FROM policy_table_rows WHERE domain_id = :domain_id AND oid_id = :oid_id AND user_id = :user_id AND value_fields IS NULL AND index_fields IN (:index_field_set) ",
                                    FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj), FCollections.entry("oid_id", oidId),
                                            FCollections.entry("user_id", AuthUtils.getAuthenticatedUserId(dbOperations)),
                                            FCollections.entry("index_field_set", DbPolicyUtils.serializeIndexesToJson(gson, rows.keySet()))));

                            dbOperations.batchUpdate(
                                    "INSERT INTO policy_table_rows (domain_id, oid_id, user_id, index_fields, value_fields) VALUES (?, ?, ?, ?, ?)",
                                    getRows(gson, domainId, oidId, rows));
                        } catch (DuplicateKeyException ignored) {
                            // Marking the transaction rollback-only undoes the delete above as
                            // well, so nothing stays committed.
                            status.setRollbackOnly();
                            return Boolean.FALSE;
                        }
                        return Boolean.TRUE;
                    }
                }));
        // False means the callback rolled back on a duplicate key.
        if (!isCompleted) {
            throw new RowAlreadyExistsException();
        }
    }

    /**
     * Replaces the caller's pending rows at oldRowsIndexFields with newRows. Worked example with
     * old {A, B} and new {B, C}: pending A and B are deleted, the set shrinks to {A}, an active
     * row at A gets a NULL marker, markers at B and C are deleted, and B and C are inserted with
     * their values. A duplicate key rolls all of it back and surfaces as
     * RowAlreadyExistsException.
     */
    public void replaceTableRows(final long domainId, final String oid, final Set<List<String>> oldRowsIndexFields, final Map<List<String>, List<String>> newRows) throws RowAlreadyExistsException {
        AssertUtils.checkParamIsNotNull(oid);
        AssertUtils.checkParamIsNotNull(oldRowsIndexFields);
        AssertUtils.checkParamIsNotNull(newRows);
        boolean isCompleted = dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Boolean>(logger, "replacing policy table row settings", new TransactionCallback<Boolean>() {
                    public Boolean doInTransaction(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.registerNewOids(Arrays.asList(oid)).get(oid);
                        Gson gson = new Gson();
                        try {
                            dbOperations.batchUpdate(
                                    "DELETE policy_table_rows WHERE domain_id = ? AND oid_id = ? AND index_fields = ? AND user_id = ?",
                                    getRowsKeyFields(gson, domainId, oidId, oldRowsIndexFields));

                            // Mutates the caller's set: indexes reused by newRows need no removal
                            // marker, since the new rows take their place.
                            oldRowsIndexFields.removeAll(newRows.keySet());

                            Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                            dbOperations.getNamedParameterJdbcOperations().update(
                                    "INSERT INTO policy_table_rows " +
                                            "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                                            "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                                            "FROM policy_table_rows " +
                                            "WHERE domain_id = :domain_id " +
                                            "AND oid_id = :oid_id " +
                                            "AND user_id = :pms_user_id " +
                                            "AND index_fields IN (:index_field_set)",
                                    FCollections.asMap(FCollections.entry("user_id", userId), FCollections.entry("domain_id", domainIdObj),
                                            FCollections.entry("oid_id", oidId), FCollections.entry("pms_user_id", BuiltinUser.FSPMS.getUserId()),
                                            FCollections.entry("index_field_set", DbPolicyUtils.serializeIndexesToJson(gson, oldRowsIndexFields))));

                            dbOperations.getNamedParameterJdbcOperations().update(
                                    "DELETE FROM policy_table_rows " +
                                            "WHERE domain_id = :domain_id " +
                                            "AND oid_id = :oid_id " +
                                            "AND user_id = :user_id " +
                                            "AND value_fields IS NULL " +
                                            "AND index_fields IN (:index_field_set) ",
                                    FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj), FCollections.entry("oid_id", oidId),
                                            FCollections.entry("user_id", userId),
                                            FCollections.entry("index_field_set", DbPolicyUtils.serializeIndexesToJson(gson, newRows.keySet()))));

                            dbOperations.batchUpdate(
                                    "INSERT INTO policy_table_rows (domain_id, oid_id, user_id, index_fields, value_fields) VALUES (?, ?, ?, ?, ?)",
                                    getRows(gson, domainId, oidId, newRows));
                        } catch (DuplicateKeyException ignored) {
                            status.setRollbackOnly();
                            return Boolean.FALSE;
                        }
                        return Boolean.TRUE;
                    }
                }));
        if (!isCompleted) {
            throw new RowAlreadyExistsException();
        }
    }

    /**
     * One argument array per row, in the INSERT column order domain, oid, user, index, values; the
     * authenticated user id is looked up again for each row.
     */
    private List<Object[]> getRows(Gson gson, long domainId, Integer oidId, Map<List<String>, List<String>> rows) {
        List<Object[]> rowFieldsList = new ArrayList<Object[]>();
        for (Map.Entry<List<String>, List<String>> entry : rows.entrySet()) {
            rowFieldsList.add(new Object[]{LongUtils.asLong(domainId), oidId,
                    AuthUtils.getAuthenticatedUserId(dbOperations),
                    DbPolicyUtils.serializeStrings(gson, entry.getKey()),
                    DbPolicyUtils.serializeStrings(gson, entry.getValue())});
        }
        return rowFieldsList;
    }

    /**
     * Argument order domain, oid, index, user follows the placeholders of the DELETE in
     * replaceTableRows.
     */
    private List<Object[]> getRowsKeyFields(Gson gson, long domainId, Integer oidId, Set<List<String>> oldRowsIndexValues) {
        List<Object[]> rowKeyFieldsList = new ArrayList<Object[]>();
        for (List<String> indexValues : oldRowsIndexValues) {
            rowKeyFieldsList.add(new Object[]{LongUtils.asLong(domainId), oidId,
                    DbPolicyUtils.serializeStrings(gson, indexValues), AuthUtils.getAuthenticatedUserId(dbOperations)});
        }
        return rowKeyFieldsList;
    }

    /**
     * Removes the caller's pending rows at the given indexes and masks active rows at those
     * indexes with NULL markers. An empty set returns before any transaction starts; an
     * unregistered oid does nothing.
     */
    public void clearTableRows(final long domainId, final String oid, final Set<List<String>> indexes) {
        AssertUtils.checkParamIsNotNull(oid);
        if (indexes.size() == 0) {
            return;
        }
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "clearing table rows", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.mapOidToId(oid);
                        if (oidId != null) {
                            List<String> serializedIndexes = DbPolicyUtils.serializeIndexesToJson(new Gson(), indexes);
                            Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                            dbOperations.getNamedParameterJdbcOperations().update(
                                    "DELETE FROM policy_table_rows " +
                                            "WHERE domain_id = :domain_id " +
                                            "AND oid_id = :oid_id " +
                                            "AND user_id = :user_id " +
                                            "AND index_fields IN (:index_field_set)",
                                    FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj), FCollections.entry("oid_id", oidId),
                                            FCollections.entry("user_id", userId),
                                            FCollections.entry("index_field_set", serializedIndexes)));

                            dbOperations.getNamedParameterJdbcOperations().update(
                                    "INSERT INTO policy_table_rows " +
                                            "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                                            "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                                            "FROM policy_table_rows " +
                                            "WHERE domain_id = :domain_id " +
                                            "AND oid_id = :oid_id " +
                                            "AND user_id = :pms_user_id " +
                                            "AND index_fields IN (:index_field_set)",
                                    FCollections.asMap(FCollections.entry("user_id", userId), FCollections.entry("domain_id", domainIdObj),
                                            FCollections.entry("oid_id", oidId), FCollections.entry("pms_user_id", BuiltinUser.FSPMS.getUserId()),
                                            FCollections.entry("index_field_set", serializedIndexes)));
                        }
                    }
                }));
    }

    /**
     * Like force, limited to one table oid and the given indexes; an empty set returns before any
     * transaction starts.
     */
    public void forceTableRows(final long domainId, final String oid, final Set<List<String>> indexes) {
        AssertUtils.checkParamIsNotNull(oid);
        AssertUtils.checkParamIsNotNull(indexes);
        if (indexes.isEmpty()) {
            return;
        }
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "forcing table rows", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long domainIdObj = LongUtils.asLong(domainId);
                        dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);

                        Integer oidId = oidDictionary.mapOidToId(oid);
                        if (oidId == null) {
                            return;
                        }

                        doForceTableRows(domainIdObj, oidId, indexes);
                    }
                }));
    }

    /**
     * Shared by force (indexes null, so all rows of the oid) and forceTableRows (only the given
     * indexes). In every strict descendant of domainIdObj it deletes the caller's rows and then
     * inserts a NULL-valued copy of each active row, so distribute removes those active rows.
     */
    private void doForceTableRows(Long domainIdObj, Integer oidId, Set<List<String>> indexes) {
        String sqlDeleteUserRows = "DELETE FROM policy_table_rows " +
                "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = :domain_id AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                "AND oid_id = :oid_id " +
                "AND user_id = :user_id";
        String sqlSuppressActiveRows = "INSERT INTO policy_table_rows " +
                "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                "FROM policy_table_rows " +
                "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = :domain_id AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                "AND oid_id = :oid_id " +
                "AND user_id = :pms_user_id";

        // Copied into a HashMap so that index_field_set and pms_user_id can be added afterwards.
        Map<String, Object> sqlParams = new HashMap<String, Object>(FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj),
                FCollections.entry("oid_id", oidId), FCollections.entry("user_id", AuthUtils.getAuthenticatedUserId(dbOperations))));
        if (indexes != null) {
            sqlDeleteUserRows += " AND index_fields IN (:index_field_set)";
            sqlSuppressActiveRows += " AND index_fields IN (:index_field_set)";
            List<String> serializedIndexes = DbPolicyUtils.serializeIndexesToJson(new Gson(), indexes);
            sqlParams.put("index_field_set", serializedIndexes);
        }

        dbOperations.getNamedParameterJdbcOperations().update(sqlDeleteUserRows, sqlParams);
        // pms_user_id is referenced only by the second statement.
        sqlParams.put("pms_user_id", BuiltinUser.FSPMS.getUserId());
        dbOperations.getNamedParameterJdbcOperations().update(sqlSuppressActiveRows, sqlParams);
    }

    /**
     * Same two statements as doForceTableRows, selecting oids by the dictionary pattern oid + "%"
     * instead of a single id.
     */
    private void doForceTableRowsRecursively(Long domainIdObj, String oid, Set<List<String>> indexes) {
        String sqlDeleteUserRows = "DELETE FROM policy_table_rows " +
                "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = :domain_id AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                "AND oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE :oid_id) " +
                "AND user_id = :user_id";
        String sqlSuppressActiveRows = "INSERT INTO policy_table_rows " +
                "(domain_id, oid_id, user_id, index_fields, value_fields) " +
                "SELECT domain_id, oid_id, :user_id, index_fields, NULL " +
                "FROM policy_table_rows " +
                "WHERE domain_id IN (SELECT sub.id FROM domain_tree sub JOIN domain_tree parent ON parent.id = :domain_id AND sub.parent_path LIKE CONCAT (parent.parent_path, parent.id, '/', '%')) " +
                "AND oid_id IN (SELECT id FROM oid_dictionary WHERE oid LIKE :oid_id) " +
                "AND user_id = :pms_user_id";

        Map<String, Object> sqlParams = new HashMap<String, Object>(FCollections.asMap(FCollections.entry("domain_id", (Object) domainIdObj),
                FCollections.entry("oid_id", oid + "%"), FCollections.entry("user_id", AuthUtils.getAuthenticatedUserId(dbOperations))));
        if (indexes != null) {
            sqlDeleteUserRows += " AND index_fields IN (:index_field_set)";
            sqlSuppressActiveRows += " AND index_fields IN (:index_field_set)";
            List<String> serializedIndexes = DbPolicyUtils.serializeIndexesToJson(new Gson(), indexes);
            sqlParams.put("index_field_set", serializedIndexes);
        }
        dbOperations.getNamedParameterJdbcOperations().update(sqlDeleteUserRows, sqlParams);
        sqlParams.put("pms_user_id", BuiltinUser.FSPMS.getUserId());
        dbOperations.getNamedParameterJdbcOperations().update(sqlSuppressActiveRows, sqlParams);
    }

    /**
     * Publishes every pending row of the authenticated user. In one transaction it validates the
     * merged view of each affected domain, folds settings, finals and table rows into the active
     * rows and bumps host counters. A validation failure is wrapped in the unchecked
     * CheckedExceptionWrapper so it can leave the callback, rolling the transaction back, and is
     * unwrapped below as PolicyValidationException.
     */
    public void distribute() throws PolicyValidationException {
        // Changes are collected during the transaction and logged only at the end of the method,
        // so a distribution that throws logs nothing.
        final PolicyAuditLogger auditLogger = new PolicyAuditLogger(AuthUtils.getAuthenticatedUserName());

        try {
            dbOperations.getTransactionOperations().execute(
                    new LoggingTransactionCallback<Object>(logger, "distributing policies", new TransactionCallbackWithoutResult() {
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                            // The active user owns no pending rows to publish.
                            AssertUtils.checkParam(!userId.equals(BuiltinUser.FSPMS.getUserId()), "User is required to distribute policies");

                            Map<Long, Set<String>> domainIdsToAffectedOidsMap = new HashMap<Long, Set<String>>();

                            // Validate the policies of every affected domain before distributing
                            List<Long> affectedDomains = getAffectedDomains(userId);
                            // Every domain is validated against the same copy of the loaded MIBs
                            // and its own product versions; getDomainPolicies reads as the caller,
                            // so validation sees the pending changes.
                            List<MIB> usedMibs = new ArrayList<MIB>(mibs.getMibs());
                            PolicyValidator validator = new PolicyValidator();
                            for (Long domainId : affectedDomains) {
                                try {
                                    DomainPolicies domainPolicies = getDomainPolicies(domainId);
                                    Map<String, Integer> productOidToProductVersionMap = domainTree.getDomainMibVersions(domainId, DomainTreeUtils.getProductOidsFromMibs(usedMibs));
                                    validator.validate(usedMibs, productOidToProductVersionMap, domainId, domainPolicies);
                                } catch (PolicyValidationException e) {
                                    throw new CheckedExceptionWrapper(e);
                                }
                            }

                            // All validations passed, start distributing
                            distributeLeafSettings(auditLogger, userId, domainIdsToAffectedOidsMap);
                            distributePolicyRestrictions(auditLogger, userId, domainIdsToAffectedOidsMap);
                            distributeTableRows(auditLogger, userId, domainIdsToAffectedOidsMap);
                            // The three distribute steps fill domainIdsToAffectedOidsMap, which
                            // this call reads, so the counter update has to come last.
                            increasePolicyCounters(domainIdsToAffectedOidsMap);
                        }
                    }));
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(PolicyValidationException.class);
            throw e;
        }
        // Runs after the transaction callback has returned and committed.
        dbOperations.update("CHECKPOINT SYNC");
        auditLogger.logPolicyChanges();
    }

    /**
     * Domains where the caller has at least one pending row in any of the three tables; the
     * numbered placeholder ?1 lets a single argument serve all three selects.
     */
    private List<Long> getAffectedDomains(Long userId) {
        return dbOperations.query(
                "SELECT DISTINCT domain_id FROM policy_settings WHERE user_id = ?1 " +
                        "UNION " +
                        "SELECT DISTINCT domain_id FROM policy_restrictions WHERE user_id = ?1 " +
                        "UNION " +
                        "SELECT DISTINCT domain_id FROM policy_table_rows WHERE user_id = ?1 ",
                new SingleColumnRowMapper<Long>(Long.class), userId);
    }

    /**
     * Joins each pending row of the caller to the active row at the same domain and oid. Per row:
     * no active value means insert one, both values present means update, an active value with a
     * pending NULL means delete the active row, and equal values leave the active side alone.
     * Changed rows are audit-logged and mark their component for counter bumps.
     */
    private void distributeLeafSettings(final PolicyAuditLogger auditLogger, final Long userId, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final List<Object[]> insertArgs = new ArrayList<Object[]>();
        final List<Object[]> updateArgs = new ArrayList<Object[]>();
        final List<Object[]> deleteArgs = new ArrayList<Object[]>();

        dbOperations.getJdbcOperations().query(
                "SELECT user_policy.domain_id AS domain_id, user_policy.oid_id AS oid_id, user_policy.value AS new_value, active_policy.value AS old_value " +
                        "FROM policy_settings AS user_policy " +
                        "LEFT JOIN policy_settings AS active_policy " +
                        "ON user_policy.domain_id = active_policy.domain_id AND user_policy.oid_id = active_policy.oid_id AND active_policy.user_id = ? " +
                        "WHERE user_policy.user_id = ?", new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet resultSet) throws SQLException {
                        Long domainId = (Long) resultSet.getObject("domain_id");
                        Integer oidId = (Integer) resultSet.getObject("oid_id");
                        String newValue = resultSet.getString("new_value");
                        String oldValue = resultSet.getString("old_value");
                        if (ObjectUtils.notEqual(oldValue, newValue)) {
                            Object[] args = new Object[]{newValue, domainId, oidId, BuiltinUser.FSPMS.getUserId()};
                            // oldValue null here implies newValue is non-null, since notEqual
                            // held; a NULL marker without an active row counts as equal and only
                            // its pending row is dropped.
                            if (oldValue == null) {
                                insertArgs.add(args);
                            } else if (newValue != null) {
                                // Active value exists and a new value is distributed: update the active row
                                updateArgs.add(args);
                            } else {
                                // Active value exists and the distributed value is cleared: delete the active row
                                deleteArgs.add(new Object[]{domainId, oidId, BuiltinUser.FSPMS.getUserId()});
                            }
                            String oid = oidDictionary.mapIdToOid(oidId);
                            auditLogger.addLeafSettingChanges(domainId, oid, oldValue, newValue);
                            addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid);
                        }
                        // The pending row is deleted in every case, also when nothing changed.
                        deleteArgs.add(new Object[]{domainId, oidId, userId});
                    }
                }, BuiltinUser.FSPMS.getUserId(), userId);

        // Insert arguments are ordered value, domain, oid, user, which matches both the INSERT
        // column list and the UPDATE placeholders; deleteArgs holds active-row deletions and
        // pending-row deletions together.
        dbOperations.batchUpdate("INSERT INTO policy_settings (value, domain_id, oid_id, user_id) VALUES (?, ?, ?, ?)", insertArgs);
        dbOperations.batchUpdate("UPDATE policy_settings SET value = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ?", updateArgs);
        dbOperations.batchUpdate("DELETE FROM policy_settings WHERE domain_id = ? AND oid_id = ? AND user_id = ?", deleteArgs);
    }

    /**
     * Same merge as distributeLeafSettings for final flags; wasNull converts each side to null,
     * true or false so a NULL marker and false stay distinct.
     */
    private void distributePolicyRestrictions(final PolicyAuditLogger auditLogger, final Long userId, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final List<Object[]> insertArgs = new ArrayList<Object[]>();
        final List<Object[]> updateArgs = new ArrayList<Object[]>();
        final List<Object[]> deleteArgs = new ArrayList<Object[]>();

        dbOperations.getJdbcOperations().query(
                "SELECT user_r.domain_id AS domain_id, user_r.oid_id AS oid_id, user_r.final AS new_value, active_r.final AS old_value " +
                        "FROM policy_restrictions AS user_r " +
                        "LEFT JOIN policy_restrictions AS active_r " +
                        "ON user_r.domain_id = active_r.domain_id AND user_r.oid_id = active_r.oid_id AND active_r.user_id = ? " +
                        "WHERE user_r.user_id = ?", new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet resultSet) throws SQLException {
                        Long domainId = (Long) resultSet.getObject("domain_id");
                        Integer oidId = (Integer) resultSet.getObject("oid_id");
                        boolean isFinal = resultSet.getBoolean("new_value");
                        Boolean newValue = resultSet.wasNull() ? null : isFinal;
                        isFinal = resultSet.getBoolean("old_value");
                        Boolean oldValue = resultSet.wasNull() ? null : isFinal;

                        if (ObjectUtils.notEqual(oldValue, newValue)) {
                            Object[] args = new Object[]{newValue, domainId, oidId, BuiltinUser.FSPMS.getUserId()};
                            if (oldValue == null) {
                                insertArgs.add(args);
                            } else if (newValue != null) {
                                // Active value exists and a new value is distributed: update the active row
                                updateArgs.add(args);
                            } else {
                                // Active value exists and the distributed value is cleared: delete the active row
                                deleteArgs.add(new Object[]{domainId, oidId, BuiltinUser.FSPMS.getUserId()});
                            }

                            String oid = oidDictionary.mapIdToOid(oidId);
                            auditLogger.addPolicyRestrictionChanges(domainId, oid, oldValue, newValue);
                            addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid);
                        }
                        deleteArgs.add(new Object[]{domainId, oidId, userId});
                    }
                }, BuiltinUser.FSPMS.getUserId(), userId);

        dbOperations.batchUpdate("INSERT INTO policy_restrictions (final, domain_id, oid_id, user_id) VALUES (?, ?, ?, ?)", insertArgs);
        dbOperations.batchUpdate("UPDATE policy_restrictions SET final = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ?", updateArgs);
        dbOperations.batchUpdate("DELETE FROM policy_restrictions WHERE domain_id = ? AND oid_id = ? AND user_id = ?", deleteArgs);
    }

    /**
     * Rows carrying values are published first; distributeClearingTableRows then handles markers,
     * and its query selects only pending rows with NULL values, so the two passes work on disjoint
     * pending rows.
     */
    private void distributeTableRows(final PolicyAuditLogger auditLogger, final Long userId, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        distributeTableRowsWithValues(auditLogger, userId, domainIdsToAffectedOidsMap);
        distributeClearingTableRows(auditLogger, userId, domainIdsToAffectedOidsMap);
    }

    /**
     * Publishes pending rows that carry values by moving them: a changed row is re-owned to
     * BuiltinUser.FSPMS by updating its user_id, and the active row it replaces is deleted by id.
     * A pending row equal to the active one is just deleted.
     */
    private void distributeTableRowsWithValues(final PolicyAuditLogger auditLogger, final Long userId, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final List<Long> updateArgs = new ArrayList<Long>();
        final List<Long> deleteArgs = new ArrayList<Long>();
        dbOperations.getJdbcOperations().query(
                "SELECT user_policy.id AS new_id, user_policy.domain_id AS domain_id, user_policy.oid_id AS oid_id, user_policy.index_fields, user_policy.value_fields AS new_value, active_policy.id AS old_id, active_policy.value_fields AS old_value " +
                        "FROM policy_table_rows AS user_policy " +
                        "LEFT JOIN policy_table_rows AS active_policy " +
                        "ON user_policy.domain_id = active_policy.domain_id AND user_policy.oid_id = active_policy.oid_id AND user_policy.index_fields = active_policy.index_fields AND active_policy.user_id = ? " +
                        "WHERE user_policy.user_id = ? and user_policy.value_fields IS NOT NULL", new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet resultSet) throws SQLException {
                        Long domainId = (Long) resultSet.getObject("domain_id");
                        Integer oidId = (Integer) resultSet.getObject("oid_id");
                        String newValue = resultSet.getString("new_value");
                        String oldValue = resultSet.getString("old_value");
                        String indexValue = resultSet.getString("index_fields");

                        Long newId = (Long) resultSet.getObject("new_id");
                        Long oldId = (Long) resultSet.getObject("old_id");
                        if (ObjectUtils.notEqual(oldValue, newValue)) {
                            // The user row becomes the active one; an existing active row is replaced
                            if (oldValue != null) {
                                deleteArgs.add(oldId);
                            }
                            updateArgs.add(newId);

                            String oid = oidDictionary.mapIdToOid(oidId);
                            auditLogger.addTableRowChanges(domainId, oid, oldValue, newValue, indexValue);
                            addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid);
                        } else {
                            deleteArgs.add(newId);
                        }
                    }
                }, BuiltinUser.FSPMS.getUserId(), userId);

        // Deletes run before the re-owning update, so a replaced active row is gone before the
        // pending row takes the active user id and no two active rows share a domain, oid and
        // index.
        dbOperations.getNamedParameterJdbcOperations().update(
                "DELETE FROM policy_table_rows WHERE id IN (:ids) ",
                FCollections.asMap(FCollections.entry("ids", deleteArgs)));

        dbOperations.getNamedParameterJdbcOperations().update(
                "UPDATE policy_table_rows SET user_id = :user_id WHERE id IN (:ids)",
                FCollections.asMap(FCollections.entry("user_id", BuiltinUser.FSPMS.getUserId()), FCollections.entry("ids", updateArgs)));
    }

    /**
     * Publishes pending NULL markers whose index has an active row with values: the active row and
     * the marker are both deleted, and the removal is audit-logged with a null new value.
     */
    private void distributeClearingTableRows(final PolicyAuditLogger auditLogger, final Long userId, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final List<Long> deleteArgs = new ArrayList<Long>();
        dbOperations.getJdbcOperations().query(
                "SELECT user_policy.id AS new_id, user_policy.domain_id AS domain_id, user_policy.oid_id AS oid_id, user_policy.index_fields, active_policy.id AS old_id, active_policy.value_fields AS old_value " +
                        "FROM policy_table_rows AS user_policy " +
                        "LEFT JOIN policy_table_rows AS active_policy " +
                        "ON user_policy.domain_id = active_policy.domain_id AND user_policy.oid_id = active_policy.oid_id AND user_policy.index_fields = active_policy.index_fields AND active_policy.user_id = ? " +
                        "WHERE user_policy.user_id = ? AND active_policy.value_fields IS NOT NULL AND user_policy.value_fields IS NULL", new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet resultSet) throws SQLException {

                        Long domainId = (Long) resultSet.getObject("domain_id");
                        Integer oidId = (Integer) resultSet.getObject("oid_id");
                        String oldValue = resultSet.getString("old_value");
                        String indexValue = resultSet.getString("index_fields");
                        Long newId = (Long) resultSet.getObject("new_id");
                        Long oldId = (Long) resultSet.getObject("old_id");

                        deleteArgs.add(oldId);
                        deleteArgs.add(newId);

                        String oid = oidDictionary.mapIdToOid(oidId);
                        auditLogger.addTableRowChanges(domainId, oid, oldValue, null, indexValue);
                        addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid);
                    }
                }, BuiltinUser.FSPMS.getUserId(), userId);

        dbOperations.getNamedParameterJdbcOperations().update(
                "DELETE FROM policy_table_rows WHERE id IN (:ids)",
                FCollections.asMap(FCollections.entry("ids", deleteArgs)));
    }

    /**
     * Cuts the oid with Oid.atLevel(7) and appends "2.4" to the result; returns null when atLevel
     * gives null, in which case addAffectedOid records no oid.
     * increasePolicyCountersForHostsHavingProductInstalled appends the same suffix to a product
     * oid.
     */
    private String getMibVersionOid(String oid) {
        Oid componentOid = new Oid(oid).atLevel(7);
        if (componentOid != null) {
            return new Oid(componentOid, "2.4").getNumberedString();
        }
        return null;
    }

    /**
     * The domain entry is created even when no oid can be derived, so increasePolicyCounters still
     * receives that domain; the set collapses oids that changed several times.
     */
    private void addAffectedOid(Map<Long, Set<String>> domainIdsToAffectedOidsMap, Long domainId, String oid) {
        Set<String> affectedOids = domainIdsToAffectedOidsMap.get(domainId);
        if (affectedOids == null) {
            affectedOids = new HashSet<String>();
            domainIdsToAffectedOidsMap.put(domainId, affectedOids);
        }

        String mibVersionOid = getMibVersionOid(oid);
        if (mibVersionOid != null) {
            affectedOids.add(mibVersionOid);
        }
    }

    /**
     * Bumps counters from the root domain with one affected oid, productOid plus ".2.4", the same
     * suffix getMibVersionOid appends.
     */
    @Override
    public void increasePolicyCountersForHostsHavingProductInstalled(final String productOid) {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "increasing policy counters", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        // Starting from the root domain covers every host
                        increasePolicyCounters(FCollections.asMap(FCollections.entry(LongUtils.asLong(domainTree.getRootDomainId()),
                                FCollections.<String>asSet(productOid + ".2.4"))));
                    }
                }));
    }

    /**
     * Does nothing for an empty map. Otherwise one UPDATE per domain runs in a batch, bound to the
     * domain's node path, the bpfOptimization flag and the ids of its affected oids as an array.
     */
    private void increasePolicyCounters(final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        if (!domainIdsToAffectedOidsMap.isEmpty()) {
            Map<Long, String> domainNodePaths = dbOperations.getDomainNodePaths(domainIdsToAffectedOidsMap.keySet(), true);

            List<Object[]> args = new ArrayList<Object[]>();
            for (Map.Entry<Long, Set<String>> entry : domainIdsToAffectedOidsMap.entrySet()) {
                Long domainId = entry.getKey();
                Set<String> mibVersionOidsOfAffectedComponents = entry.getValue();
                // Dictionary ids of the derived oids; the UPDATE below matches them against
                // status.oid_id.
                Collection<Integer> oidIds = oidDictionary.getIdToOidMap(mibVersionOidsOfAffectedComponents).keySet();
                args.add(new Object[]{domainNodePaths.get(domainId), bpfOptimization, oidIds.toArray()});
            }

            // Bumps the counter of every host below each domain; with BPF optimization and full status,
            // only hosts reporting a non-empty MIB version of an affected component are bumped
            dbOperations.batchUpdate(
                    "UPDATE domain_tree SET policy_counter = increase_policy_counter (policy_counter) " +
                            "WHERE host_identity IS NOT NULL " +
                            "AND policy_counter IS NOT NULL " +
                            "AND (node_path LIKE CONCAT (?, '%')) " +
                            "AND (full_status = false OR ? = false OR EXISTS (SELECT * FROM status WHERE status.domain_id = domain_tree.id AND oid_id IN (?) AND value <> ''))", args);
        }
    }

    /**
     * True when the caller has no pending row in any of the three tables; the active user is
     * rejected, since its rows are the active ones.
     */
    public boolean isDistributed() {
        return dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Boolean>(logger, "querying distributed state", new TransactionCallback<Boolean>() {
                    public Boolean doInTransaction(TransactionStatus status) {
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        AssertUtils.checkParam(!userId.equals(BuiltinUser.FSPMS.getUserId()));

                        return noUserChangesInPolicies(userId);
                    }
                }));
    }

    private boolean noUserChangesInPolicies(Long userId) {
        return noUserChangesIn("policy_settings", userId) &&
                noUserChangesIn("policy_restrictions", userId) &&
                noUserChangesIn("policy_table_rows", userId);
    }

    /**
     * The database evaluates count(*) = 0 into the Boolean; tableName is only one of the literals
     * passed by noUserChangesInPolicies.
     */
    private boolean noUserChangesIn(String tableName, Long userId) {
        return dbOperations.queryForObject("SELECT count(*) = 0 FROM " + tableName + " WHERE user_id = ?", Boolean.class, userId);
    }

    /**
     * Drops every pending row of the caller in all domains; active rows are untouched, so the
     * caller's view falls back to the distributed state.
     */
    public void discard() {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "discarding policy changes", new TransactionCallbackWithoutResult() {
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        AssertUtils.checkParam(!userId.equals(BuiltinUser.FSPMS.getUserId()));
                        dbOperations.update("DELETE FROM policy_settings WHERE user_id = ?", userId);
                        dbOperations.update("DELETE FROM policy_restrictions WHERE user_id = ?", userId);
                        dbOperations.update("DELETE FROM policy_table_rows WHERE user_id = ?", userId);
                    }
                }));
    }

    /**
     * Writes the file for one domain inside a transaction; the checked exceptions of
     * generatePolicyFileInTransaction leave the callback inside CheckedExceptionWrapper and are
     * rethrown as their own types, while any other wrapped exception propagates as the wrapper.
     */
    @Override
    public void generatePolicyFile(final long domainId, final String hostIdentity,
                                   final String bpfCounter, final boolean prettyFormat,
                                   final OutputStream out) throws PolicyFileGenerationException, IOException {
        AssertUtils.checkParamIsNotNull(out);
        try {
            dbOperations.getTransactionOperations().execute(
                    new LoggingTransactionCallback<Object>(logger, "generating policy file", new TransactionCallbackWithoutResult() {
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            try {
                                generatePolicyFileInTransaction(domainId, hostIdentity, bpfCounter, prettyFormat, out);
                            } catch (PolicyFileGenerationException e) {
                                throw new CheckedExceptionWrapper(e);
                            } catch (IOException e) {
                                throw new CheckedExceptionWrapper(e);
                            }
                        }
                    }));
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(PolicyFileGenerationException.class);
            e.rethrowIfIs(IOException.class);
            throw e;
        }
    }

    private void generatePolicyFileInTransaction(long domainId, String hostIdentity,
                                                 String bpfCounter, final boolean prettyFormat,
                                                 final OutputStream out) throws PolicyFileGenerationException, IOException {
        PolicyFileGenerator generator = new PolicyFileGenerator();
        // A null or empty hostIdentity gives an empty identity list.
        List<String> identities = !StringUtils.isNullOrEmpty(hostIdentity) ? Arrays.asList(hostIdentity) : (List<String>) Collections.<String>emptyList();
        Signature signer = createSigner();
        // Read as the authenticated user, so a caller with pending rows gets them in the file; as
        // BuiltinUser.FSPMS only active rows are read.
        DomainPolicies domainPolicies = getDomainPolicies(domainId);
        // A new list, so any change the version helper below makes to it stays out of the list
        // that mibs.getMibs() returned.
        List<MIB> usedMibs = new ArrayList<MIB>(mibs.getMibs());
        Map<String, Integer> productOidToProductVersionMap = bpfOptimization
                ? DomainTreeUtils.getDomainMibVersionsRemovingUnusedMibs(domainTree, domainId, usedMibs)
                : domainTree.getDomainMibVersions(domainId, DomainTreeUtils.getProductOidsFromMibs(usedMibs));
        // Filters are created anew on each call and bound to this domain.
        Map<String, PolicyTableRowFilter> oidToRowFilterMap = new HashMap<String, PolicyTableRowFilter>(FCollections.getHashMapCapacity(oidToRowFilterFactory.size()));
        for (Map.Entry<String, PolicyTableRowFilterFactory> entry : oidToRowFilterFactory.entrySet()) {
            oidToRowFilterMap.put(entry.getKey(), entry.getValue().createRowFilter(domainId));
        }
        try {
            generator.generate(
                    identities, bpfCounter, signer,
                    usedMibs, productOidToProductVersionMap,
                    domainPolicies, oidToRowFilterMap,
                    prettyFormat ? Indentation.TABS : Indentation.OFF,
                    prettyFormat, out);
        } catch (com.telteno.fspm.policy.file.PolicyFileGenerationException e) {
            // The generator's own exception type is converted into the API's
            // PolicyFileGenerationException.
            throw new PolicyFileGenerationException(e);
        }
    }

    /**
     * Returns a DSA Signature already initialized with the management private key. The key is read
     * while the security context holds an internal token with Users.INTERNAL_USER_ROLE; the
     * previous authentication is restored in finally, also when reading the key or initSign fails.
     * An InvalidKeyException becomes an unchecked RuntimeException.
     */
    private Signature createSigner() {
        Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));
            PrivateKey privateKey = managementKeys.getPrivateKey();
            Signature signer = SecurityUtils.getStandardSignature(SecurityUtils.SignatureAlgorithm.DSA);
            signer.initSign(privateKey);
            return signer;
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } finally {
            SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
        }
    }
}
