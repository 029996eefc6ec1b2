/*
 * Streams quarantine records for one domain and every domain below it in the tree to a caller's
 * output stream. Each public method turns the domain id into its node path, runs one read-only
 * query that joins quarantine to domain_tree on a node_path prefix match, and hands the rows to an
 * anonymous ListSerializer whose mapRow turns each row into one Serializable list element.
 * finish() is called only after the query returns. The methods share no state beyond the two
 * injected collaborators.
 */
package com.telteno.fspms.service.quarantine;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.commons.java.spring.remoting.streaming.ListSerializer;
import com.telteno.fspms.api.quarantine.HostQuarantinedObject;
import com.telteno.fspms.api.quarantine.QuarantineService;
import com.telteno.fspms.api.quarantine.QuarantinedObject;
import com.telteno.fspms.db.DbOperations;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every method runs in a transaction; the three read methods narrow this to read-only.
 */
@Transactional
@Service("quarantineService")
public class QuarantineServiceImpl implements QuarantineService {

    private final DbOperations dbOperations;
    private final TreeRepository treeRepository;

    public QuarantineServiceImpl(DbOperations dbOperations, TreeRepository treeRepository) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public void getQuarantinedObjects(long domainId, OutputStream out) {
        // The path is bound into LIKE CONCAT(?, '%'), so with a path P every domain whose
        // node_path is P or starts with P is included, which covers the domain itself and all its
        // descendants.
        String nodePath = treeRepository.getNodePath(domainId);
        ListSerializer serializer = new ListSerializer(out) {
            @Override
            protected Serializable mapRow(ResultSet rs) throws SQLException {
                // Column indexes follow the SELECT list order; index 5 is the COUNT(DISTINCT
                // domain_id) host count.
                int objectType = rs.getInt(1);
                String infectionName = rs.getString(2);
                String filePath = rs.getString(3);
                String spywareType = rs.getString(4);
                int hostsCount = rs.getInt(5);
                boolean rebootPending = rs.getBoolean(6);
                // The object id is passed as null because a grouped row can merge objects from
                // several hosts.
                return new QuarantinedObject(objectType, infectionName, filePath, spywareType, null, rebootPending, hostsCount);
            }
        };
        // Grouping by infection_name and file_path yields one row per distinct pair; two hosts
        // reporting the same infection at the same path give one row with host_count 2, and
        // MAX(reboot_pending) carries a pending flag from any host in the group.
        String sqlQuery = "SELECT MIN(object_type) AS object_type, infection_name, file_path, MIN(spyware_type) AS spyware_type, COUNT(DISTINCT quarantine.domain_id) AS host_count, MAX(reboot_pending) AS reboot_pending FROM " +
                "quarantine JOIN domain_tree ON domain_tree.id = quarantine.domain_id AND domain_tree.node_path LIKE CONCAT (?, '%') " +
                "GROUP BY infection_name, file_path";
        // The serializer acts as the row callback, so rows go to the stream as the query reads
        // them.
        dbOperations.query(sqlQuery, serializer, new Object[]{nodePath});
        serializer.finish();
    }

    @Override
    @Transactional(readOnly = true)
    public void getQuarantinedObjectsByHosts(long domainId, OutputStream out) {
        String nodePath = treeRepository.getNodePath(domainId);
        ListSerializer serializer = new ListSerializer(out) {
            @Override
            protected Serializable mapRow(ResultSet rs) throws SQLException {
                int objectType = rs.getInt(1);
                String infectionName = rs.getString(2);
                String filePath = rs.getString(3);
                String spywareType = rs.getString(4);
                // getObject keeps a SQL NULL object_id as null instead of the 0 that getInt would
                // return.
                Integer objectId = (Integer) rs.getObject(5);
                long hostId = rs.getLong(6);
                boolean rebootPending = rs.getBoolean(7);
                QuarantinedObject quarantined = new QuarantinedObject(objectType, infectionName, filePath, spywareType, objectId, rebootPending);
                return new HostQuarantinedObject(quarantined, hostId);
            }
        };
        // ORDER BY domain_tree.id keeps each host's rows next to each other in the output.
        String sqlQuery = "SELECT object_type, infection_name, file_path, spyware_type, object_id, domain_tree.id as domain_id, reboot_pending FROM " +
                    "quarantine JOIN domain_tree ON domain_tree.id = quarantine.domain_id AND domain_tree.node_path LIKE CONCAT (?, '%') " +
                    "ORDER BY domain_tree.id";
        dbOperations.query(sqlQuery, serializer, new Object[]{nodePath});
        serializer.finish();
    }

    @Override
    @Transactional(readOnly = true)
    public void getHostsReportingInfection(long domainId, String infectionName, String filePath, OutputStream output) {
        // With a null argument, "= ?" would match no rows and quietly return an empty list, so
        // nulls are rejected before any query runs.
        Objects.requireNonNull(infectionName);
        Objects.requireNonNull(filePath);
        String nodePath = treeRepository.getNodePath(domainId);
        ListSerializer serializer = new ListSerializer(output) {
            @Override
            protected Serializable mapRow(ResultSet rs) throws SQLException {
                return rs.getLong(1);
            }
        };
        // DISTINCT lists a host once even when it has several matching quarantine rows.
        String sql = "SELECT DISTINCT domain_id FROM quarantine q JOIN domain_tree d ON d.id = q.domain_id AND d.node_path LIKE CONCAT (?, '%') WHERE infection_name = ? AND file_path = ?";
        dbOperations.query(sql, serializer, new Object[]{nodePath, infectionName, filePath});
        serializer.finish();
    }
}
