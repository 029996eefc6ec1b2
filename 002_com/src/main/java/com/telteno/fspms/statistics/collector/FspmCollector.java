/*
 * Builds one Statistics snapshot from the time source, two PMS properties, the non-null general
 * items and a host-statistics table. The table columns come from the configured host-statistics
 * columns: OID columns that the dictionary can resolve, plus a connection-time column. getRows
 * then turns those columns into a single GROUP BY query that counts hosts with full_status for
 * each combination of values. The LinkedHashMap built in mapColumnsToOidIdIfAny fixes one order,
 * and that order is used for the table header, the SQL select list and the values RowRowMapper
 * reads.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.upstream.Column;
import com.telteno.commons.java.upstream.Item;
import com.telteno.commons.java.upstream.Row;
import com.telteno.commons.java.upstream.Statistics;
import com.telteno.commons.java.upstream.Table;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.statistics.config.Config;
import com.telteno.fspms.statistics.config.ConnectionStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public final class FspmCollector implements Collector {

    private final DbOperations dbOperations;
    private final Config config;
    private final OidDictionary oidDictionary;
    private final TimeSource timeSource;
    private final Map<String,ItemValue> generalItems;

    /**
     * All five arguments are checked for null before any field is assigned.
     */
    public FspmCollector(DbOperations dbOperations, OidDictionary oidDictionary,
                         Config config, TimeSource timeSource, Map<String,ItemValue> generalItems) {
        AssertUtils.checkParamIsNotNull(dbOperations);
        AssertUtils.checkParamIsNotNull(oidDictionary);
        AssertUtils.checkParamIsNotNull(config);
        AssertUtils.checkParamIsNotNull(timeSource);
        AssertUtils.checkParamIsNotNull(generalItems);

        this.dbOperations = dbOperations;
        this.config = config;
        this.oidDictionary = oidDictionary;
        this.timeSource = timeSource;
        this.generalItems = generalItems;
    }

    @Override
    public Statistics collect() {
        // The time is read here and again in getRows, so the snapshot time and the time used for
        // connection ages come from two separate calls.
        return new Statistics(timeSource.getTime(), getCustomerId(),
                getInstallationId(), getGeneralItems(), getHostStatistics());
    }


    private String getCustomerId() {
        return dbOperations.getPmsProperty("fspms.customer.id");
    }

    private String getInstallationId() {
        return dbOperations.getPmsProperty("fspms.installation.id");
    }

    /**
     * Items whose value is null are skipped, and the order follows the iteration order of the
     * supplied map.
     */
    private List< Item > getGeneralItems() {
        List< Item > items = new ArrayList< Item >( generalItems.size() );
        for ( Map.Entry<String,ItemValue> entry : generalItems.entrySet() ) {
            String value = entry.getValue().getValue();
            if ( value != null )
                items.add( new Item( entry.getKey(), value ) );
        }
        return items;
    }

    private Table getHostStatistics() {
        Map< Column, Integer > columnToOidId = mapColumnsToOidIdIfAny();
        return new Table( new ArrayList< Column >( columnToOidId.keySet() ), getRows( columnToOidId ) );
    }

    /**
     * OID columns without a dictionary id and non-OID columns other than connection-time are
     * dropped. connection-time is stored with a null id and is recognised later by its column id,
     * not by that value.
     */
    private Map< Column, Integer > mapColumnsToOidIdIfAny() {
        Map< Column, Integer > columnToOidId = new LinkedHashMap< Column, Integer >();
        for ( Column column : config.getTableColumns( "host-statistics" ) ) {
            if ( column.isOid() ) {
                Integer oidId = oidDictionary.mapOidToId( column.getId() );
                if ( oidId != null )
                    columnToOidId.put( column, oidId );
            }
            else if ( column.getId().equals( "connection-time" ) )
                columnToOidId.put( column, null );
        }
        return columnToOidId;
    }

    /**
     * Example: an OID column with id 7 followed by connection-time produces SELECT COUNT(*),
     * status0.value, host_connection_status.connection_time FROM the full_status hosts, LEFT OUTER
     * JOIN the status rows with oid_id = 7 AS status0, LEFT OUTER JOIN the computed
     * connection-time bucket, GROUP BY status0.value, host_connection_status.connection_time. Left
     * joins keep hosts that have no value, and those hosts are grouped under NULL.
     */
    private Collection< Row > getRows( Map< Column, Integer > columnToOidId ) {
        long currentTime = timeSource.getTime();
        StringBuilder selectPart = new StringBuilder( "COUNT(*)" );
        StringBuilder fromPart = new StringBuilder( " FROM (SELECT id FROM domain_tree WHERE full_status=true) AS hosts_with_status " );
        StringBuilder groupBy = new StringBuilder( " GROUP BY " );

        // oidCount numbers the status aliases (status0, status1, and so on); knownColumnCount
        // decides whether a comma is needed before the next GROUP BY term.
        int oidCount = 0;
        int knownColumnCount = 0;
        for ( Map.Entry< Column, Integer > entry : columnToOidId.entrySet() ) {
            Column column = entry.getKey();
            if ( column.isOid() ) {
                Integer oidId = entry.getValue();
                selectPart.append( ", status" ).append( oidCount ).append( ".value" );

                fromPart.append( "LEFT OUTER JOIN (SELECT domain_id, value FROM status WHERE oid_id = " );
                fromPart.append( oidId ).append( ") AS status" ).append( oidCount );
                fromPart.append( " ON hosts_with_status.id = status" ).append( oidCount ).append( ".domain_id " );

                if (knownColumnCount > 0) groupBy.append(", ");
                groupBy.append( "status" ).append( oidCount ).append( ".value" );

                ++knownColumnCount;
                oidCount++;
            }
            else if ( column.getId().equals( "connection-time" ) ) {
                selectPart.append( ", host_connection_status.connection_time" );

                List< ConnectionStatus > connectionStatuses = new ArrayList< ConnectionStatus >( config.getConnectionStatuses() );
                // CASE returns the first WHEN that holds, so this reverse natural order decides
                // which status id wins when several timeouts are exceeded.
                Collections.sort( connectionStatuses, Collections.reverseOrder() );
                StringBuilder caseBuilder = new StringBuilder();
                // With no configured statuses every host falls into the single bucket 'recent'.
                if ( connectionStatuses.isEmpty() )
                    caseBuilder.append( "'recent'" );
                else {
                    caseBuilder.append( "(CASE" );
                    for ( ConnectionStatus status : connectionStatuses ) {
                        // The current time is written into the SQL as a literal. A host is given a
                        // status only when its elapsed time is strictly greater than that status's
                        // timeout, so an elapsed time exactly equal to the timeout does not match
                        // it.
                        caseBuilder.append( " WHEN (" ).append( currentTime ).append( " - last_connection_time) > " ).append( status.getTimeout() );
                        caseBuilder.append( " THEN '" ).append( status.getId() ).append( "'" );
                    }
                    caseBuilder.append( " ELSE 'recent' END)" );
                }

                fromPart.append( "LEFT OUTER JOIN (SELECT id, " ).append( caseBuilder );
                fromPart.append( " AS connection_time FROM domain_tree) AS host_connection_status ON hosts_with_status.id = host_connection_status.id " );

                if ( knownColumnCount > 0 )
                    groupBy.append(", ");
                groupBy.append( "host_connection_status.connection_time" );

                knownColumnCount++;
            }
        }

        // Without any usable column no query runs and the table has no columns and no rows.
        if ( knownColumnCount == 0 )
            return Collections.emptyList();

        StringBuilder queryBuilder = new StringBuilder( "SELECT " );
        queryBuilder.append( selectPart );
        queryBuilder.append( fromPart );
        queryBuilder.append( groupBy );
        return dbOperations.query( queryBuilder.toString(), new RowRowMapper() );
    }

    /**
     * Column 1 is COUNT(*) and becomes the row's host count. Columns 2 onward are kept as strings
     * in select order, so they line up with the table's columns; null stands for hosts that have
     * no value.
     */
    private static final class RowRowMapper implements RowMapper< Row > {
        @Override
        public Row mapRow( ResultSet resultSet, int rowIndex ) throws SQLException {
            List< String > values = new ArrayList< String >();
            for ( int i = 2; i <= resultSet.getMetaData().getColumnCount(); ++i ) 
                values.add( resultSet.getString( i ) );
            return new Row( resultSet.getInt( 1 ), values );
        }
    }

}
