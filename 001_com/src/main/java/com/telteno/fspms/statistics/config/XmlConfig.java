/*
 * Holds upstream statistics configuration read from a bundled XML resource: an update period,
 * column lists per table, and connection-status timeouts. The constructor loads the default
 * document through updateData. updateData parses every part into local values first, then swaps
 * them into the fields under one lock, so readers that take the lock see either the old set or the
 * new one. The getters for period and columns lock, while connection statuses are handed out as a
 * read-only view of the live list.
 */
package com.telteno.fspms.statistics.config;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.Converter;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.xml.DomFacade;
import com.telteno.common.util.xml.NodeListAdapter;
import com.telteno.common.util.xml.XPathUtils;
import com.telteno.commons.java.upstream.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XmlConfig implements Config {

    /**
     * Guards updatePeriod, tableIdToColumns and connectionStatuses while they are replaced and
     * read.
     */
    private final Object              lock = new Object();

    private long                      updatePeriod;
    private final Map<String, List<Column>> tableIdToColumns = new HashMap<String, List<Column>>();

    private final List<ConnectionStatus> connectionStatuses = new ArrayList<ConnectionStatus>();
    /**
     * Read-only view created once over connectionStatuses; it is not a copy, so it reflects each
     * later replacement.
     */
    private final List<ConnectionStatus> unmodifiableConnectionStatuses = Collections.unmodifiableList(connectionStatuses);

    public XmlConfig() {
        super();
        updateData(DomFacade.getResourceAsDocument("default-upstream-config.xml"));
    }

    private void updateData(final Document document) {
        // Parsing happens before the lock is taken, so slow XPath work does not block readers, and
        // an exception while parsing leaves the existing data untouched.
        long newUpdatePeriod = parseUpdatePeriod(document);
        final Map<String, List<Column>> tableIdToColumns = parseTables(document);
        final List<ConnectionStatus> connectionStatuses = parseConnectionStatuses(document);

        synchronized (lock) {
            updatePeriod = newUpdatePeriod;
            // The existing collections are cleared and refilled rather than reassigned, so
            // unmodifiableConnectionStatuses keeps viewing the current data.
            this.connectionStatuses.clear();
            this.connectionStatuses.addAll(connectionStatuses);
            this.tableIdToColumns.clear();
            this.tableIdToColumns.putAll(tableIdToColumns);
        }
    }

    private long parseUpdatePeriod(final Document document) {
        return XPathUtils.evalLong(document, "/upstream-statistics-config/general/update-period");
    }

    private List<ConnectionStatus> parseConnectionStatuses(final Document document) {
        NodeListAdapter tableNodeList = new NodeListAdapter(XPathUtils.evalNodeSet(document, "/upstream-statistics-config/general/connection-status/status"));
        return FCollections.convert(tableNodeList, new Converter<Node, ConnectionStatus>() {
            @Override
            public ConnectionStatus convert(Node node) {
                Element element = (Element) node;
                long timeout;
                try {
                    timeout = LongUtils.parseLong(element.getAttribute("timeout"));
                } catch (FNumberFormatException e) {
                    // A timeout that LongUtils cannot parse falls back to 7 × 24 × 3600 × 1000 =
                    // 604,800,000, which is seven days in milliseconds.
                    timeout = 7L * 24L * 3600L * 1000L; // 7 days
                }
                return new ConnectionStatus(element.getAttribute("id"), timeout);
            }
        });
    }

    private Map<String, List<Column>> parseTables(final Document document) {
        NodeListAdapter tableNodeList = new NodeListAdapter(XPathUtils.evalNodeSet(document, "/upstream-statistics-config/table"));
        // Collects the id attribute of each table element; each id's columns are then fetched by a
        // second XPath query.
        List<String> tableIds = FCollections.convert(tableNodeList, new Converter<Node, String>() {
            @Override
            public String convert(Node node) {
                Element element = (Element) node;
                return element.getAttribute("id");
            }
        });
        Map<String, List<Column>> tableIdToColumns = new HashMap<String, List<Column>>();
        for (String tableId : tableIds) {
            // Duplicate table ids rerun the same query and overwrite the entry with an equal list.
            tableIdToColumns.put(tableId, parseColumns(document, tableId));
        }
        return tableIdToColumns;
    }

    private List<Column> parseColumns(final Document document, String tableId) {
        // The id is placed between single quotes in the XPath predicate, so the columns of every
        // table element with that id come back together.
        NodeListAdapter nodeList = new NodeListAdapter(XPathUtils.evalNodeSet(document, "/upstream-statistics-config/table [@id='" + tableId + "']/columns/column"));
        List<Column> columns = FCollections.convert(nodeList, new Converter<Node, Column>() {
            @Override
            public Column convert(Node node) {
                Element element = (Element) node;
                // The oid flag is true only for the text "true" in any letter case; a missing
                // attribute reads as an empty string and gives false.
                return new Column(element.getAttribute("id"), Boolean.parseBoolean(element.getAttribute("oid")));
            }
        });
        // Wrapped read-only so callers of getTableColumns cannot alter the stored lists.
        return Collections.unmodifiableList(columns);
    }

    @Override
    public long getUpdatePeriod() {
        synchronized (lock) {
            return updatePeriod;
        }
    }

    @Override
    public List<ConnectionStatus> getConnectionStatuses() {
        return unmodifiableConnectionStatuses;
    }

    @Override
    public List<Column> getTableColumns(String tableId) {
        synchronized (lock) {
            // Returns null for a table id that is not in the configuration.
            return tableIdToColumns.get(tableId);
        }
    }
}
