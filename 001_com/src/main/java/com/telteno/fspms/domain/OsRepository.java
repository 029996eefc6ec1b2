/*
 * Gives a two-way dictionary between integer ids and OperatingSystem values kept in the
 * operating_systems table. The constructor loads every existing row into two concurrent maps, one
 * per direction. It then wraps them in a ComputingBidiMap given queryOs, to read an id from the
 * database, and registerOs, to store an OS and obtain its id. It adds a null-preserving layer and
 * an unmodifiable view, and getOsDictionary returns that view.
 */
package com.telteno.fspms.domain;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.util.ComputingBidiMap;
import com.telteno.common.util.NullPreservingBidiMap;
import com.telteno.fspm.platform.Architecture;
import com.telteno.fspm.platform.OperatingSystem;
import com.telteno.fspm.platform.OsType;
import com.telteno.fspms.db.DbOperations;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

/**
 * Responsible for providing access to OperatingSystems dictionary.
 */
@Repository
public class OsRepository {

    /**
     * Initial capacity of each of the two direction maps.
     */
    private static final int INITIAL_BIDIMAP_CAPACITY = 1024;

    /**
     * Reads back the id after the conditional insert in registerOs, matching on the same five
     * columns that were inserted.
     */
    private static final String QUERY_OS_ID_BY_PROPERTIES =
            "SELECT id FROM operating_systems WHERE platform = ? AND version = ? AND "
                    + "platform_type = ? AND architecture = ? AND distribution = ?";

    private final DbOperations dbOperations;

    private final BidiMap<Integer, OperatingSystem> osIdBidiMap;

    public OsRepository(DbOperations dbOperations) {
        this.dbOperations = Objects.requireNonNull(dbOperations);

        // Every row is put into both maps, so each stays the inverse of the other.
        final Map<Integer, OperatingSystem> osIdToOs = new ConcurrentHashMap<>(INITIAL_BIDIMAP_CAPACITY);
        final Map<OperatingSystem, Integer> osToOsId = new ConcurrentHashMap<>(INITIAL_BIDIMAP_CAPACITY);

        dbOperations.query("SELECT id, platform, version, platform_type, architecture, distribution FROM "
                + "operating_systems", (RowCallbackHandler) rs -> {
            final int id = rs.getInt(1);
            final int platform = rs.getInt(2);
            final String version = rs.getString(3);
            final String platformType = rs.getString(4);
            final String architecture = rs.getString(5);
            // Columns are read by position in select order; the type and architecture strings
            // become enum values through their id lookups.
            final OperatingSystem os = OperatingSystem.operatingSystem(platform, version, OsType
                    .getOsTypeById(platformType), Architecture.getArchitectureById(architecture), rs.getString(6));
            osIdToOs.put(id, os);
            osToOsId.put(os, id);
        });

        this.osIdBidiMap = UnmodifiableBidiMap.unmodifiableBidiMap(
                NullPreservingBidiMap.preserveNull(
                        new ComputingBidiMap<>(osIdToOs, osToOsId, this::queryOs, this::registerOs)));
    }

    public BidiMap<Integer, OperatingSystem> getOsDictionary() {
        return osIdBidiMap;
    }

    private OperatingSystem queryOs(final Integer id) {
        // Yields null when no row has this id.
        return JdbcUtils.queryForOptional(dbOperations,
                "SELECT platform, version, platform_type, architecture, distribution FROM operating_systems WHERE id" +
                        " = ?", (rs, rowNum) -> OperatingSystem.operatingSystem(rs.getInt(1), rs.getString(2),
                OsType.getOsTypeById(rs
                        .getString(3)), Architecture.getArchitectureById(rs.getString(4)), rs.getString(5)),
                id).orElse(null);
    }

    /**
     * Runs in its own new transaction. The insert adds a row only when no row with the same five
     * values exists, so repeated calls for one OS leave a single row. The query that follows then
     * returns that row's id whether it was just inserted or already there. os.getId() fills the
     * platform column.
     */
    private Integer registerOs(OperatingSystem os) {
        return dbOperations.runInNewTx(status -> {

            dbOperations.update(
                    "INSERT INTO operating_systems (platform, version, platform_type, "
                            + "architecture, distribution) "
                            + "SELECT ? AS platform, ? AS version, ? AS platform_type, "
                            + "? AS architecture, ? as distribution "
                            + "FROM dual "
                            + "WHERE NOT EXISTS (SELECT id FROM operating_systems WHERE platform = ? AND version = ? "
                            + "AND platform_type = ? AND architecture = ? AND distribution = ?)",
                    os.getId(), os.getVersion(), os.getType().getId(), os.getArchitecture().getId(),
                    os.getDistribution(),
                    os.getId(), os.getVersion(), os.getType().getId(), os.getArchitecture().getId(),
                    os.getDistribution());

            return JdbcUtils.queryForInt(dbOperations, QUERY_OS_ID_BY_PROPERTIES, os.getId(), os.getVersion(),
                    os.getType().getId(), os.getArchitecture().getId(), os.getDistribution());
        });
    }

}
