/*
 * Creates or refreshes one host_properties row for every HOST node in domain_tree from its
 * reported status values. run resolves dictionary ids for seven host OIDs, then streams each host
 * joined to its status rows ordered by domain id, collecting values into one shared map keyed by
 * OID. When the domain id changes, and once more after the stream ends, insertHostProperties
 * derives a display name and an operating system id, finding or inserting the operating_systems
 * row. It writes the host row only if it is new or differs, then clears the map for the next host.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.db.migration.hostproperties.Architecture;
import com.telteno.fspms.db.migration.hostproperties.OperatingSystem;
import com.telteno.fspms.db.migration.hostproperties.OsType;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class FillHostProperties implements JdbcRunnable {

    private static final int UNKNOWN_PLATFORM = 0;

    /**
     * The order is fixed: displayName reads indexes 0 to 2 and operatingSystemId reads indexes 3
     * to 6.
     */
    private static final String[] HOST_PROPERTIES_OIDS = new String[]{
        "1.3.6.1.4.1.2213.11.2.90.6", // WINS name
        "1.3.6.1.4.1.2213.11.2.90.7", // DNS name list
        "1.3.6.1.4.1.2213.11.2.90.8", // IP address list
        "1.3.6.1.4.1.2213.11.2.90.4", // platform id
        "1.3.6.1.4.1.2213.11.2.90.5", // OS version
        "1.3.6.1.4.1.2213.11.2.90.20", // OS type
        "1.3.6.1.4.1.2213.11.2.90.30" // Architecture id
    };

    @Override
    public void run(JdbcOperations jdbcOperations) {
        NamedParameterJdbcTemplate namedParameterJdbcOperations = new NamedParameterJdbcTemplate(jdbcOperations);
        // Maps dictionary id to OID; OIDs missing from the dictionary are simply absent, so their
        // values are never collected.
        Map<Integer, String> hostPropertiesOids = getOidIds(namedParameterJdbcOperations, HOST_PROPERTIES_OIDS);

        // A one-element array lets the lambda update the last host id; 0 stands for no host seen
        // yet.
        long[] lastHostId = new long[] {0L};
        Map<String, String> hostStatusInfo = new HashMap<>();
        // The LEFT JOIN yields a row even for a host with no matching status. getInt reads that
        // NULL oid_id as 0, so unless 0 is a dictionary id, the value lands under a null key that
        // no lookup reads.
        namedParameterJdbcOperations.query(
            "SELECT domains.id, oid_id, value " +
            "FROM domain_tree domains " +
            "LEFT JOIN status ON status.domain_id = domains.id AND oid_id IN (:host_properties_oid_ids) " +
            "WHERE domains.node_type='HOST'" +
            "ORDER BY domains.id",
            FCollections.asMap(FCollections.entry("host_properties_oid_ids", FCollections.normalizeNullOrEmptyToNull(hostPropertiesOids.keySet()))),
            rs -> {
                long hostId = rs.getLong(1);
                // Grouping relies on ORDER BY domains.id: with rows for hosts 5, 5, 7, host 5 is
                // written when the first row of 7 arrives, and host 7 after the query.
                if (hostId != lastHostId[0] && lastHostId[0] != 0L) {
                    insertHostProperties(jdbcOperations, lastHostId[0], hostStatusInfo);
                }
                lastHostId[0] = hostId;
                String oid = hostPropertiesOids.get(rs.getInt(2));
                hostStatusInfo.put(oid, rs.getString(3));
            });

        // Writes the final host; skipped when the query returned no host rows.
        if (lastHostId[0] != 0L) {
            insertHostProperties(jdbcOperations, lastHostId[0], hostStatusInfo);
        }
    }

    private Map<Integer, String> getOidIds(NamedParameterJdbcTemplate namedParamJdbcOperations, final String[] oids) {
        final Map<Integer, String> idsToOids = new HashMap<>();
        namedParamJdbcOperations.query(
            "SELECT id, oid FROM oid_dictionary WHERE oid IN (:oids)",
            ImmutableMap.of("oids", Arrays.asList(oids)),
            (RowCallbackHandler) rs -> idsToOids.put(rs.getInt(1), rs.getString(2)));
        return idsToOids;
    }

    /**
     * Inserts when the host has no row, and updates only when the display name or OS id differ,
     * leaving an equal row untouched.
     */
    private void insertHostProperties(JdbcOperations jdbcOperations, long hostId, Map<String, String> hostStatusInfo) {
        int osId = operatingSystemId(jdbcOperations, hostStatusInfo);
        String displayName = displayName(hostStatusInfo);
        Optional<HostProperties> existingHostProperties = queryForHostProperties(jdbcOperations, hostId);
        if (!existingHostProperties.isPresent()) {
            jdbcOperations.update(
                "INSERT INTO host_properties (domain_id, display_name, operating_system_id) VALUES (?, ?, ?)",
                hostId, displayName, osId
            );
        } else if (!existingHostProperties.get().equals(new HostProperties(displayName, osId))) {
            jdbcOperations.update(
                "UPDATE host_properties SET display_name = ?, operating_system_id = ? WHERE domain_id = ?",
                displayName, osId, hostId
            );
        }
        // Clearing is required because the map is shared across hosts; otherwise one host's values
        // would carry into the next.
        hostStatusInfo.clear();
    }

    /**
     * Precedence is WINS name, then first DNS name, then first IP address, else null. For example,
     * with no WINS name and a DNS list "hosta hostb", the result is "hosta".
     */
    private String displayName(Map<String, String> hostStatusInfo) {
        String winsName = hostStatusInfo.get(HOST_PROPERTIES_OIDS[0]);
        if (winsName != null) {
            return winsName.trim();
        }

        String dnsNameList = hostStatusInfo.get(HOST_PROPERTIES_OIDS[1]);
        // Only a DNS list that is exactly localhost.localdomain, ignoring case, is skipped; a list
        // with further names still uses its first item.
        if (dnsNameList != null && !isDnsMeaningless(dnsNameList.trim())) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(dnsNameList.trim());
        }

        String ipAddressList = hostStatusInfo.get(HOST_PROPERTIES_OIDS[2]);
        if (ipAddressList != null) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(ipAddressList.trim());
        }

        return null;
    }

    private static boolean isDnsMeaningless(String dnsNameList) {
        return dnsNameList.equalsIgnoreCase("localhost.localdomain");
    }

    /**
     * A missing version becomes an empty string. The four values are matched against existing
     * operating_systems rows, and a new row is inserted, returning its generated id, only when
     * none matches.
     */
    private int operatingSystemId(JdbcOperations jdbcOperations, Map<String, String> hostStatusInfo) {
        int platformId = parsePlatformId(hostStatusInfo.get(HOST_PROPERTIES_OIDS[3]));
        String version = hostStatusInfo.get(HOST_PROPERTIES_OIDS[4]);
        String type = hostStatusInfo.get(HOST_PROPERTIES_OIDS[5]);
        String arch = hostStatusInfo.get(HOST_PROPERTIES_OIDS[6]);
        OperatingSystem os = OperatingSystem.operatingSystem(
            platformId,
            Objects.nonNull(version) ? version : "",
            OsType.getOsTypeById(type),
            Architecture.getArchitectureById(arch));

        Integer osId = queryForOperatingSystem(jdbcOperations, os);
        if (osId != null) {
            return osId;
        }

        // SimpleJdbcInsert needs a JdbcTemplate, so the JdbcOperations passed to run must be one
        // at run time or this cast throws ClassCastException.
        SimpleJdbcInsert osInsert = new SimpleJdbcInsert((JdbcTemplate) jdbcOperations)
            .withTableName("operating_systems")
            .usingColumns("platform", "version", "platform_type", "architecture")
            .usingGeneratedKeyColumns("id");
        Map<String, Serializable> args = ImmutableMap.of(
            "platform", os.getId(),
            "version", os.getVersion(),
            "platform_type", os.getType().getId(),
            "architecture", os.getArchitecture().getId());
        return osInsert.executeAndReturnKey(args).intValue();
    }

    /**
     * Missing text, non-numeric text such as "abc", and ids that OperatingSystem reports as
     * unknown all map to UNKNOWN_PLATFORM.
     */
    private static int parsePlatformId(String platformIdString) {
        if (platformIdString == null) {
            return UNKNOWN_PLATFORM;
        }
        try {
            int platformId = Integer.parseInt(platformIdString);
            return OperatingSystem.isUnknownPlatform(platformId) ? UNKNOWN_PLATFORM : platformId;
        } catch (NumberFormatException ex) {
            return UNKNOWN_PLATFORM;
        }
    }

    /**
     * Returns null when no row matches; more than one match is not caught and propagates as
     * IncorrectResultSizeDataAccessException.
     */
    private Integer queryForOperatingSystem(JdbcOperations jdbcOperations, OperatingSystem os) {
        try {
            return jdbcOperations.queryForObject(
                "SELECT id FROM operating_systems WHERE platform = ? AND version = ? AND platform_type = ? AND architecture = ?",
                Integer.class,
                os.getId(),
                os.getVersion(),
                os.getType().getId(),
                os.getArchitecture().getId());

        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    private Optional<HostProperties> queryForHostProperties(JdbcOperations jdbcOperations, long hostId) {
        try {
            return Optional.of(jdbcOperations.queryForObject(
                "SELECT display_name, operating_system_id FROM host_properties WHERE domain_id = ?",
                (rs, rowNum) -> new HostProperties(rs.getString(1), rs.getInt(2)),
                hostId));

        } catch (EmptyResultDataAccessException e) {
           return Optional.empty();
        }
    }

    /**
     * Value holder compared on display name, null-safely, and on OS id, so insertHostProperties
     * can skip rows that already match.
     */
    static final class HostProperties {

        private final String displayName;
        private final int osId;

        HostProperties(String displayName, int osId) {
            this.displayName = displayName;
            this.osId = osId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getOsId() {
            return osId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HostProperties that = (HostProperties) o;
            return osId == that.osId &&
                Objects.equals(displayName, that.displayName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, osId);
        }
    }
}
