/*
 * Fills installation_operations.target_product_oid_id. Each operation's product version OID is
 * joined to the dictionary entry whose OID equals a SUBSTRING prefix of it, and the pairs are
 * queued as updates in a splitting batch of 2000 that runs at the end. The inner joins leave
 * operations without a matching product OID unchanged.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.JdbcRunnable;

import org.springframework.jdbc.core.JdbcOperations;

public class FillInstallationOperationsTargetProductOidId implements JdbcRunnable {

    public void run(JdbcOperations db) {
        JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(db,
                "UPDATE installation_operations SET target_product_oid_id = ? WHERE id = ?",
                2000);

        db.query(
                "SELECT operation.id, product_oid.id " +
                "FROM installation_operations AS operation " +

                "JOIN oid_dictionary AS product_version_oid " +
                "ON product_version_oid.id = operation.target_product_version_oid_id " +

                "JOIN oid_dictionary AS product_oid " +
                "ON product_oid.oid = SUBSTRING(product_version_oid.oid, 0, LENGTH(product_version_oid.oid) - 4)",
                rs -> {
                    // The casts expect the driver to return Long and Integer for these id columns;
                    // any other type throws ClassCastException.
                    Long operationId = (Long) rs.getObject(1);
                    Integer productOidId = (Integer) rs.getObject(2);
                    updater.addArgs(productOidId, operationId);
                });

        updater.batchUpdate();
    }

}
