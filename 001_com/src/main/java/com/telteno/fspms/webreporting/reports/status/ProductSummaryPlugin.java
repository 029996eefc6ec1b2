/*
 * Builds the installed-products report as both a table and a chart, counting installations for
 * each product version under a domain. Product counts come from the product statistics accessor,
 * and the "protecting" view adds rows for new hosts and for hosts with other products, taken from
 * QUERY_ADDITIONAL. Each row goes through one ProductsOrder, which returns its sorted position,
 * and a formatter inserts it at that position into a shared list. For the table, addSummaryRows
 * then inserts a total row after each product group and records where those totals are.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspms.oid.OidUtils;
import com.telteno.fspms.webreporting.WebReportingAccessor;
import com.telteno.fspms.webreporting.reports.AbstractChartTablePlugin;
import com.telteno.fspms.webreporting.reports.ArrayTableData;
import com.telteno.fspms.webreporting.reports.TableData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

/**
 * Displays installed products per version, with a total row for each product.
 */
public class ProductSummaryPlugin extends AbstractChartTablePlugin {

    public static final String NAME = "productsummary";

    /**
     * Label, version and installation count: the three cells written by
     * ProductAsTableRowFormatter.
     */
    private static final int PRODUCT_TABLE_COLUMN_COUNT = 3;

    // New hosts and other products are reported with literal negative oid ids.
    private static final String QUERY_ADDITIONAL = ("SELECT '@newHosts@' AS version_oid, @newHosts@ AS version_oid_id, '' AS  version, COUNT(*) AS installation_count " +
            "  FROM domain_tree " +
            "  WHERE node_path LIKE CONCAT (:node_path, '%') AND domain_tree.node_type = 'HOST' AND NOT EXISTS (SELECT 1 FROM status WHERE domain_id = domain_tree.id) " +
            "UNION " +
            "SELECT '@otherProducts@' AS version_oid, @otherProducts@ AS version_oid_id, '' AS version, COUNT(*) AS installation_count " +
            "  FROM domain_tree JOIN status ON status.domain_id = domain_tree.id AND status.oid_id = :fsma_oid_id AND node_path LIKE CONCAT (:node_path, '%') " +
            "WHERE NOT EXISTS (SELECT * FROM status WHERE status.domain_id = domain_tree.id AND status.oid_id IN (:product_oid_ids)) ").
            replace("@newHosts@", Integer.toString(ProductsOrder.NEW_HOSTS_PRODUCT_OID_ID)).
            replace("@otherProducts@", Integer.toString(ProductsOrder.OTHER_PRODUCTS_PRODUCT_OID_ID));

