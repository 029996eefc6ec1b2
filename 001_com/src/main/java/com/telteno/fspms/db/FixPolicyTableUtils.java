/*
 * Batch-rewrites the policy_table_rows table through Spring's batchUpdate. One helper deletes rows
 * by id, and the other updates index_fields and value_fields of rows found through two maps that
 * share the same index maps as keys. In both, the batch size equals the input size, and each batch
 * entry binds one statement's parameters.
 */
package com.telteno.fspms.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcOperations;

public class FixPolicyTableUtils {
    /**
     * Each id in the list becomes one DELETE in the batch, bound by position j; an empty list
     * gives a batch of size zero.
     */
    public static void removeRepeatedRows(JdbcOperations operations, List<Integer> repeatedRowIds) {
        operations.batchUpdate("DELETE FROM policy_table_rows WHERE id=?", new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement preparedStatement, int j) throws SQLException {
                preparedStatement.setInt(1, repeatedRowIds.get(j));
            }

            public int getBatchSize() {
                return repeatedRowIds.size();
            }
        });
    }

    public static void updateExistingRows(JdbcOperations operations,
                                          Map<Map<String, String>, String> indexesToValues,
                                          Map<Map<String, String>, Integer> indexesToIds) {
        Set<Map.Entry<Map<String, String>, String>> rows = indexesToValues.entrySet();
        // The iterator is advanced once per setValues call and the index i is ignored, so the
        // binding relies on setValues being called exactly once per entry, in order.
        Iterator<Map.Entry<Map<String, String>, String>> rowIterator = rows.iterator();
        operations.batchUpdate("UPDATE policy_table_rows SET index_fields = ?, value_fields = ? WHERE id = ?", new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                if (rowIterator.hasNext()) {
                    Map.Entry<Map<String, String>, String> row = rowIterator.next();
                    // The index_fields column takes the "index_fields" entry of the key map, not
                    // the whole map.
                    ps.setString(1, row.getKey().get("index_fields"));
                    ps.setString(2, row.getValue());
                    // The row id comes from indexesToIds under the same key; a key missing there
                    // yields null, which fails when unboxed to int.
                    ps.setInt(3, indexesToIds.get(row.getKey()));
                }
            }

            @Override
            public int getBatchSize() {
                return rows.size();
            }
        });
    }
}
