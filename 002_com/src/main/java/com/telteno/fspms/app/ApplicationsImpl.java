/*
 * Reads and replaces the application records stored per domain in the applications table.
 * getUnknownApplications looks up a domain's node path and streams the applications of every
 * domain whose node path starts with it to the given output as Application objects.
 * setUnknownApplications replaces one domain's rows with a given list. Both run their database
 * work inside a transaction through the DbOperations transaction template, wrapped in a
 * LoggingTransactionCallback that describes the operation.
 */
package com.telteno.fspms.app;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.remoting.streaming.ObjectListSerializer;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.api.app.Applications;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public final class ApplicationsImpl implements Applications {
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());
    private final DbOperations dbOperations;

    @Inject
    public ApplicationsImpl(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    public void getUnknownApplications(final long domainId, final OutputStream output) {
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "querying unknown applications", new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                // Boxed once so the same Long serves as the set element and as the lookup key in
                // the returned map.
                final Long domainIdObj = LongUtils.asLong(domainId);
                // The query below matches every domain whose node_path starts with this path,
                // including the domain itself.
                String nodePath = new DomainTreeRepository(dbOperations).getNodePaths(FCollections.asSet(domainIdObj), true).get(domainIdObj);
                // Maps each result row to an Application and writes it to output; columns are read
                // by position, so column 1 (domain_id) is skipped and columns 2 to 6 follow the
                // SELECT order.
                ObjectListSerializer mapper = new ObjectListSerializer(output) {
                    protected Serializable mapRow(ResultSet resultSet) throws SQLException {
                        String digest = resultSet.getString(2);
                        String exeName = resultSet.getString(3);
                        String version = resultSet.getString(4);
                        String publisher = resultSet.getString(5);
                        String description = resultSet.getString(6);
                        return Application.Builder.application().digest(digest).exeName(exeName).version(version)
                            .publisher(publisher).description(description).build();
                    }
                };
                dbOperations.query("SELECT domain_id, digest, exe_name, version, publisher, description"
                    + " FROM domain_tree JOIN applications ON applications.domain_id = domain_tree.id"
                    + " WHERE node_path LIKE CONCAT (?, '%')",
                    mapper, new Object[] { nodePath });
                // Called once after all rows have been mapped, still inside the transaction.
                mapper.finish();
                return null;
            }
        }));
    }

    public void setUnknownApplications(final long domainId, List<Application> apps) {
        // A null list is rejected, and an empty list leaves the stored rows untouched, so this
        // method cannot clear a domain's list.
        AssertUtils.checkParamIsNotNull(apps);
        if (apps.size() == 0) {
            // means no update
            return;
        }
        final Long domainIdObj = LongUtils.asLong(domainId);
        // Parameter rows are built before the transaction starts, in the column order of the
        // INSERT.
        final List<Object[]> args = new ArrayList<Object[]>(apps.size());
        for (Application application : apps) {
            args.add(new Object[] {
                domainIdObj, application.getDigest(),
                application.getExeName(), application.getVersion(), application.getPublisher(), application.getDescription()
            });
        }
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "updating domains", new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                // The delete and insert run in one transaction, so the domain's old list is
                // replaced as a whole.
                dbOperations.update("DELETE FROM applications WHERE domain_id = ?", domainIdObj);
                dbOperations.batchUpdate("INSERT INTO applications (domain_id, digest, exe_name, version, publisher, description)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", args);
            }
        }));
    }
}
