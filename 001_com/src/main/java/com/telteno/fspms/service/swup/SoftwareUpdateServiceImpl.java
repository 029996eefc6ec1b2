/*
 * Serves software update data from JDBC tables, with three cached dictionaries. One maps update
 * ids to update records, one maps ids to digests, and one maps vendor names to vendor rows; they
 * load from the database on lookup, and the update and vendor dictionaries insert rows they cannot
 * find. Query methods expand domain ids into host ids through the domain tree repository and then
 * read missing_software_updates, passing host id collections through the query splitter. The
 * streaming methods write rows to an OutputStream through a serializer and call finish once the
 * query returns. The counting method collects update ids into sets, so an update found through
 * several hosts or domains counts once.
 */
package com.telteno.fspms.service.swup;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ComputingBidiMap;
import com.telteno.common.util.FCollections;
import com.telteno.commons.java.spring.remoting.streaming.ListSerializer;
import com.telteno.commons.java.spring.remoting.streaming.MapSerializer;
import com.telteno.commons.java.spring.remoting.streaming.RowMappingListSerializer;
import com.telteno.fspms.api.su.ExclusionRule;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.api.su.SoftwareUpdateStatus;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.psp.service.su.Category;
import com.telteno.psp.service.su.InstallationResult;
import com.telteno.psp.service.su.Severity;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.telteno.psp.service.su.SoftwareUpdateRowMapper;
import com.telteno.psp.service.su.Vendor;
import com.google.common.annotations.VisibleForTesting;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring runs each public method in a transaction by default; the three dictionary getters lower
 * this to SUPPORTS, so handing out the shared caches joins an existing transaction but never
 * starts one.
 */
@Transactional
@Service("softwareUpdateService")
public class SoftwareUpdateServiceImpl implements SoftwareUpdateService {

    /**
     * isSoftwareUpdaterInstalledOnAnyHost turns these two OID strings into numeric ids through
     * oidDictionary.
     */
    public static final String SWUP_MIB_VERSION_STATUS = "1.3.6.1.4.1.2213.59.2.4";
    public static final String SWUP_COMPONENT_VERSION_STATUS = "1.3.6.1.4.1.2213.59.2.1";

    private final DbOperations dbOperations;
    private final DomainTreeRepository domainTreeRepository;
    /**
     * Only getKey is used on this map, to go from an OID string to the id stored in the status
     * table.
     */
    private final BidiMap<Integer, String> oidDictionary;
    /**
     * Cache of update id to update record, backed by two ConcurrentHashMaps; callers get it
     * through an unmodifiable wrapper, but the getKey override below can still write to it from
     * inside.
     */
    private final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary;
    /**
     * Cache of update id to digest; unlike softwareUpdateDictionary it only reads, so an unknown
     * id or digest gives null and no row is inserted.
     */
    private final BidiMap<Integer, String> softwareUpdateDigestDictionary;
    /**
     * Vendor name to vendor row; it is filled with every vendor at construction and then grows as
     * get is called with new names.
     */
    private final Map<String, Vendor> vendorDictionary;

    /**
     * Built with the splitter limit passed to the constructor: 100 through the injected
     * constructor, or any value tests pass in.
     */
    private final NamedParameterQuerySplitter querySplitter;
    private final RowMapper<SoftwareUpdate> softwareUpdateRowMapper = new SoftwareUpdateRowMapper();
    /**
     * Shared by getMissingUpdatesForDomain and getUpdateStatusForHosts, whose queries both select
     * installation_time, installation_result, installation_result_ext, status and start_time.
     */
    private final RowMapper<SoftwareUpdateStatus> softwareUpdateInstallationStatusRowMapper = new SoftwareUpdateInstallationStatusRowMapper();

    @Inject
    public SoftwareUpdateServiceImpl(final DbOperations dbOperations, final DomainTreeRepository domainTreeRepository,
                                     final OidRepository oidRepository
    ) {
        this(dbOperations, domainTreeRepository, oidRepository, 100);
    }

