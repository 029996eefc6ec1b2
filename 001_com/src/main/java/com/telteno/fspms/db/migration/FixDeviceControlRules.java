/*
 * Removes duplicate rows from the policy table stored under one fixed OID and rewrites the rows
 * that remain. Rows are keyed by domain_id, user_id and index_fields re-serialized as JSON. The
 * last row read for each key keeps its id and values, and earlier ones are collected as repeats.
 * The repeats are deleted first, and then the surviving rows are updated from the two maps.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.FixPolicyTableUtils;
import com.telteno.fspms.service.policy.DbPolicyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;

public class FixDeviceControlRules extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {

        //Those maps are used for removing repeated rows
        Map<Map<String, String>, String> indexesToValues = new HashMap<>();
        Map<Map<String, String>, Integer> indexesToIds = new HashMap<>();
        List<Integer> repeatedRowIds = new ArrayList<>();

        // Ordering by id within each user makes the highest id the one that survives for each key.
        jdbcOperations.query("SELECT p.id, p.domain_id, p.user_id, p.index_fields, p.value_fields FROM policy_table_rows p JOIN oid_dictionary o ON o.id = p.oid_id WHERE o.oid = ? ORDER BY user_id, id",
                (RowCallbackHandler) resultSet -> {
                    int id = resultSet.getInt("id");
                    String domainId = resultSet.getString("domain_id");
                    String userId = resultSet.getString("user_id");

                    List<String> indexes = DbPolicyUtils.deserializeStrings(resultSet.getString("index_fields"));

                    String valueFields = resultSet.getString("value_fields");
                    List<String> values = (valueFields == null) ? null : DbPolicyUtils.deserializeStrings(valueFields);

                    // Re-serializing index_fields gives one key to rows whose stored text differs
                    // but decodes to the same strings.
                    final Map<String, String> index = FCollections.asMap(FCollections.entry("domain_id", domainId), FCollections.entry("user_id", userId), FCollections.entry("index_fields", JsonUtils.toJson(indexes)));
                    indexesToValues.put(index, (values == null)? null : JsonUtils.toJson(values));
                    // put returns the earlier id for a repeated key. For rows 5 and 9 with the
                    // same key, 5 is recorded as repeated and 9 is kept with row 9's values.
                    Integer repeatedRowId = indexesToIds.put(index, id);
                    if (repeatedRowId != null) {
                        repeatedRowIds.add(repeatedRowId);
                    }
                }, "1.3.6.1.4.1.2213.65.1.10.1");

        FixPolicyTableUtils.removeRepeatedRows(jdbcOperations, repeatedRowIds);

        FixPolicyTableUtils.updateExistingRows(jdbcOperations, indexesToValues, indexesToIds);
    }
}