    static {
        // Runs at class load, so a placeholder left without a replace call fails here instead of
        // being sent to the database.
        AssertUtils.assertTrue(!QUERY_ADDITIONAL.contains("@"), QUERY_ADDITIONAL);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle(Parameters params, String mode, Locale locale) {
        // With the default info value this reads "title-all", and with info=protecting it reads
        // "title-protecting".
        return ResourceUtils.getResourceString("title-" + params.getParameter("info", "all"), locale);
    }

    @Override
    public int getTableColumnCount(Parameters params) {
        return PRODUCT_TABLE_COLUMN_COUNT;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params) {
        // Writes into the caller's Parameters, so anything that reads "sort" from the same object
        // later sees Integer.MAX_VALUE.
        params.setParameter("sort", String.valueOf(Integer.MAX_VALUE));
        String[] headers = new String[getTableColumnCount(params)];
        for (int i = 0; i < getTableColumnCount(params); i++) {
            // The resource keys are "table-column-0" to "table-column-2", in the same order as the
            // cells built by ProductAsTableRowFormatter.
            headers[i] = ResourceUtils.getResourceString("table-column-" + i);
        }
        return headers;
    }

    @Override
    public TableData getTableColumnValues(long domainId, Parameters params) throws SQLException {
        List<String[]> tableValues = new ArrayList<String[]>();
        // A new ProductsOrder is needed on each call because it records every inserted entry. The
        // same instance must serve both format calls, since its indices are positions in the one
        // list that both calls fill.
        ProductsOrder productsOrder = new ProductsOrder(getOidDictionary());
        final ProductAsTableRowFormatter rowFormatter = new ProductAsTableRowFormatter(tableValues);

        formatProducts(productsOrder, getProductSummaryRows(domainId, params), rowFormatter);
        formatAdditionalRows(productsOrder, queryAdditionalData(domainId, params), rowFormatter, params);

        // This must come after every row is inserted, because the totals depend on the final
        // grouped order.
        IntList summaryItemsIndices = addSummaryRows(tableValues);

        return new ArrayTableData(tableValues.toArray(new String[0][]), summaryItemsIndices);
    }

    @Override
    public String[][] getChartLabelsAndValues(long domainId, Parameters params) {
        List<String> labels = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        ProductsOrder productsOrder = new ProductsOrder(getOidDictionary());

        final ProductRowFormatter rowFormatter = new ProductAsChartItemFormatter(labels, values);

        // Both helpers run before the check, so the chart is empty (null) only when neither one
        // added an item.
        boolean noProducts = !formatProducts(productsOrder, getProductSummaryRows(domainId, params), rowFormatter);
        if (!formatAdditionalRows(productsOrder, queryAdditionalData(domainId, params), rowFormatter, params) && noProducts) {
            return null;
        }
        return new String[][] {labels.toArray(new String[0]), values.toArray(new String[0])};
    }

    private Map<Product,Map<String,Integer>> getProductSummaryRows(Long domainId, Parameters params) {
        // The result maps each product to its version strings and their installation counts for
        // this single domain. The flag narrows it to products that protect hosts.
        return WebReportingAccessor.getProductStatistics().getInstalledProductsWithProxy(showOnlyProductsProtectingHosts(params), new long[] {domainId});
    }

    private List<Map<String, Object>> queryAdditionalData(Long domainId, Parameters params) {
        final Map<String, Object> args = new HashMap<String, Object>();
        args.put("node_path", getNodePath(domainId));
        // If the product list yields no ids, null is bound instead of an empty collection for the
        // IN clause.
        args.put("product_oid_ids", FCollections.normalizeNullOrEmptyToNull(OidUtils.getOidIds(getOidDictionary(), OidUtils.getProductOids(showOnlyProductsProtectingHosts(params)))));
        args.put("fsma_oid_id", getFsmaOidId());
        
        return dbOperations.getNamedParameterJdbcOperations().queryForList(QUERY_ADDITIONAL, args);
    }

    private Integer getFsmaOidId() {
        Integer oidId = getOidDictionary().getKey(ComponentOid.FSMA_VERSION.getFullCode());
        // FSMA oid id may be missing from the dictionary
        return oidId != null ? oidId : -1;
    }

    private boolean formatProducts(ProductsOrder productsOrder,
                                   final Map<Product, Map<String,Integer>> productSummaryRows,
                                   ProductRowFormatter rowFormatter) {
        boolean productInfoAdded = false;
        for (Map.Entry<Product, Map<String,Integer>> productSummary : productSummaryRows.entrySet()) {
            Product product = productSummary.getKey();
            // Every version of one product shares this version oid id, and ProductsOrder uses it
            // to group and rank the rows.
            int versionOidId = oidDictionary.getKey(product.getVersionOid().getFullCode());
            for(Map.Entry<String,Integer> versionSummary : productSummary.getValue().entrySet()) {
                String version = versionSummary.getKey();
                String productLabel = product.getName();
                // Versions of a product with no name are not reported, and they do not change the
                // returned flag.
                if (productLabel != null) {
                    int index = productsOrder.getInsertionIndex(versionOidId, version);
                    rowFormatter.addProductInfo(index, productLabel, version, versionSummary.getValue());
                    productInfoAdded = true;
                }
            }
        }
        return productInfoAdded;
    }

    private boolean formatAdditionalRows(ProductsOrder productsOrder,
                                            List<Map<String, Object>> additionalRows,
                                            ProductRowFormatter rowFormatter,
                                            Parameters params) {
        boolean additionalRowsAdded = false;
        // The additional query has already run by this point, but its rows are only used in the
        // protecting view.
        if(showOnlyProductsProtectingHosts(params)) {
            for (Map<String, Object> row : additionalRows) {
                String versionOid = (String) row.get("version_oid");
                int versionOidId = ((Number) row.get("version_oid_id")).intValue();
                String version = (String) row.get("version");
                long installationCount = (Long) row.get("installation_count");
                // Rows with a zero count get a null label and are dropped. This keeps an empty
                // "new hosts" or "other products" line out of the report.
                String label = getLabel(versionOid, installationCount);
                if (label != null) {
                    // These rows use the ids -1 and -2. ProductsOrder ranks those after every real
                    // product, so they come last.
                    int index = productsOrder.getInsertionIndex(versionOidId, version);
                    rowFormatter.addProductInfo(index, label, version, installationCount);
                    additionalRowsAdded = true;
                }
            }
        }
        return additionalRowsAdded;
    }

    private IntList addSummaryRows(List<String[]> productList) {
        // Calculate sum for every product category.
        // Assumes that the input list is grouped by the first column.
        List<String[]> newProductList = new ArrayList<String[]>();
        IntList summaryItemsIndices = new IntList();
        int sum = 0;
        String lastProductName = null;

        for (String[] row : productList) {
            // The count cell is always the third column, as written by ProductAsTableRowFormatter.
            int installationCount = Integer.parseInt(row[2]);
            if (lastProductName != null && lastProductName.equals(row[0])) {
                sum += installationCount; // no change to last product
            } else {
                // add summary record
                if (lastProductName != null) {
                   // The index is the position the total row takes in the rebuilt list. For
                   // example, rows A/1/3, A/2/4, B/1/5 become A/1/3, A/2/4, A/total/7, B/1/5,
                   // B/total/5, with indices 2 and 4.
                   summaryItemsIndices.add(newProductList.size()); // keeps indices to summary items
                   newProductList.add(new String[] {lastProductName, ResourceUtils.getResourceString("totalSummary"), String.valueOf(sum)});
                }
                lastProductName = row[0];
                sum = installationCount;
            }
            newProductList.add(row);
        }

        // The last group is closed here. An empty input still gets one total row, with a null name
        // and a count of 0.
        summaryItemsIndices.add(newProductList.size());
        newProductList.add(new String[] {lastProductName, ResourceUtils.getResourceString("totalSummary"), String.valueOf(sum)});

        // The caller's list is replaced in place, so the list held by the table formatter now
        // includes the total rows.
        productList.clear();
        productList.addAll(newProductList);
        return summaryItemsIndices;
    }

    private final static class ProductAsChartItemFormatter implements ProductRowFormatter {
        private final List<String> productLabels;
        private final List<String> productValues;

        ProductAsChartItemFormatter(final List<String> productLabels, final List<String> productValues) {
            this.productLabels = productLabels;
            this.productValues = productValues;
        }

        @Override
        public void addProductInfo(final int index, final String label, final String version, final long installationCount) {
            // A blank label is used as it is, without the version. Otherwise the label reads, for
            // example, "Name 1.2".
            productLabels.add(index, !StringUtils.isBlank(label) ? label + ' ' + version : label);
            productValues.add(index, String.valueOf(installationCount));
        }
    }

    private final static class ProductAsTableRowFormatter implements ProductRowFormatter {
        private final List<String[]> tableValues;

        ProductAsTableRowFormatter(final List<String[]> tableValues) {
            this.tableValues = tableValues;
        }

        @Override
        public void addProductInfo(final int index, final String label, final String version, final long installationCount) {
            tableValues.add(index, new String[] {label, version, String.valueOf(installationCount)});
        }
    }

    private boolean showOnlyProductsProtectingHosts(Parameters params) {
        final String info = params.getParameter("info", "all");
        // Matches "protecting" regardless of case. Any other value, including the default "all",
        // counts as the full view.
        return info.equalsIgnoreCase("protecting");
    }

    private String getLabel(String versionOid, long count) {
        // These strings are the ids ProductsOrder.NEW_HOSTS_PRODUCT_OID_ID and
        // OTHER_PRODUCTS_PRODUCT_OID_ID, which were put into the query text.
        if(versionOid.equals("-1")) { // NEW_HOSTS_PRODUCT_OID_ID
            return count != 0 ? ResourceUtils.getResourceString("newHosts") : null;
        }
        if(versionOid.equals("-2")) { // OTHER_PRODUCTS_PRODUCT_OID_ID
            return count != 0 ? ResourceUtils.getResourceString("otherProducts") : null;
        }
        return null;
    }
}
