/*
 * Streams the quarantine entries of one domain subtree to an output stream inside a single logged
 * transaction. It first resolves the domain's node path, then runs one grouped query over
 * quarantine rows whose domain path starts with that prefix. Each result row is turned into a
 * QuarantinedObject by an ObjectListSerializer writing to out, and the serializer is finished
 * before the transaction ends.
 */
package com.telteno.fspms.quarantine;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.remoting.streaming.ObjectListSerializer;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.quarantine.Quarantine;
import com.telteno.fspms.api.quarantine.QuarantinedObject;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public final class QuarantineImpl implements Quarantine {

    private final Logger logger;
    private final DbOperations dbOperations;

    @Inject
    public QuarantineImpl(DbOperations dbOperations) {
        this.logger = LoggerFactory.getLogger(ClassUtils.thisClass());
        this.dbOperations = dbOperations;
    }

    @Override
    public void getQuarantinedObjects(final long domainId, final OutputStream out) {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Void>(logger, "querying quarantined objects", new TransactionCallback<Void>() {
                    @Override @SuppressWarnings("unchecked")
                    public Void doInTransaction(TransactionStatus status) {
                        // Boxed once so the same Long is used both as the requested id and as the
                        // key when reading the path map.
                        final Long domainIdObj = LongUtils.asLong(domainId);
                        final String nodePath = new DomainTreeRepository(dbOperations).getNodePaths(
                                FCollections.<Long>asSet(domainIdObj), true).get(domainIdObj);
                        final ObjectListSerializer serializer = new ObjectListSerializer(out) {
                            @Override
                            protected Serializable mapRow(ResultSet resultSet) throws SQLException {
                                // Columns follow the SELECT order: 1 object_type, 2
                                // infection_name, 3 file_path, 4 spyware_type, 5 host_count. The
                                // fifth constructor argument is always null and the sixth always
                                // false here.
                                return new QuarantinedObject(resultSet.getInt(1), resultSet.getString(2),
                                        resultSet.getString(3), resultSet.getString(4), null, false, resultSet.getInt(5));
                            }
                        };
                        // Rows are grouped by infection name and file path, and COUNT(*) gives the
                        // number of matching rows in each group. MIN picks a single object and
                        // spyware type per group. The LIKE prefix matches the domain's own path
                        // and every path that starts with it, which covers its descendants.
                        dbOperations.query(
                                "SELECT MIN(object_type) AS object_type, infection_name, file_path, "
                              + "MIN(spyware_type) AS spyware_type, COUNT(*) AS host_count "
                              + "FROM quarantine "
                              + "JOIN domain_tree ON domain_tree.id = quarantine.domain_id "
                              + "AND domain_tree.node_path LIKE CONCAT (?, '%') "
                              + "GROUP BY infection_name, file_path",
                                serializer, nodePath
                              );
                        // Called after the query has delivered all rows, so the serializer can
                        // complete the stream while still inside the transaction.
                        serializer.finish();
                        return null;
                    }
                }));
    }

}
