/*
 * Keeps a two-way cache between numeric ids and OID strings from the oid_dictionary table, filled
 * in full at construction. Lookups that miss the cache are computed: an unknown id is queried, and
 * an unknown OID is inserted in a new transaction and read back with its id. Callers get an
 * unmodifiable view, while the repository keeps the writable cache so that batch registration can
 * merge new entries into it.
 */
package com.telteno.fspms.oid;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.util.ComputingBidiMap;
import com.telteno.common.util.NullPreservingBidiMap;
import com.telteno.common.util.Oid;
import com.telteno.fspms.db.DbOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.MapIterator;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

@Repository
public class OidRepository {
    /**
     * Starting capacity for each direction's map.
     */
    private static final int INITIAL_BIDIMAP_CAPACITY = 4096;

    private final DbOperations dbOperations;
    private final NamedParameterQuerySplitter querySplitter;
    private final BidiMap<Integer, String> oidIdCache;
    private final BidiMap<Integer, String> oidIdBidiMap;

    public OidRepository(DbOperations dbOperations) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
        ConcurrentHashMap<Integer, String> oidIdToOid = new ConcurrentHashMap<>(INITIAL_BIDIMAP_CAPACITY);
        ConcurrentHashMap<String, Integer> oidToOidId = new ConcurrentHashMap<>(INITIAL_BIDIMAP_CAPACITY);
        // Both directions are filled from the same row, so they start out consistent.
        dbOperations.query("SELECT id, oid FROM oid_dictionary", (RowCallbackHandler) rs -> {
            int id = rs.getInt(1);
            String oid = rs.getString(2);
            oidIdToOid.put(id, oid);
            oidToOidId.put(oid, id);
        });
        // A missing OID is resolved by registering just that one OID and taking its id from the
        // result.
        oidIdBidiMap = UnmodifiableBidiMap.unmodifiableBidiMap(NullPreservingBidiMap.preserveNull(oidIdCache = new ComputingBidiMap<>(
                oidIdToOid, oidToOidId, this::queryOid,
                oid -> registerOids(Collections.singleton(oid)).get(oid))));
    }

    public BidiMap<Integer, String> getOidDictionary() {
        return oidIdBidiMap;
    }

    public Map<String, Integer> batchRegisterOids(Collection<String> oids) {
        // A null collection or any null element fails before the database is touched.
        Objects.requireNonNull(oids).forEach(Objects::requireNonNull);
        Map<String, Integer> map = registerOids(oids);
        // Writing through the inverse view updates both directions of the cache.
        oidIdCache.inverseBidiMap().putAll(map);
        return map;
    }

    /**
     * Returns null when no row has this id.
     */
    private String queryOid(Integer id) {
        return JdbcUtils.queryForOptional(dbOperations,
                "SELECT oid FROM oid_dictionary WHERE id = ?",
                String.class, id).orElse(null);
    }

    private Map<String, Integer> registerOids(Collection<String> oids) {
        // A new transaction, so the inserted ids are committed independently of any caller
        // transaction.
        return dbOperations.runInNewTx(status -> {
            Map<String, Integer> oidToId = new HashMap<>();
            // Each OID is bound twice, once as the value and once in NOT EXISTS, so only absent
            // OIDs are inserted; for {a, b} with a already stored, only b is added.
            dbOperations.batchUpdate(
                    "INSERT INTO oid_dictionary (oid) SELECT ? AS oid FROM dual " +
                            "WHERE NOT EXISTS (SELECT id FROM oid_dictionary WHERE oid = ?)",
                    oids.stream().map(oid -> new Object[]{oid, oid}).collect(Collectors.toList()));
            // Reads the ids of every requested OID, new and existing, so the result covers the
            // whole input.
            querySplitter.query("SELECT id, oid FROM oid_dictionary WHERE oid IN (:oids)",
                    "oids", oids, rs -> oidToId.put(rs.getString(2), rs.getInt(1)));
            return oidToId;
        });
    }

    public List<Integer> getMibVersionOidIds() {
        List<Integer> mibVersionOidIds = new ArrayList<>();
        // Scans the dictionary view, keeping each id whose OID is a MIB version OID.
        MapIterator<Integer, String> iterator = getOidDictionary().mapIterator();
        while (iterator.hasNext()) {
            Integer oidId = iterator.next();
            String oid = iterator.getValue();
            if (Oid.isMibVersionOid(oid)) {
                mibVersionOidIds.add(oidId);
            }
        }
        return mibVersionOidIds;
    }
}
