/*
 * Builds a JSON summary of user accounts grouped by account type. One grouped query fills a
 * type-to-count map. The "used" flag and three counts are then read from that map, with any type
 * the query did not return reported as 0.
 */
package com.telteno.fspms.statistics.collector.features;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.EntityKt;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.statistics.collector.ItemValue;
import com.telteno.fspms.users.BuiltinUser;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class AdUserFeature implements ItemValue {

    private final DbOperations dbOperations;

    public AdUserFeature(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public String getValue() {
        Map<AccountType, Integer> typeToCount = new HashMap<>();
        // The LEFT JOIN keeps users that have no directory account, so their account_type is null
        // and they are counted as local users. The built-in user whose id is passed as the
        // parameter is excluded.
        dbOperations.query(
                "SELECT account_type, COUNT(1) FROM users u LEFT JOIN active_directory_accounts a ON u.id = a.user_id WHERE u.id != ? GROUP BY account_type",
                rs -> {
                    String typeString = rs.getString(1);
                    // A null type means the user has no directory account row.
                    typeToCount.put(typeString == null
                            ? AccountType.BUILT_IN_USER
                            : EntityKt.resolveEnum(typeString, AccountType.class),
                            rs.getInt(2));
                },
                BuiltinUser.FSPMS.getUserId());

        Function<AccountType, Integer> zeroIdAbsent = type -> 0;
        // ImmutableMap.of evaluates its arguments in order, so "used" is computed before
        // computeIfAbsent inserts the zero entries. It is true when any type other than the
        // built-in one has a positive count.
        return JsonUtils.toJson(ImmutableMap.of(
                "used", typeToCount.entrySet().stream()
                        .filter(entry -> entry.getKey() != AccountType.BUILT_IN_USER)
                        .anyMatch(entry -> entry.getValue() > 0),

                "localUserCount", typeToCount.computeIfAbsent(AccountType.BUILT_IN_USER, zeroIdAbsent),
                "adUserCount", typeToCount.computeIfAbsent(AccountType.AD_USER, zeroIdAbsent),
                "adGroupCount", typeToCount.computeIfAbsent(AccountType.AD_GROUP, zeroIdAbsent)));
    }

}
