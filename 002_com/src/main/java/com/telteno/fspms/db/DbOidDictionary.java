/*
 * Maps OID strings to integer IDs kept in the oid_dictionary table. Single lookups return null
 * when no row matches. The bulk lookup reads the whole table and filters it in memory.
 * Registration runs in its own transaction: it reads the table with row locks, reuses IDs that
 * already exist, and inserts the remaining OIDs.
 */
package com.telteno.fspms.db;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class DbOidDictionary implements OidDictionary {

    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;

    public DbOidDictionary(DbOperations dbOperations) {
        AssertUtils.checkParamIsNotNull(dbOperations);
        this.dbOperations = dbOperations;
    }

    @Override
    public Integer mapOidToId(String oid) {
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and the
            // catch turns that into null.
            return dbOperations.queryForObject("SELECT id FROM oid_dictionary WHERE oid=?", Integer.class, oid);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Map<Integer, String> getIdToOidMap(Collection<String> oids) {
        // A null collection disables filtering, so every row is returned. Otherwise the OIDs are
        // copied into a set so that removals do not touch the caller's collection.
        final Set<String> oidSet = (oids != null) ? new HashSet<String>(oids) : null;
        // Despite its name, this map is keyed by ID.
        final Map<Integer, String> oidToId = new HashMap<Integer, String>();

        dbOperations.query("SELECT id, oid FROM oid_dictionary",
                new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet resultSet) throws SQLException {
                        Integer id = (Integer) resultSet.getObject(1);
                        String oid = (String) resultSet.getObject(2);
                        // Removing the OID as it matches means each requested OID is taken from at
                        // most one row. Requested OIDs that have no row are simply absent from the
                        // result.
                        if (oidSet == null || oidSet.remove(oid)) {
                            oidToId.put(id, oid);
                        }
                    }
                });
        return oidToId;
    }

    @Override
    public String mapIdToOid(Integer oidId) {
        try {
            return dbOperations.queryForObject("SELECT oid FROM oid_dictionary WHERE id=?", String.class, oidId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Map<String, Integer> registerNewOids(final Collection<String> oids) {
        return dbOperations.runInNewTx(
                new LoggingTransactionCallback<Map<String, Integer>>(logger, "registering OIDs",
                        new TransactionCallback<Map<String, Integer>>() {
                            @Override
                            public Map<String, Integer> doInTransaction(TransactionStatus status) {
                                // The LinkedHashSet drops duplicate OIDs and keeps the caller's
                                // order, so new rows are inserted in that order.
                                final Set<String> newOids = new LinkedHashSet<String>(oids);
                                // The initial capacity is one and a half times the input size; for
                                // example, 10 OIDs give 15.
                                final Map<String, Integer> oidToId = new HashMap<String, Integer>(oids.size() + oids.size() / 2);

                                // FOR UPDATE locks the rows read until this transaction ends.
                                dbOperations.query(
                                        "SELECT id, oid FROM oid_dictionary FOR UPDATE",
                                        new RowCallbackHandler() {
                                            @Override
                                            public void processRow(ResultSet rs) throws SQLException {
                                                String oid = rs.getString(2);
                                                // Each OID already in the table is removed here, so
                                                // after the scan newOids holds only unregistered
                                                // OIDs.
                                                if (newOids.remove(oid)) {
                                                    oidToId.put(oid, (Integer) rs.getObject(1));
                                                }
                                            }
                                        });

                                for (String oid : newOids) {
                                    // A null OID is rejected only when it reaches this insert
                                    // loop.
                                    AssertUtils.checkParamIsNotNull(oid);
                                    // insert returns the generated key as a long, which is
                                    // narrowed to int here.
                                    Integer id = IntegerUtils.asInteger((int) dbOperations.insert("INSERT INTO oid_dictionary (oid) VALUES (?)", oid));
                                    oidToId.put(oid, id);
                                }

                                // The map holds every distinct input OID, whether it already
                                // existed or was just inserted.
                                return oidToId;
                            }
                        }
                )
        );
    }

}
