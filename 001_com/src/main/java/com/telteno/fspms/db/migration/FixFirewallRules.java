/*
 * Normalises firewall rule rows stored under FW_RULES_TABLE_OID and removes duplicates. Each row's
 * priority field gets as many leading dots as its domain's node_path depth. Rows are then keyed by
 * domain_id, user_id and the rewritten index fields. For each key the highest id within its user
 * survives; earlier ids are deleted, and the survivors are updated from the maps.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.FixPolicyTableUtils;
import com.telteno.fspms.service.policy.DbPolicyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;

public class FixFirewallRules extends AbstractJdbcRunnable {

    public static final String FW_RULES_TABLE_OID = "1.3.6.1.4.1.2213.25.1.10";

    @Override
    public void run(JdbcOperations jdbcOperations) {

        //Those maps are used for removing repeated rows
        Map<Map<String, String>, String> indexesToValues = new HashMap<>();
        Map<Map<String, String>, Integer> indexesToIds = new HashMap<>();
        List<Integer> repeatedRowIds  = new ArrayList<>();

        jdbcOperations.query("SELECT p.id, p.domain_id, d.node_path, p.user_id, p.index_fields, p.value_fields FROM policy_table_rows p JOIN oid_dictionary o ON o.id = p.oid_id JOIN domain_tree d ON d.id = p.domain_id WHERE o.oid = ? ORDER BY user_id, id",
                (RowCallbackHandler) resultSet -> {
                    int id = resultSet.getInt("id");
                    String domainId =  resultSet.getString("domain_id");
                    String domainNodePath =  resultSet.getString("node_path");
                    String userId = resultSet.getString("user_id");

                    List<String> indexes = DbPolicyUtils.deserializeStrings(resultSet.getString("index_fields"));
                    // Fixing the dots before building the key turns rows that differed only in
                    // leading dots into duplicates, which are then removed.
                    indexes = fixDots(indexes, domainNodePath);

                    String valueFields = resultSet.getString("value_fields");
                    List<String> values = (valueFields == null) ? null : DbPolicyUtils.deserializeStrings(valueFields);

                    Map<String, String> index = FCollections.asMap(FCollections.entry("domain_id", domainId), FCollections.entry("user_id", userId), FCollections.entry("index_fields", JsonUtils.toJson(indexes)));
                    indexesToValues.put(index, (values == null)? null : JsonUtils.toJson(values));
                    Integer repeatedRowId = indexesToIds.put(index, id);
                    if (repeatedRowId != null) {
                        repeatedRowIds.add(repeatedRowId);
                    }
        }, FW_RULES_TABLE_OID);

        FixPolicyTableUtils.removeRepeatedRows(jdbcOperations, repeatedRowIds);

        FixPolicyTableUtils.updateExistingRows(jdbcOperations, indexesToValues, indexesToIds);
    }

    /**
     * Rebuilds the index list from its first two fields only, and the second field must contain a
     * non-dot character. For node_path "/a/b", split gives "", "a" and "b", so there are 2 dots,
     * and priority "...7" becomes "..7".
     */
    private List<String> fixDots(List<String> indexes, String domainNodePath) {
        // split keeps the leading empty string but drops trailing ones, so a trailing slash does
        // not add a dot.
        int dotCount = domainNodePath.split("/").length - 1;
        String priority = indexes.get(1);
        int nonDotCharIndex = 0;
        while (priority.charAt(nonDotCharIndex) == '.') {
            nonDotCharIndex++;
        }
        return Arrays.asList(indexes.get(0), StringUtils.nTimes(".", dotCount) + priority.substring(nonDotCharIndex));

    }

}
