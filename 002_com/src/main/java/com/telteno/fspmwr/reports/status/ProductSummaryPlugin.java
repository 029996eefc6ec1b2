/*
 * Produces the product summary report both as a table and as a chart from the same data. Installed
 * counts per product and version come from product statistics. Two extra rows come from a SQL
 * query: hosts in the domain subtree with a host identity but full_status false, and hosts that
 * have a status row for the FSMA version oid but none for any product oid. Every row goes through
 * a ProductRowFormatter. A fresh ProductsOrder per call decides each row's insertion index, so the
 * output ends up sorted by preferred product order and then by version. The "info" parameter,
 * either "protecting" or the default "all", picks the title and the set of products counted. It
 * also decides whether the extra rows are shown.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IntList;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.VersionDefinition;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspms.db.OidUtils;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.AbstractChartTablePlugin;
import com.telteno.fspmwr.reports.ArrayTableData;
import com.telteno.fspmwr.reports.TableData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class ProductSummaryPlugin extends AbstractChartTablePlugin
{
    public static final String NAME = "productsummary";

    private static final int PRODUCT_TABLE_COLUMN_COUNT = 3;

    /**
     * Two single-row selects are joined by UNION, and each tags its count with a ProductsOrder
     * pseudo id. That tag lets both the label lookup and the ordering recognise the row. The
     * node_path LIKE prefix limits the counts to the given domain's subtree.
     */
    private static final String QUERY_ADDITIONAL = 
            ("SELECT '@newHosts@' as version_oid, @newHosts@ as version_oid_id, '' as  version, count(*) as installation_count " +
            "  FROM domain_tree " + 
            "  WHERE node_path LIKE CONCAT (:node_path, '%') AND domain_tree.host_identity IS NOT NULL AND domain_tree.full_status=false " +
            "UNION " +
            "SELECT '@otherProducts@' as version_oid, @otherProducts@ as version_oid_id, '' as version, count(*) as installation_count " + 
            "  FROM domain_tree JOIN status ON status.domain_id = domain_tree.id AND status.oid_id = :fsma_oid_id AND node_path LIKE CONCAT (:node_path, '%') " +
            "  WHERE NOT EXISTS (SELECT * FROM status WHERE status.domain_id = domain_tree.id " + 
            "AND status.oid_id IN (:product_oid_ids))")
            .replace("@newHosts@", Integer.toString(ProductsOrder.NEW_HOSTS_PRODUCT_OID_ID))
            .replace("@otherProducts@", Integer.toString(ProductsOrder.OTHER_PRODUCTS_PRODUCT_OID_ID));

    static
    {
        // Fails at class load if any placeholder was left unreplaced in the query text.
        AssertUtils.assertTrue(!QUERY_ADDITIONAL.contains("@"), QUERY_ADDITIONAL);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getTitle(Parameters params, String mode)
    {
        // The resource key is "title-" followed by the info value, for example "title-all" when
        // the parameter is absent.
        return ResourceUtils.getResourceString("title-" + params.getParameter("info", "all"));
    }

    @Override
    public int getTableColumnCount(Parameters params)
    {
        return PRODUCT_TABLE_COLUMN_COUNT;
    }

    @Override
    public String[] getTableColumnHeaderNames(Parameters params)
    {
        // This overwrites the caller's "sort" parameter with Integer.MAX_VALUE as a side effect,
        // before the headers are built.
        params.setParameter("sort", String.valueOf(Integer.MAX_VALUE));

        String[] headers = new String[getTableColumnCount(params)];

        for (int i = 0; i < getTableColumnCount(params); i++)
        {
            // Header keys run from "table-column-0" to "table-column-2".
            headers[i] = ResourceUtils.getResourceString("table-column-" + i);
        }

        return headers;
    }

    @Override
    public TableData getTableColumnValues(Long domainId, Parameters params) throws SQLException
    {
        List<String[]> tableValues = new ArrayList<>();
        // Both formatting passes share this ProductsOrder, so indices returned for the extra rows
        // account for the product rows already inserted.
        ProductsOrder productsOrder = new ProductsOrder(getOidDictionary());

        ProductRowFormatter rowFormatter =
                new ProductAsTableRowFormatter(tableValues);

        formatProducts(
                productsOrder,
                getProductSummaryRows(domainId, params),
                rowFormatter);
        formatAdditionalRows(
                productsOrder,
                queryAdditionalData(domainId, params),
                rowFormatter,
                params);

        // Totals are inserted only after all rows are in final order, because addSummaryRows
        // groups consecutive rows by product name.
        IntList summaryItemsIndices = addSummaryRows(tableValues);

        return new ArrayTableData(tableValues.toArray(new String[tableValues.size()][]), summaryItemsIndices);
    }

    @Override
    public String[][] getChartLabelsAndValues(Long domainId, Parameters params) throws SQLException
    {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        ProductsOrder productsOrder = new ProductsOrder(getOidDictionary());

        ProductRowFormatter rowFormatter =
                new ProductAsChartItemFormatter(labels, values);

        // The chart is null only when neither the product rows nor the extra rows added anything.
        boolean noProducts = !formatProducts(
                productsOrder,
                getProductSummaryRows(domainId, params),
                rowFormatter);
        // formatAdditionalRows sits on the left of the &&, so it always runs and fills the chart
        // lists, even when products were found.
        if (!formatAdditionalRows(
                productsOrder,
                queryAdditionalData(domainId, params),
                rowFormatter,
                params) && noProducts)
        {
            return null;
        }

        return new String[][] {
            labels.toArray(new String[labels.size()]),
            values.toArray(new String[values.size()])};
    }

    private Map<Product, Map<VersionDefinition, Integer>> getProductSummaryRows(Long domainId, Parameters params)
    {
        return WebReportingContext.getProductStatistics()
                .getInstalledProducts(
                    showOnlyProductsProtectingHosts(params),
                    new long[]{domainId});
    }

    private List<Map<String, Object>> queryAdditionalData(Long domainId, Parameters params)
    {
        Map<String, Object> args = new HashMap<>();

        // Binds the subtree path prefix, the product oid ids for the IN list (limited to
        // host-protecting products in "protecting" mode), and the FSMA version oid id.
        args.put("node_path", getNodePath(domainId));
        args.put(
                "product_oid_ids",
                OidUtils.getOidIds(
                    getOidDictionary(),
                    OidUtils.getProductOids(showOnlyProductsProtectingHosts(params))));
        args.put(
                "fsma_oid_id",
                getFsmaOidId());

        return dbOperations
                .getNamedParameterJdbcOperations()
                .queryForList(QUERY_ADDITIONAL, args);
    }

    private Integer getFsmaOidId()
    {
        Integer oidId = getOidDictionary().mapOidToId(ComponentOid.FSMA_VERSION.getFullCode());
        // Falls back to -1 when the dictionary has no id for the FSMA version oid, so the query
        // parameter is always bound.
        return oidId != null
                ? oidId
                : IntegerUtils.asInteger(-1);
    }

    private boolean formatProducts(ProductsOrder productsOrder,
                                   Map<Product, Map<VersionDefinition, Integer>> productSummaryRows,
                                   ProductRowFormatter rowFormatter)
    {
        // Records whether any row was passed to the formatter, which getChartLabelsAndValues needs
        // for its null result.
        boolean productInfoAdded = false;

        for (Map.Entry<Product, Map<VersionDefinition, Integer>> productSummary : productSummaryRows.entrySet())
        {
            for (Map.Entry<VersionDefinition, Integer> versionSummary : productSummary.getValue().entrySet())
            {
                int versionOidId = versionSummary.getKey().getVersionOidId();
                String version = versionSummary.getKey().getVersion();
                String productLabel = productSummary.getKey().getName();

                // Products with a null name are skipped entirely and take no slot in the ordering.
                if (productLabel != null)
                {
                    // Each call records the row in ProductsOrder. It must therefore be followed by
                    // exactly one insertion at the returned index, or later indices drift.
                    int index = productsOrder.getInsertionIndex(
                            versionOidId,
                            version);
                    rowFormatter.addProductInfo(
                            index,
                            productLabel,
                            version,
                            versionSummary.getValue());
                    productInfoAdded = true;
                }
            }
        }

        return productInfoAdded;
    }

    private boolean formatAdditionalRows(ProductsOrder productsOrder,
                                         List<Map<String, Object>> additionalRows,
                                         ProductRowFormatter rowFormatter,
                                         Parameters params)
    {
        boolean additionalRowsAdded = false;

        // Extra rows are added only when info is "protecting"; otherwise the query result is
        // ignored and this returns false.
        if (showOnlyProductsProtectingHosts(params))
        {
            for (Map<String, Object> row : additionalRows)
            {
                String versionOid = (String) row.get("version_oid");
                // These casts rely on version_oid_id arriving as an Integer and installation_count
                // as a Long.
                int versionOidId = (int) row.get("version_oid_id");
                String version = (String) row.get("version");
                long installationCount = (long) row.get("installation_count");

                // A zero count yields a null label, so empty "new hosts" or "other products" rows
                // are skipped.
                String label = getLabel(versionOid, installationCount);

                if (label != null)
                {
                    int index = productsOrder.getInsertionIndex(
                            versionOidId,
                            version);

                    rowFormatter.addProductInfo(
                            index,
                            label,
                            version,
                            installationCount);

                    additionalRowsAdded = true;
                }
            }
        }

        return additionalRowsAdded;
    }

    /**
     * Walks the ordered rows and groups consecutive rows that share the product name in column 0.
     * A total row is appended after each group, and the positions of those total rows are
     * recorded. Example: (A,1,2), (A,2,3), (B,1,4) become A, A, total A 5, B, total B 4, with
     * indices 2 and 4. With no rows, one total row with a null name and a sum of 0 is still
     * appended.
     */
    private IntList addSummaryRows(List<String[]> productList)
    {
        List<String[]> newProductList = new ArrayList<>();
        IntList summaryItemsIndices = new IntList();

        int sum = 0;
        String lastProductName = null;

        for (String[] row : productList)
        {
            // Column 2 holds the count as text, written by ProductAsTableRowFormatter from the
            // installation count.
            int installationCount = Integer.parseInt(row[2]);

            if (lastProductName == null || !lastProductName.equals(row[0]))
            {
                if (lastProductName != null)
                {
                    summaryItemsIndices.add(newProductList.size());

                    newProductList.add(
                            new String[]{
                                    lastProductName,
                                    ResourceUtils.getResourceString("totalSummary"),
                                    String.valueOf(sum)});
                }

                lastProductName = row[0];
                sum = installationCount;
            }
            else
            {
                sum += installationCount;
            }

            newProductList.add(row);
        }

        // The last group gets no following name change, so its total is added after the loop.
        summaryItemsIndices.add(newProductList.size());

        newProductList.add(
                new String[]{
                        lastProductName,
                        ResourceUtils.getResourceString("totalSummary"),
                        String.valueOf(sum)});

        // The list is replaced in place so the caller's list, which is later turned into the
        // array, sees the totals.
        productList.clear();
        productList.addAll(newProductList);

        return summaryItemsIndices;
    }

    private final class ProductAsChartItemFormatter implements ProductRowFormatter
    {
        private final List<String> productLabels;
        private final List<String> productValues;

        ProductAsChartItemFormatter(List<String> productLabels, List<String> productValues)
        {
            this.productLabels = productLabels;
            this.productValues = productValues;
        }

        @Override
        public void addProductInfo(int index,
                                   String label,
                                   String version,
                                   long installationCount)
        {
            // A non-empty label becomes "label version" for the chart; a null or empty label is
            // passed through unchanged.
            productLabels.add(index, !StringUtils.isNullOrEmpty(label) ? (label + ' ' + version) : label);
            productValues.add(index, String.valueOf(installationCount));
        }
    }

    private final class ProductAsTableRowFormatter implements ProductRowFormatter
    {
        private final List<String[]> tableValues;

        ProductAsTableRowFormatter(List<String[]> tableValues)
        {
            this.tableValues = tableValues;
        }

        @Override
        public void addProductInfo(int index,
                                   String label,
                                   String version,
                                   long installationCount)
        {
            // Inserting at the index shifts later rows by one, in step with the lists inside
            // ProductsOrder.
            tableValues.add(index, new String[]{label, version, String.valueOf(installationCount)});
        }
    }

    private boolean showOnlyProductsProtectingHosts(Parameters params)
    {
        String info = params.getParameter("info", "all");
        // Matching ignores case; any other value, including the default "all", means false.
        return info.equalsIgnoreCase("protecting");
    }

    private String getLabel(String versionOid, long count)
    {
        // The version_oid column holds the pseudo id as text, for example "-1", so it is compared
        // as a string.
        if (versionOid.equals(String.valueOf(ProductsOrder.NEW_HOSTS_PRODUCT_OID_ID)))
        {
            return count != 0 ? ResourceUtils.getResourceString("newHosts") : null;
        }
        else if (versionOid.equals(String.valueOf(ProductsOrder.OTHER_PRODUCTS_PRODUCT_OID_ID)))
        {
            return count != 0 ? ResourceUtils.getResourceString("otherProducts") : null;
        }

        return null;
    }
}