    @VisibleForTesting
    public SoftwareUpdateServiceImpl(final DbOperations dbOperations, final DomainTreeRepository domainTreeRepository,
                                     final OidRepository oidRepository, final int splitterLimit) {
        // Unlike the other dependencies, oidRepository gets no requireNonNull, but a null one
        // still fails here with a NullPointerException because the call dereferences it.
        this.oidDictionary = oidRepository.getOidDictionary();
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.domainTreeRepository = Objects.requireNonNull(domainTreeRepository);
        // A bound method reference, so getNamedParameterJdbcOperations is called each time the
        // splitter runs a query, not once at construction.
        this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations, splitterLimit);
        // queryUpdate and queryIdOrInsert are handed to the computing map as its two loaders, so a
        // reverse lookup of an unknown update can insert a new software_updates row.
        this.softwareUpdateDictionary = UnmodifiableBidiMap.unmodifiableBidiMap(new ComputingBidiMap<Integer, SoftwareUpdate>(
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
                this::queryUpdate, this::queryIdOrInsert) {
            // Reverse lookup that also refreshes stored details: it returns the id for an update
            // and, when the incoming record brings new or changed details, writes them to the row
            // and to the cache first.
            @Override
            public Integer getKey(final Object v) {
                final SoftwareUpdate update = (SoftwareUpdate) v;
                // Resolves the id through the parent lookup, which may come from the cache or from
                // queryIdOrInsert.
                final Integer id = super.getKey(update);
                final SoftwareUpdate oldUpdate = get(id);
                // Because && binds tighter than ||, this reads (cached has no details and incoming
                // has) or (both have details and the properties differ). Cached without details
                // and incoming with them leads to a write; both with equal properties leads to
                // none; incoming without details never overwrites the cache.
                if (oldUpdate.hasNoDetails() && update.hasDetails()
                        || (oldUpdate.hasDetails() && (update.hasDetails() && oldUpdate.propertiesDiffer(update)))) {
                    //it may happen that software update has empty details
                    //once it has details we must store details in db and overwrite in cache
                    //details may be updated in some cases so we need not only check existence of details but also difference of properties
                    SoftwareUpdateServiceImpl.this.update(id, update);
                    // Runs after the database update, so the cache only changes once the row has
                    // been written.
                    put(id, update);
                }
                return id;
            }
        });
        // A raw ComputingBidiMap built from two lambdas: id to digest and digest to id, each a
        // single-column lookup returning null when no row matches.
        this.softwareUpdateDigestDictionary = UnmodifiableBidiMap.unmodifiableBidiMap(new ComputingBidiMap(
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
                (Object id) -> JdbcUtils
                        .queryForOptional(dbOperations, "SELECT digest FROM software_updates WHERE id = ?", (rs, i) -> rs.getString(1), id)
                        .orElse(null),
                (Object digest) -> JdbcUtils
                        .queryForOptional(dbOperations, "SELECT id FROM software_updates WHERE digest = ?", (rs, i) -> rs.getInt(1), StringUtils.toUpperCase((String) digest))
                        .orElse(null)
        ));

