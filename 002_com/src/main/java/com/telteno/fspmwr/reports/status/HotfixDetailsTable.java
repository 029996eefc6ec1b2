/*
 * Builds a row per host that lists installed product versions and hotfix ids as an HTML fragment.
 * processTableRow appends a new ProductsAndHotfixes row whenever the host id changes, so it relies
 * on the query returning each host's records consecutively. Records are then routed by OID id to
 * the product list or to the hotfix set. Each row caches its HTML and clears the cache whenever
 * data is added. escapeHtml is applied to version strings and hotfix ids before they enter the
 * markup.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.db.OidUtils;
import com.telteno.fspmwr.reports.status.product.Hotfixes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HotfixDetailsTable extends HostValuesTable<HotfixDetailsTable.ProductsAndHotfixes> {

    static final int COLUMN_COUNT = 3;
    static final int PRODUCTS_AND_HOTFIXES_COLUMN_INDEX = 1;
    static final int FIND_HOST_COLUMN_INDEX = 2;

    private final OidDictionary oidDictionary;
    private final Collection<Integer> productOidIds;
    private final Collection<Integer> hotfixOidIds;

    HotfixDetailsTable(final int sortColumn, final OidDictionary oidDictionary) {
        super(COLUMN_COUNT, sortColumn);

        this.oidDictionary = oidDictionary;

        // Both id collections are resolved once per table: one for every product version OID and
        // one for every hotfix OID.
        productOidIds = OidUtils.getOidIds(oidDictionary, Product.getProductOids());
        hotfixOidIds = OidUtils.getOidIds(oidDictionary, Hotfixes.getOids());
    }

    public Collection<Integer> getTableSpecificOidIds() {
        return FCollections.joinAsList(productOidIds, hotfixOidIds);
    }


    public void processTableRow(final long hostId, final String hostName, final String hostIdentity, final int oidId, final String value, final String findHostUrl) {
        createNewRowIfNeeded(hostId, findHostUrl);

        // Any record that is not a product OID is treated as a hotfix list. This works because the
        // query asks only for naming, product and hotfix OIDs, and naming records are filtered out
        // before this method.
        if (productOidIds.contains(IntegerUtils.asInteger(oidId))) {
            getLastRow().addProductVersion(oidId, value);
        } else {    // hotfixOidIds.contains(oidId)
            getLastRow().addHotfixes(value);
        }
    }

    private void createNewRowIfNeeded(final long hostId, final String findHostUrl) {
        if (newHost(hostId)) {
            addRow(new ProductsAndHotfixes(hostId, findHostUrl, oidDictionary));
        }
    }

    /**
     * Compares only with the last row, so a host whose records were not adjacent would get a
     * second row.
     */
    private boolean newHost(final long hostId) {
        return getRowCount() == 0 || getLastHostId() != hostId;
    }

    /**
     * Null becomes empty text. The characters &, <, >, double quote and single quote become
     * entities, and everything else is copied unchanged.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    final class ProductsAndHotfixes extends AbstractHostValues {

        /**
         * These are parallel lists: entry i of productVersionOidIds and of productVersions
         * describe the same product. Both are inserted at the same index to keep them aligned.
         */
        private final IntList productVersionOidIds = new IntList();
        private final List<String> productVersions = new ArrayList<String>();
        private final Set<String> hotfixes = new HashSet<String>();

        private final OidDictionary oidDictionary;
        private final ProductsOrder productsOrder;
        private String htmlRepresentation = null;

        ProductsAndHotfixes(final long hostId, final String findHostUrl, final OidDictionary oidDictionary) {
            super(hostId, findHostUrl);
            this.oidDictionary = oidDictionary;
            productsOrder = new ProductsOrder(oidDictionary);
        }

        /**
         * Versions that FscVersion rejects are ignored. The position comes from ProductsOrder, so
         * display order follows its ordering rather than arrival order.
         */
        void addProductVersion(final int productVersionOidId, final String version) {
            if (FscVersion.isValidFscVersion(version)) {
                htmlRepresentation = null;
                int index = productsOrder.getInsertionIndex(productVersionOidId, version);
                productVersionOidIds.add(index, IntegerUtils.asInteger(productVersionOidId));
                productVersions.add(index, version);
            }
        }

        void addHotfixes(final String hotfixIdList) {
            if (StringUtils.isNullOrEmpty(hotfixIdList)) {
                return;
            }
            htmlRepresentation = null;
            // The value is parsed as a JSON array of string lists, and the second element of each
            // list is taken as the hotfix id, so each inner list needs at least two entries. The
            // set drops duplicates: [["x","H1"],["y","H1"]] adds only H1.
            final List<String>[] table = new Gson().fromJson(hotfixIdList, new TypeToken<List<String>[]>() {
            }.getType());
            for (List<String> row : table) {
                hotfixes.add(row.get(1));
            }
        }

        public String getColumn(final int columnIndex) {
            if (columnIndex == PRODUCTS_AND_HOTFIXES_COLUMN_INDEX) {
                return getHtmlRepresentation();
            } else {
                return super.getColumn(columnIndex);
            }
        }

        /**
         * The layout is products, then ":<br>", then the hotfixes in bold. Example: two products
         * plus hotfixes H2 and H1 give "P1 v1,<br>P2 v2:<br><b>H1, H2 </b>". The HTML is rebuilt
         * only after an add has cleared the cache.
         */
        private String getHtmlRepresentation() {
            if (htmlRepresentation == null) {
                final StringBuilder builder = new StringBuilder();

                appendProducts(builder);

                builder.append("<b>");
                appendHotfixes(builder);
                builder.append("</b>");

                htmlRepresentation = builder.toString();
            }
            return htmlRepresentation;
        }

        private void appendProducts(final StringBuilder builder) {
            final int productCount = productVersionOidIds.size();
            if (productCount > 0) {

                for (int i = 0; i < productCount; i++) {
                    final Product product = getProduct(productVersionOidIds.get(i));
                    final String version = productVersions.get(i);

                    // The product name goes in as is; only the version is escaped.
                    builder.append(product.getName()).append(' ').append(escapeHtml(version));
                    if (i < productCount - 1) {
                        builder.append(",<br>");
                    }
                }
            } else {
                builder.append(ResourceUtils.getResourceString("noProducts"));
            }

            builder.append(":<br>");
        }

        private void appendHotfixes(final StringBuilder builder) {
            final int maxHotfixIndex = hotfixes.size() - 1;
            if (maxHotfixIndex >= 0) {
                final List<String> sortedHotfixIds = new ArrayList<String>(hotfixes);
                // Uses natural String order, so ids sort case-sensitively and lexicographically
                // ("H10" comes before "H2").
                Collections.sort(sortedHotfixIds);
                // Every id is followed by a space, and every id but the last gets a comma before
                // that space, which leaves a trailing space.
                for (int i = 0; i <= maxHotfixIndex; i++) {
                    builder.append(escapeHtml(sortedHotfixIds.get(i)));
                    if (i < maxHotfixIndex) {
                        builder.append(',');
                    }
                    builder.append(' ');
                }
            } else {
                builder.append(ResourceUtils.getResourceString("noHotfixes"));
            }
        }

        /**
         * Maps the stored numeric id back to its OID code, then finds the product that owns that
         * version OID.
         */
        private Product getProduct(final int versionOidId) {
            final String versionOid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(versionOidId));
            return Product.getProductByVersionOid(versionOid);
        }

        @Override
        protected int findHostColumnIndex() {
            return FIND_HOST_COLUMN_INDEX;
        }
    }

}
