/*
 * Starts, cancels and reports per-domain operations that are stored as policy settings under two
 * OIDs derived from the operation OID: oid + ".1" holds the start value and oid + ".2" is the
 * acknowledgment looked up in the status table. Starting writes the next serial number as the
 * start setting and forces it, and cancelling deletes the current user's start setting on that
 * domain. Status combines two counts with a hierarchical query over the domain's subtree to choose
 * one of the OperationStatus states. Each method runs inside a transaction wrapped in a
 * LoggingTransactionCallback.
 */
package com.telteno.fspms.operations;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.api.operations.Operations;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.SerialNumbers;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.users.BuiltinUser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Implementation of {@link Operations}.
 */
public class OperationsImpl implements Operations {

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    private final DbOperations dbOperations;
    private final Policies policies;
    private final SerialNumbers serialNumbers;
    private final OidDictionary oidDictionary;

    /**
     * Constructor intended for Spring injection.
     *
     * @param dbOperations Database operations component
     * @param policies Policies component
     * @param serialNumber Serial numbers component
     * @param oidDictionary OID dictionary component
     */
    @Inject
    public OperationsImpl(final DbOperations dbOperations, final Policies policies, final SerialNumbers serialNumber, final OidDictionary oidDictionary) {

        this.dbOperations = dbOperations;
        this.policies = policies;
        this.serialNumbers = serialNumber;
        this.oidDictionary = oidDictionary;
    }