        // An anonymous ConcurrentHashMap subclass; its instance initializer runs during
        // construction, so the vendor table must be readable when the service is created.
        this.vendorDictionary = Collections.unmodifiableMap(new ConcurrentHashMap<String, Vendor>() {
            {
                // Preloads every vendor keyed by name; getSupportedSoftwareVendors later lists
                // exactly what this map holds.
                dbOperations.query(" SELECT id, name FROM swup_software_vendors", (RowMapper<Vendor>) (rs, rowNum) -> new Vendor(rs.getInt(1), rs.getString(2)))
                        .forEach(vendor -> put(vendor.getName(), vendor));
            }

            @Override
            public Vendor get(final Object key) {
                // ConcurrentHashMap.computeIfAbsent applies the function at most once per missing
                // key. For a new name it first looks up an existing row by name and otherwise
                // inserts one, building the Vendor from the number the insert returns, cast to
                // int. A null name fails with NullPointerException, since ConcurrentHashMap
                // rejects null keys.
                return computeIfAbsent((String) key, name ->
                        JdbcUtils.queryForOptional(dbOperations, "SELECT id FROM swup_software_vendors WHERE name = ?",
                                (rs, rowNum) -> new Vendor(rs.getInt(1), name), name)
                                .orElseGet(() -> new Vendor((int) dbOperations.insert("INSERT INTO swup_software_vendors (name) VALUES (?)", name), name))
                );
            }
        });
    }

    /**
     * Finds an update's id by exact digest match; when none exists it inserts the update and
     * returns the number dbOperations.insert gives back, cast to int. Strings are cut to the
     * column widths given here, a null category becomes SECURITY_UPDATE and a null severity
     * becomes UNCLASSIFIED. update() applies the same widths and defaults, so the two methods must
     * change together.
     */
    private Integer queryIdOrInsert(final SoftwareUpdate update) {
        return JdbcUtils.queryForOptional(dbOperations,
                "SELECT id FROM software_updates WHERE digest = ?",
                (rs, rowNum) -> (Integer) rs.getObject(1),
                update.getDigest()
        ).orElseGet(() -> (int) dbOperations.insert("INSERT INTO software_updates "
                        + "(id, digest, bulletin_id, product_name, sp_name, patch_name, category, severity, vendor_name, update_name, description_url, cve_id, kb) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                update.getId() == -1
                        ? null
                        : update.getId(), //id -1 is stored as null
                StringUtils.truncate(update.getDigest(), 128),
                StringUtils.truncate(update.getBulletinId(), 128),
                StringUtils.truncate(update.getProductName(), 200),
                StringUtils.truncate(update.getServicePackName(), 200),
                StringUtils.truncate(update.getPatchName(), 255),
                update.getCategory() != null ? update.getCategory().getId() : Category.SECURITY_UPDATE.getId(),
                update.getSeverity() != null ? update.getSeverity().getId() : Severity.UNCLASSIFIED.getId(),
                StringUtils.truncate(update.getVendorName(), 128),
                StringUtils.truncate(update.getUpdateName(), 255),
                StringUtils.truncate(update.getDescriptionUrl(), 2000),
                StringUtils.truncate(update.getCveId(), 65535),
                StringUtils.truncate(update.getKb(), 128)
        ));
    }

    /**
     * Loads one update by id, turning the stored category and severity ids back into enum values;
     * returns null when no row exists.
     */
    private SoftwareUpdate queryUpdate(final Integer id) {
        return JdbcUtils.queryForOptional(dbOperations,
                "SELECT id, digest, bulletin_id, product_name, sp_name, patch_name, category, severity, vendor_name, update_name, description_url, cve_id, kb FROM software_updates WHERE id = ?",
                (rs, rowNum) -> new SoftwareUpdate(
                        rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
                        Category.resolveCategoryById(rs.getInt(7)),
                        Severity.resolveSeverityById(rs.getInt(8)),
                        rs.getString(9),
                        rs.getString(10),
                        rs.getString(11),
                        rs.getString(12),
                        rs.getString(13)
                ),
                id
        ).orElse(null);
    }

    /**
     * Rewrites every detail column of an existing row except id and digest, which stay as
     * inserted. It uses the same truncation and null defaults as queryIdOrInsert.
     */
    private void update(final Integer id, final SoftwareUpdate update) {
        dbOperations.update("UPDATE software_updates SET bulletin_id = ?, product_name = ?, sp_name = ?, patch_name = ?, "
                        + "category = ?, severity = ?, vendor_name = ?, update_name = ?, description_url = ?, cve_id = ?, kb = ? "
                        + "WHERE id = ?",
                StringUtils.truncate(update.getBulletinId(), 128),
                StringUtils.truncate(update.getProductName(), 200),
                StringUtils.truncate(update.getServicePackName(), 200),
                StringUtils.truncate(update.getPatchName(), 255),
                update.getCategory() != null ? update.getCategory().getId() : Category.SECURITY_UPDATE.getId(),
                update.getSeverity() != null ? update.getSeverity().getId() : Severity.UNCLASSIFIED.getId(),
                StringUtils.truncate(update.getVendorName(), 128),
                StringUtils.truncate(update.getUpdateName(), 255),
                StringUtils.truncate(update.getDescriptionUrl(), 2000),
                StringUtils.truncate(update.getCveId(), 65535),
                StringUtils.truncate(update.getKb(), 128),
                id
        );
    }

    /**
     * The domain ids must not be empty. They are expanded to their descendant hosts, and the
     * subquery uses DISTINCT so each missing update appears once per chunk. Collecting into a
     * HashSet also merges duplicates across chunks, so the returned list has no defined order.
     */
    public List<SoftwareUpdate> getMissingUpdatesForDomains(final long... domainIds) {
        AssertUtils.checkParamIsNotEmpty(domainIds);
        final Collection<Long> descendants = domainTreeRepository.getDescendantHosts(domainIds);
        final Set<SoftwareUpdate> missingUpdates = new HashSet<>();

        querySplitter.query("SELECT software_updates.id, digest, bulletin_id, product_name, patch_name, sp_name, "
                        + "category, severity, vendor_name, update_name, cve_id, kb, description_url "
                        + "FROM software_updates JOIN "
                        + "(SELECT DISTINCT msu.software_update_id FROM missing_software_updates AS msu "
                        + "WHERE msu.computer_id IN (:descendants) "
                        + ") AS msu2 ON msu2.software_update_id = software_updates.id",
                "descendants", descendants,
                rs -> missingUpdates.add(softwareUpdateRowMapper.mapRow(rs, 0)));

        return new ArrayList<>(missingUpdates);
    }

    /**
     * Runs the whole-domain query for domainId and keeps only the updates whose per-host map has
     * an entry for that same id. The linked map keeps the update order of that query.
     */
    public Map<SoftwareUpdate, SoftwareUpdateStatus> getMissingUpdatesForHost(final long domainId, final boolean withExcluded) {
        return getMissingUpdatesForDomain(domainId, withExcluded).entrySet().stream()
                .filter(entry -> entry.getValue().containsKey(domainId))
                .map(entry -> FCollections.entry(
                        entry.getKey(),
                        entry.getValue().get(domainId)
                ))
                .collect(FCollections.toLinkedMap());
    }

    public Map<SoftwareUpdate, Map<Long, SoftwareUpdateStatus>> getMissingUpdatesForDomain(final long domainId, final boolean withExcluded) {
        // When withExcluded is false, a row whose log marks the update EXCLUDED is dropped, unless
        // the log entry is older than the operation's start time. Example: excluded at time 10 and
        // the operation started at 20 keeps the row; excluded at 30 drops it. A row with no log
        // entry is always kept.
        final String excludedCondition = withExcluded ? "" :
                "AND (log.installation_result <> " + InstallationResult.EXCLUDED.getId() + " OR log.installation_result IS NULL"
                        + " OR log.installation_time < op.start_time)";
        // A LinkedHashMap keeps the su.id ascending order of the rows, and the inner maps keep
        // each update's hosts in the order they first appear.
        final Map<SoftwareUpdate, Map<Long, SoftwareUpdateStatus>> result = new LinkedHashMap<>();
        final Set<Long> descendants = domainTreeRepository.getDescendantHosts(domainId);
        // A domain with no descendant hosts yields an empty map and runs no query.
        if (!descendants.isEmpty()) {
            final String condition = "WHERE msu.computer_id IN (:domains) "
                    + excludedCondition
                    + " ORDER BY su.id ASC, cop.operation_id DESC ";
            querySplitter.query("SELECT su.id, su.digest, su.bulletin_id, su.product_name, su.patch_name, su.sp_name, su.category, su.severity, "
                                    + "su.vendor_name, su.update_name, su.cve_id, su.kb, su.description_url, "
                                    + "log.installation_time, log.installation_result, log.installation_result_ext, cop.status, "
                                    + "msu.computer_id, op.start_time "
                                    + "FROM missing_software_updates msu "
                                    + "LEFT JOIN software_update_operations su_op ON su_op.software_update_id = msu.software_update_id "
                                    + "LEFT JOIN computer_operations cop ON cop.operation_id = su_op.operation_id AND cop.computer_id = msu.computer_id "
                                    + "LEFT JOIN operations op ON cop.operation_id = op.id "
                                    + "JOIN software_updates su ON su.id = msu.software_update_id "
                                    + "LEFT JOIN software_update_installation_log log ON log.software_update_id = su.id AND log.computer_id = msu.computer_id "
                                    + condition,
                    "domains", descendants,
                    resultSet -> {
                        // Rows for one update fold into a single key only as far as
                        // SoftwareUpdate's equals and hashCode treat the mapped records as equal.
                        final SoftwareUpdate softwareUpdate = softwareUpdateRowMapper.mapRow(resultSet, 0);
                        result.computeIfAbsent(softwareUpdate, key -> new LinkedHashMap<>())
                                .computeIfAbsent(resultSet.getLong("computer_id"), key -> {
                                    // The status mapper throws the checked SQLException, which the
                                    // computeIfAbsent function cannot declare, so it is rethrown
                                    // wrapped in a RuntimeException.
                                    try {
                                        return softwareUpdateInstallationStatusRowMapper.mapRow(resultSet, 0);
                                    } catch (SQLException e) {
                                        throw new RuntimeException(e);
                                    }
                                });
                    });
        }
        return result;
    }

    /**
     * Streams computer_id mapped to installation status for one update, covering every host under
     * the given domains; the domain ids must not be empty, and rows come out ordered by
     * computer_id.
     */
    public void getUpdateStatusForHosts(final OutputStream out, final int softwareUpdateId, final long... domainIds) {
        AssertUtils.checkParamIsNotEmpty(domainIds);
        final MapSerializer<Long, SoftwareUpdateStatus> serializer = new MapSerializer<Long, SoftwareUpdateStatus>(out) {
            // Pairs each row's computer_id with the status the shared row mapper builds from the
            // same row.
            protected Map.Entry<Long, SoftwareUpdateStatus> mapRow(final ResultSet resultSet) throws SQLException {
                return FCollections.entry(
                        (Long) resultSet.getObject("computer_id"),
                        softwareUpdateInstallationStatusRowMapper.mapRow(resultSet, 0)
                );
            }
        };
        // A node matches when its node_path equals dst's path or starts with it, so a given domain
        // covers itself and every node beneath it.
        querySplitter.query("SELECT msu.computer_id , log.installation_time, log.installation_result, log.installation_result_ext, operations.status, operations.start_time "
                        + "FROM missing_software_updates msu "
                        + "JOIN domain_tree computers ON computers.id = msu.computer_id "
                        + "JOIN domain_tree dst ON computers.node_path LIKE CONCAT (dst.node_path, '%') "
                        + "LEFT JOIN (SELECT su_op.software_update_id, cop.computer_id, cop.status, op.start_time "
                        + "FROM operations op "
                        + "JOIN computer_operations cop ON cop.operation_id = op.id "
                        + "JOIN software_update_operations su_op ON su_op.operation_id = cop.operation_id "
                        + "AND op.id = cop.operation_id"
                        + ")AS operations ON operations.software_update_id = msu.software_update_id "
                        + "AND operations.computer_id = msu.computer_id "
                        + "LEFT JOIN software_update_installation_log log ON log.software_update_id = msu.software_update_id "
                        + "AND log.computer_id = msu.computer_id "
                        + "WHERE dst.id IN (:domains) "
                        + "AND msu.software_update_id = :updateId "
                        + "ORDER BY msu.computer_id",
                "domains", FCollections.normalizeNullOrEmptyToNull(FCollections.asSet(domainIds)),
                FCollections.asMap(FCollections.entry("updateId", softwareUpdateId)),
                serializer);
        // Called only after the query has handed every row to the serializer.
        serializer.finish();
    }

    /**
     * Streams the updates of category 0 that match an exclusion rule. Product name is matched as a
     * substring, while bulletin id and vendor name must match exactly. trimToNull turns blank
     * fields into nulls, so they do not filter; if all three are blank, the first condition is
     * false and nothing is written. getVendor() must not return null, since its name is read
     * directly.
     */
    public void getMatchingSecurityUpdates(final OutputStream out, final ExclusionRule exclusionRule) {
        final ListSerializer serializer = new RowMappingListSerializer(out, softwareUpdateRowMapper);
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT software_updates.id, digest, bulletin_id, product_name, patch_name, sp_name, category, severity, vendor_name, update_name, cve_id, kb, description_url "
                        + "FROM software_updates WHERE (:product IS NOT NULL OR :bulletinId IS NOT NULL OR :vendorName IS NOT NULL) "
                        + "AND (product_name LIKE CONCAT('%', :product, '%') OR :product IS NULL) "
                        + "AND (bulletin_id = :bulletinId OR :bulletinId IS NULL) "
                        + "AND (vendor_name = :vendorName OR :vendorName IS NULL) "
                        + "AND category = 0",
                FCollections.asMap(
                        FCollections.entry("product", org.apache.commons.lang3.StringUtils.trimToNull(exclusionRule.getProductName())),
                        FCollections.entry("bulletinId", org.apache.commons.lang3.StringUtils.trimToNull(exclusionRule.getBulletinId())),
                        FCollections.entry("vendorName", org.apache.commons.lang3.StringUtils.trimToNull(exclusionRule.getVendor().getName()))
                ),
                serializer);
        serializer.finish();
    }

    /**
     * The repository splits the input into plain host ids and domain node paths. Host ids are
     * queried in one split query, and each node path is queried on its own; all ids go into one
     * set. Example: update 7 missing on host 3 and also on a host under a given domain is counted
     * once.
     */
    public int getMissingUpdatesCountForDomains(final long[] domainIds, final Category category, final Severity severity) {
        final Pair<List<Long>, List<String>> hostsIdsAndDomainsNodePaths = domainTreeRepository.getHostIdsAndDomainsNodePathsWithoutIntersections(domainIds);
        final Set<Integer> missingUpdatesIds = new HashSet<>();

        final RowCallbackHandler rowCallbackHandler = rs -> missingUpdatesIds.add(rs.getInt("software_update_id"));

        // An empty host list becomes null, so the host query is skipped.
        final Collection<Long> hostIds = FCollections.normalizeNullOrEmptyToNull(hostsIdsAndDomainsNodePaths.getLeft());

        if (hostIds != null) {
            querySplitter.query("SELECT software_updates.id AS software_update_id "
                            + "FROM software_updates JOIN ( "
                            + "SELECT DISTINCT software_update_id  "
                            + "FROM missing_software_updates  WHERE computer_id IN (:host_ids) "
                            + ") AS msu ON msu.software_update_id = software_updates.id "
                            + "WHERE category = :category AND severity = :severity ",
                    "host_ids", hostIds,
                    FCollections.asMap(FCollections.entry("category", category.getId()), FCollections.entry("severity", severity.getId())),
                    rowCallbackHandler
            );
        }

        final List<String> nodePaths = hostsIdsAndDomainsNodePaths.getRight();
        if (nodePaths != null) {
            for (final String nodePath : nodePaths) {
                queryMissingUpdates(category, severity, nodePath, rowCallbackHandler);
            }
        }
        return missingUpdatesIds.size();
    }

    /**
     * The root path matches every missing update, so it gets a query with no domain_tree join. For
     * any other path, LIKE CONCAT(?, '_%') needs at least one more character, so it matches
     * descendants but not the node itself: for a path p, p followed by more text matches, and p
     * alone does not.
     */
    private void queryMissingUpdates(final Category category, final Severity severity,
                                     final String nodePath, final RowCallbackHandler rowCallbackHandler) {
        if (nodePath.equals(domainTreeRepository.getRootNodePath())) {
            dbOperations.query("SELECT software_updates.id AS software_update_id "
                            + "FROM software_updates JOIN( "
                            + "SELECT DISTINCT software_update_id  "
                            + "FROM missing_software_updates "
                            + ") AS msu ON msu.software_update_id = software_updates.id "
                            + "WHERE category = ? AND severity = ? ",
                    FCollections.asArray(category.getId(), severity.getId()),
                    rowCallbackHandler
            );
        } else {
            dbOperations.query("SELECT software_updates.id AS software_update_id "
                            + "FROM software_updates JOIN ( "
                            + "SELECT DISTINCT software_update_id  "
                            + "FROM missing_software_updates u  "
                            + "JOIN domain_tree d ON u.computer_id = d.id  "
                            + "WHERE d.NODE_PATH LIKE CONCAT(?, '_%')  "
                            + ") AS msu ON msu.software_update_id = software_updates.id "
                            + "WHERE category = ? AND severity = ? ",
                    FCollections.asArray(nodePath, category.getId(), severity.getId()),
                    rowCallbackHandler
            );
        }
    }

    /**
     * Counts the missing rows of one category and severity on a single host. Unlike
     * getMissingUpdatesForDomain, an EXCLUDED log entry hides a row whatever its time relative to
     * any operation.
     */
    public int getMissingUpdatesCountForHostWithoutExcluded(final long domainId, final Category category, final Severity severity) {
        Integer count = dbOperations.queryForObject("SELECT COUNT(1) AS count FROM missing_software_updates AS msu "
                        + "JOIN software_updates su ON su.id = msu.software_update_id "
                        + "LEFT JOIN software_update_installation_log log ON log.software_update_id = su.id "
                        + "AND log.computer_id = msu.computer_id "
                        + "WHERE msu.computer_id = ? "
                        + "AND su.category = ? AND su.severity = ? "
                        + "AND (log.installation_result <> ? OR log.installation_result IS NULL)",
                Integer.class,
                domainId, category.getId(), severity.getId(), InstallationResult.EXCLUDED.getId());
        // Turns a null from queryForObject into 0, so the unboxing return cannot throw.
        if (count == null) {
            count = 0;
        }
        return count;
    }

    @Override
    public List<SoftwareUpdate> getSoftwareUpdatesByIds(final Collection<Integer> softwareUpdateIds) {
        // The ids must not be empty. Results pass through a HashSet, so ids with no row are simply
        // absent and the returned list has no defined order.
        AssertUtils.checkParamIsNotEmpty(softwareUpdateIds);

        final Set<SoftwareUpdate> softwareUpdates = new HashSet<>();

        querySplitter.query("SELECT id, digest, bulletin_id, product_name, patch_name, sp_name, category, severity, vendor_name, update_name, cve_id, kb, description_url "
                        + "FROM software_updates WHERE id IN (:update_ids)",
                "update_ids", softwareUpdateIds,
                rs -> softwareUpdates.add(softwareUpdateRowMapper.mapRow(rs, 0)));
        return new ArrayList<>(softwareUpdates);
    }

    @Override
    public boolean isSoftwareUpdaterInstalledOnAnyHost() {
        // BidiMap.getKey returns null for an OID missing from the dictionary; EXISTS is true when
        // any status row carries either id.
        final Integer swupMibVersionStatus = oidDictionary.getKey(SoftwareUpdateServiceImpl.SWUP_MIB_VERSION_STATUS);
        final Integer swupVersionOid = oidDictionary.getKey(SoftwareUpdateServiceImpl.SWUP_COMPONENT_VERSION_STATUS);

        return dbOperations.getNamedParameterJdbcOperations().queryForObject(
                "SELECT EXISTS(SELECT domain_id FROM status WHERE oid_id IN (:oids))",
                Collections.singletonMap("oids", Arrays.asList(swupMibVersionStatus, swupVersionOid)),
                Boolean.class
        );
    }

    /**
     * Returns the same shared cache instance on every call, never a copy.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public BidiMap<Integer, SoftwareUpdate> getSoftwareUpdateDictionary() {
        return softwareUpdateDictionary;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public BidiMap<Integer, String> getSoftwareUpdateDigestDictionary() {
        return softwareUpdateDigestDictionary;
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public Map<String, Vendor> getVendorDictionary() {
        return vendorDictionary;
    }

    /**
     * sort(null) uses Vendor's natural ordering, on a copy of the vendors loaded at construction
     * or added through get since then.
     */
    public List<Vendor> getSupportedSoftwareVendors() {
        final List<Vendor> vendors = new ArrayList<>(vendorDictionary.values());
        vendors.sort(null);
        return vendors;
    }

}
