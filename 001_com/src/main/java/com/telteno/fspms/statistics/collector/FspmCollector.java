/*
 * Builds a Statistics snapshot from the current time, two registry properties, a flattened list of
 * general items and a host-statistics table. General items come from a supplier invoked when
 * MibsLoadedEvent arrives, so that event must precede any collect call. Before it, generalItems is
 * null and collect fails with NullPointerException. The host table comes from one grouped SQL
 * query, generated from the configured columns, that counts hosts with status rows for each
 * combination of column values.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.upstream.Column;
import com.telteno.commons.java.upstream.Item;
import com.telteno.commons.java.upstream.Row;
import com.telteno.commons.java.upstream.Statistics;
import com.telteno.commons.java.upstream.Table;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.mib.MibsLoadedEvent;
import com.telteno.fspms.statistics.config.Config;
import com.telteno.fspms.statistics.config.ConnectionStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class FspmCollector {

    private final DbOperations dbOperations;
    private final Config config;
    /**
     * Fetched once at construction. getRows looks up the Integer key of a column id here to fill
     * the oid_id filter.
     */
    private final BidiMap<Integer, String> oidDictionary;
    private final TimeSource timeSource;
    private final Supplier<Iterable<ItemEntry>> generalItemsSupplier;

    private Iterable<ItemEntry> generalItems;

    public FspmCollector(final DbOperations dbOperations,
                         final OidRepository oidRepository,
                         final Config config,
                         final TimeSource timeSource,
                         final Supplier<Iterable<ItemEntry>> generalItemsSupplier) {

        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.config = Objects.requireNonNull(config);
        this.oidDictionary = Objects.requireNonNull(oidRepository).getOidDictionary();
        this.timeSource = Objects.requireNonNull(timeSource);
        this.generalItemsSupplier = Objects.requireNonNull(generalItemsSupplier);
    }

    @EventListener(MibsLoadedEvent.class)
    public FspmCollector createGeneralItems() {
        generalItems = generalItemsSupplier.get();
        return this;
    }

    /**
     * Overrides the class-level transaction settings to make this one read-only.
     */
    @Transactional(readOnly = true)
    public Statistics collect() {
        return new Statistics(
                timeSource.getTime(),
                getCustomerNumber(),
                getInstallationId(),
                getGeneralItems(),
                getHostStatistics()
        );
    }

    private String getCustomerNumber() {
        String customerNumber =  dbOperations.getRegDataProperty("fspms.customer.number");
        // An absent customer number becomes empty text; the installation id below is returned as
        // read, without this normalization.
        return StringUtils.normalizeNullToEmpty(customerNumber);
    }

    private String getInstallationId() {
        return dbOperations.getRegDataProperty("fspms.installation.id");
    }

    private List<Item> getGeneralItems() {
        final List<Item> items = new ArrayList<>();
        generalItems.forEach(generalItem -> items.addAll(generalItem.getItems()));
        return items;
    }

    private Table getHostStatistics() {
        // This is checked before the columns are read, so a config with no connection statuses
        // fails even if no connection-time column is requested.
        if (config.getConnectionStatuses().isEmpty()) {
            throw new IllegalStateException("No connection statuses found, check the config");
        }
        List<Column> columns = config.getTableColumns("host-statistics");
        return new Table(columns, getRows(columns));
    }

    private Collection<Row> getRows(final List<Column> columns) {
        final long currentTime = timeSource.getTime();
        int knownColumnCount = 0;
        int oidCount = 0;

        StringBuilder selectPart = new StringBuilder("COUNT(1)");
        // The base set is the hosts with at least one status row. Each later LEFT OUTER JOIN keeps
        // such hosts even when they lack the joined data, leaving NULL in that column.
        StringBuilder fromPart = new StringBuilder(" FROM (SELECT id FROM domain_tree WHERE node_type='HOST'"
                + " AND EXISTS (SELECT 1 FROM status WHERE domain_id = domain_tree.id)) AS hosts_with_status ");
        StringBuilder groupBy = new StringBuilder(" GROUP BY ");

        for (Column column : columns) {
            if (column.isOid()) {
                selectPart  .append(", status").append(oidCount).append(".value");
                fromPart    .append("LEFT OUTER JOIN (SELECT domain_id, value FROM status WHERE oid_id = ")
                        .append(oidDictionary.getKey(column.getId())).append(") AS status").append(oidCount)
                        .append(" ON hosts_with_status.id = status").append(oidCount).append(".domain_id ");
                if (knownColumnCount > 0)
                    groupBy.append(", ");
                groupBy.append("status").append(oidCount).append(".value");
                knownColumnCount ++;
                oidCount ++;
            } else if (column.getId().equals("connection-time")) {
                selectPart.append(", host_connection_status.connection_time");

                List<ConnectionStatus> connectionStatuses = new ArrayList<>(config.getConnectionStatuses());
                // SQL CASE takes the first WHEN that holds, so this order decides the label when a
                // host's age exceeds several timeouts. For example, with now 1000 and last
                // connection 400, the age is 600. Timeouts 500 and 100 both hold, and whichever
                // status comes first here wins.
                connectionStatuses.sort(Collections.reverseOrder());

                StringBuilder caseBuilder = new StringBuilder();
                caseBuilder.append("(CASE");
                for (ConnectionStatus status : connectionStatuses) {
                    caseBuilder.append(" WHEN (").append(currentTime).append(" - last_connection_time) > ").append(status.getTimeout());
                    caseBuilder.append(" THEN '").append(status.getId()).append("'");
                }
                // An age that exceeds no timeout, or a NULL last_connection_time, falls to
                // 'recent'. A host with no host_connection_info row gets NULL from the outer join
                // instead.
                caseBuilder.append(" ELSE 'recent' END)");

                fromPart.append("LEFT OUTER JOIN ")
                        .append("(SELECT domain_id, ")
                        .append(caseBuilder)
                        .append(" AS connection_time ")
                        .append("FROM host_connection_info) AS host_connection_status ")
                        .append("ON hosts_with_status.id = host_connection_status.domain_id ");
                if (knownColumnCount > 0)
                    groupBy.append(", ");
                groupBy.append("host_connection_status.connection_time");
                knownColumnCount ++;
            }
        }

        // With no OID or connection-time column the GROUP BY clause would be empty and the SQL
        // invalid, so no query runs. Other column ids add nothing to the query.
        if (knownColumnCount == 0) {
            return Collections.emptyList();
        }

        // For example, columns [OID, connection-time] give SELECT COUNT(1), status0.value,
        // host_connection_status.connection_time FROM ... GROUP BY both, with one row per distinct
        // pair.
        return dbOperations.query("SELECT " + selectPart + fromPart + groupBy, new RowRowMapper());
    }

    private static final class RowRowMapper implements RowMapper<Row> {
        @Override
        public Row mapRow(final ResultSet resultSet, final int rowIndex) throws SQLException {
            List<String> values = new ArrayList<>();
            // Column 1 is COUNT(1), the Row's host count. Columns 2 onward are the grouped values
            // in the order the known columns appear, null where SQL gave NULL.
            for (int i = 2; i <= resultSet.getMetaData().getColumnCount(); i++) {
                values.add(resultSet.getString(i));
            }
            return new Row(resultSet.getInt(1), values);
        }
    }
}