    @Override
    public void startOperation(final long domainId, final String oid) {

        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "starting operation", new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus status) {
                        String startOid = getStartOid(oid);

                        // The next serial number becomes the start value, so an acknowledgment
                        // equal to it can be matched to this start; the same domain and start OID
                        // are then passed to force.
                        policies.setLeafSetting(domainId, startOid, serialNumbers.getNextSerialNumber());
                        policies.force(domainId, startOid);
                        return null;
                    }
                }));
    }

    @Override
    public void cancelOperation(final long domainId, final String oid) {

        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "canceling operation", new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus status) {

                        String startOid = getStartOid(oid);
                        // Maps the start OID to its id, which the delete below needs, since
                        // policy_settings stores OID ids rather than OID strings.
                        Integer startValueOidId = oidDictionary.registerNewOids(Arrays.asList(startOid)).get(startOid);
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

                        // Only the current user's row on this exact domain is deleted; start
                        // settings of other users, or on ancestor domains, remain in place.
                        dbOperations.update("DELETE FROM policy_settings WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                                LongUtils.asLong(domainId), startValueOidId, userId);
                        return null;
                    }
                }));
    }

    @Override
    public OperationStatus getOperationStatus(final long domainId, final String oid) {
        return (OperationStatus) dbOperations.getTransactionOperations().execute
                (new LoggingTransactionCallback(logger, "canceling operation", new TransactionCallback<OperationStatus>() {
                    @Override
                    public OperationStatus doInTransaction(TransactionStatus status) {
                        Long domainIdLong = LongUtils.asLong(domainId);
                        String startOid = getStartOid(oid);
                        String ackOid = getAckOid(oid);
                        Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
                        // The domain's node path is used as a prefix to match the domain itself
                        // and all of its descendants in the queries below.
                        String nodePath = dbOperations.getDomainNodePaths(FCollections.asSet(domainIdLong), true).get(domainIdLong);
                        Map<String, Integer> oidToOidId = oidDictionary.registerNewOids(Arrays.asList(startOid, ackOid));

                        Integer startValueOidId = oidToOidId.get(startOid);
                        Integer ackValueOidId = oidToOidId.get(ackOid);

                        // check if current user has started operation for current domain
                        long count = dbOperations.queryForLong("SELECT COUNT(*) FROM policy_settings " +
                                "WHERE domain_id = ? AND oid_id = ? AND user_id = ? AND value Is NOT NULL",
                                new Object[]{LongUtils.asLong(domainId), startValueOidId, userId});
                        // Cancelling is offered only if the current user has a non-null start
                        // value on this exact domain; a start inherited from an ancestor does not
                        // enable it.
                        boolean isCancelEnabled = (count != 0);

                        // check if domain has connected hosts
                        count = dbOperations.queryForLong("SELECT COUNT(*) FROM domain_tree WHERE node_path LIKE CONCAT (?, '%') AND host_identity IS NOT NULL",
                                new Object[]{nodePath});

                        // With no hosts in the subtree, NO_HOSTS is returned whatever start
                        // settings exist.
                        if (count == 0) {
                            // no hosts
                            return new OperationStatus(OperationStatus.NO_HOSTS, isCancelEnabled);
                        }

                        // check start status
                        final Map<Long, StatusItem> items = new HashMap<Long, StatusItem>();
                        // Pairs every domain in the requested subtree with each start setting made
                        // by user 0 or the current user on that domain or one of its ancestors,
                        // attaches that domain's acknowledgment through a left join, keeps rows
                        // with a non-null start value and sorts them by start domain path. Since
                        // an ancestor's path is a prefix of a descendant's path, rows from deeper
                        // start domains come later in this order.
                        dbOperations.getNamedParameterJdbcOperations().query(
                                "SELECT hosts.id, hosts.user_id, hosts.max_node_path, " +
                                        "hosts.host_identity, hosts.started_on_domain_id, " +
                                        "hosts.value start_value, status.value ack_value " +
                                        "FROM" +
                                        "   (SELECT d2.id, nodes.max_node_path, nodes.started_on_domain_id, " +
                                        "             d2.node_path, d2.host_identity, p.oid_id, p.value, p.user_id " +
                                        "    FROM policy_settings p " +
                                        "    JOIN domain_tree d1 " +
                                        "          ON p.domain_id = d1.id AND p.oid_id = :startValueOidId " +
                                        "          AND p.user_id IN (0, :userId) " +
                                        "    JOIN domain_tree d2 " +
                                        "          ON d2.node_path LIKE CONCAT(d1.node_path, '%') " +
                                        "          AND d2.node_path LIKE CONCAT(:nodePath, '%') " +
                                        "    JOIN ( SELECT d2.id, p.user_id, " +
                                        "                MAX (d1.node_path) max_node_path, d1.id started_on_domain_id " +
                                        "          FROM policy_settings p " +
                                        "          JOIN domain_tree d1 " +
                                        "               ON p.domain_id = d1.id AND p.oid_id = :startValueOidId " +
                                        "                AND p.user_id IN (0, :userId)" +
                                        "          JOIN domain_tree d2 " +
                                        "               ON d2.node_path LIKE CONCAT(d1.node_path, '%') " +
                                        "               AND d2.node_path LIKE CONCAT(:nodePath, '%') " +
                                        "               GROUP BY d2.id, p.user_id, d1.id" +
                                        "            ) AS nodes ON d1.node_path = nodes.max_node_path " +
                                        "            AND nodes.id = d2.id " +
                                        "            AND p.user_id = nodes.user_id" +
                                        "   ) AS hosts " +
                                        "LEFT JOIN status ON status.domain_id = hosts.id " +
                                        "AND status.oid_id = :ackValueOidId " +
                                        "WHERE hosts.value IS NOT NULL ORDER BY hosts.max_node_path",
                                FCollections.asMap(
                                        FCollections.entry("startValueOidId", startValueOidId),
                                        FCollections.entry("nodePath", nodePath),
                                        FCollections.entry("ackValueOidId", ackValueOidId),
                                        FCollections.entry("userId", userId)
                                ),
                                new RowCallbackHandler() {
                                    @Override
                                    public void processRow(ResultSet rs) throws SQLException {
                                        StatusItem item = new StatusItem();
                                        item.domainId = rs.getLong("id");
                                        item.userId = rs.getLong("user_id");
                                        item.startValue = rs.getString("start_value");
                                        item.ackValue = rs.getString("ack_value");
                                        item.startedOnDomainId = (Long) rs.getObject("started_on_domain_id");
                                        item.maxNodePath = rs.getString("max_node_path");
                                        item.hostIdentity = rs.getString("host_identity");

                                        Long domainId = LongUtils.asLong(item.domainId);
                                        // Keeps one row per domain: a later row replaces the
                                        // stored one when its user id is equal or higher. For
                                        // example, with current user 5, rows (user 0), then (user
                                        // 5), then (user 0, deeper start) leave the user 5 row,
                                        // because 5 <= 0 is false.
                                        if (items.containsKey(domainId)) {
                                            // operation started for both FSPMS and user
                                            // use operation of max userId
                                            if (items.get(domainId).userId <= item.userId) {
                                                items.put(domainId, item);
                                            }
                                        } else {
                                            items.put(domainId, item);
                                        }
                                    }
                                }
                        );

                        // Each item adds to exactly one of completed, in progress or started,
                        // while totalCount counts only the items with a connected host.
                        long totalCount = 0;
                        long completedCount = 0;
                        long inProgressCount = 0;
                        long startedCount = 0;
                        Long startedOnDomainId = null;

                        for (StatusItem item : items.values()) {

                            // The start domain's node path is a prefix of this node path when the
                            // start was set on this domain or one of its ancestors.
                            if (item.startedOnDomainId != null && item.maxNodePath != null && nodePath.startsWith(item.maxNodePath)) {
                                // started on domain
                                startedOnDomainId = item.startedOnDomainId;
                            }

                            // An acknowledgment equal to the start value means this start was
                            // processed; for example start "42" with ack "42" is completed,
                            // whereas ack "41" or no ack is not.
                            if (ObjectUtils.equal(item.startValue, item.ackValue)) {
                                // operation completed, operation ack set
                                completedCount++;
                            } else {
                                // operation not completed
                                if (item.userId == BuiltinUser.FSPMS.getUserId()) {
                                    // started by FSPMS, waiting for ack
                                    inProgressCount++;
                                } else {
                                    // started by user
                                    startedCount++;
                                }
                            }
                            if (item.hostIdentity != null) {
                                // connected host found
                                totalCount++;

                            }
                        }
                        // The checks run in order, so COMPLETED wins over WAITING_ACK, which wins
                        // over STARTED; for example one in-progress and two started items with a
                        // known start domain give WAITING_ACK. The last two states also need a
                        // start domain found in the loop above.
                        if (totalCount != 0 && totalCount == completedCount) {
                            // completed
                            return new OperationStatus(OperationStatus.COMPLETED, false);
                        } else if (inProgressCount != 0 && startedOnDomainId != null) {
                            return new OperationStatus(OperationStatus.WAITING_ACK, isCancelEnabled, startedOnDomainId);
                        } else if (startedCount != 0 && startedOnDomainId != null) {
                            // started, waiting for start
                            return new OperationStatus(OperationStatus.STARTED, isCancelEnabled, startedOnDomainId);
                        }
                        // Reached when no state matched, for example when the query returned no
                        // rows or no start domain's path was a prefix of the requested path;
                        // cancelling is then not offered.
                        return new OperationStatus(OperationStatus.NOT_STARTED, false);
                    }
                }));
    }

    /**
     * Returns acknowledge OID for given oid.
     *
     * @param oid String
     * @return String
     */
    private String getAckOid(final String oid) {
        return oid + ".2";
    }


    /**
     * Returns start OID for given oid.
     *
     * @param oid String
     * @return String
     */
    private String getStartOid(final String oid) {
        return oid + ".1";
    }


    /**
     * Presents relevant status item.
     */
    private final static class StatusItem {
        long domainId;
        long userId;
        Long startedOnDomainId;
        String maxNodePath;
        String startValue;
        String ackValue;
        String hostIdentity;
    }


}
