/*
 * Copies each package_entries row into new_package_entries, one row per transaction, and stores
 * its body as chunks in package_entry_bodies before deleting the source row. run counts the rows
 * once and calls migrateNextRow until the shared counter reaches that count. Each call takes
 * whatever row LIMIT 1 returns, which changes because the previous row has been deleted.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.db.init.versioning.UpgradeObserver;
import com.telteno.common.lang.ClassExtensionsKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.support.TransactionOperations;

public class FillNewPackageEntries implements JdbcRunnable {
    /**
     * Bytes per body part: a 140000-byte body becomes parts of 65520, 65520 and 8960 bytes with
     * part_index 0, 1 and 2.
     */
    private static final int PART_LENGTH = 65520;
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    @Override
    public void run(JdbcOperations jdbcOperations, TransactionOperations transactionOperations, UpgradeObserver upgradeObserver) {
        final int entriesTotal = JdbcUtils.queryForInt(jdbcOperations, "SELECT COUNT(1) FROM package_entries");
        final PackageEntryBodyObserver bodiesObserver = getBodiesObserver(upgradeObserver);
        // AtomicInteger lets the row callback lambda advance a counter that this loop reads.
        AtomicInteger currentEntry = new AtomicInteger();

        while (currentEntry.intValue() < entriesTotal) {
            // A failing row rolls back only its own insert, body parts and delete. The rethrown
            // exception ends the loop, and earlier rows stay migrated.
            transactionOperations.execute(status -> migrateNextRow(jdbcOperations, currentEntry, entriesTotal, bodiesObserver));
        }
    }

    /**
     * Falls back to an empty anonymous observer, so splittingBody can be called without a null
     * check.
     */
    private PackageEntryBodyObserver getBodiesObserver(UpgradeObserver upgradeObserver) {
        return (upgradeObserver instanceof PackageEntryBodyObserver)
                ? (PackageEntryBodyObserver)upgradeObserver
                : new PackageEntryBodyObserver(){};
    }

    /**
     * Returns null so it fits the transaction callback. The counter advances only when a row was
     * actually read.
     */
    private <T> T migrateNextRow(JdbcOperations jdbcOperations, AtomicInteger currentEntry, int entriesTotal, PackageEntryBodyObserver observer) {
        try {
            jdbcOperations.query("SELECT packages.name, package_id, config_id, package_entries.name," +
                                        " body, crc32, body_digest" +
                                            " FROM package_entries JOIN packages ON package_id = packages.id LIMIT 1", (RowCallbackHandler) rs -> {
                final String packageName = rs.getString(1);
                final long packageId = rs.getLong(2);
                final long configId = rs.getLong(3);
                final String entryName = rs.getString(4);
                final int entryNumber = currentEntry.incrementAndGet();
                logger.info("Migrating packageEntry=\"{}/{}\" ({} / {})"
                        , packageName
                        , entryName
                        , entryNumber
                        , entriesTotal
                );

                observer.splittingBody(packageName, entryName
                        , entryNumber
                        , entriesTotal
                );

                // The new row and all of its body parts share this sequence id.
                final long id = nextPackageEntryId(jdbcOperations);
                jdbcOperations.update("INSERT INTO new_package_entries " +
                                                "(id, package_id, config_id, name, crc32, body_digest)" +
                                                "VALUES (?, ?, ?, ?, ?, ?)"
                                        , id
                                        , packageId
                                        , configId
                                        , entryName
                                        , rs.getLong(6)
                                        , rs.getString(7));
                splitEntryBody(jdbcOperations, id, rs.getBinaryStream(5));
                // Removing the source row lets the next LIMIT 1 query return a different entry.
                jdbcOperations.update("DELETE FROM package_entries WHERE package_id = ? AND config_id = ? AND name = ?", packageId, configId, entryName);
            });
            return null;
        } catch (Throwable e) {
            logger.error("Package entry migration failed: ", e);
            // Rethrown after logging so the transaction rolls back.
            throw e;
        }
    }

    private long nextPackageEntryId(JdbcOperations jdbcOperations) {
        return jdbcOperations.queryForObject("SELECT NEXTVAL(?)", Long.class,"package_entry_id");
    }

    /**
     * 16 is passed as the updater's split argument. An IOException from the stream becomes
     * Spring's LobRetrievalFailureException.
     */
    private void splitEntryBody(JdbcOperations jdbcOperations, long id, InputStream body) {
        final JdbcBatchUpdater insert = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "INSERT INTO package_entry_bodies (package_entry_id, part_index, body_part)" +
                        "VALUES (?, ?, ?)", 16);
        try {
            int partIndex = 0;
            int read;
            do {
                byte[] bodyPart = new byte[PART_LENGTH];
                // IOUtils.read fills the buffer unless the stream ends, so a short count means end
                // of stream.
                read = IOUtils.read(body, bodyPart);
                if (read > 0) {
                    // Trims the last block so no trailing zero bytes are stored.
                    if (read < bodyPart.length) {
                        byte[] onlyBody = new byte[read];
                        System.arraycopy(bodyPart, 0, onlyBody, 0, read);
                        bodyPart = onlyBody;
                    }
                    insert.addArgs(id, partIndex++, bodyPart);
                }
            } while (read == PART_LENGTH);
            insert.batchUpdate();
        } catch (IOException e) {
            throw new LobRetrievalFailureException("Cannot retrieve entry body", e);
        }
    }

}
