/*
 * Builds a three-column host report in which each row merges a host's valid product versions and
 * its distinct hotfix IDs into one HTML cell. Status values arrive one at a time through
 * processTableRow, and a new row starts only when the host ID differs from the last row's, so
 * input must be grouped by host. Product values are inserted at a position chosen by
 * ProductsOrder, while hotfix values are JSON tables whose second column is gathered into a set.
 * The HTML cell is built on first read and cached until another value is added.
 */
package com.telteno.fspms.webreporting.reports.status;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.common.util.ResourceUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.oid.OidUtils;
import com.telteno.fspms.webreporting.reports.status.product.Hotfixes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;

final class HotfixDetailsTable extends HostValuesTable<HotfixDetailsTable.ProductsAndHotfixes>
{

  /**
   * Column 1 holds the combined products-and-hotfixes HTML and column 2 the find-host link; any
   * other index is served by the base row.
   */
  final static int COLUMN_COUNT = 3;

  final static int PRODUCTS_AND_HOTFIXES_COLUMN_INDEX = 1;

  final static int FIND_HOST_COLUMN_INDEX = 2;

  private final BidiMap<Integer, String> oidDictionary;

  private final Collection<Integer> productOidIds;

  private final Collection<Integer> hotfixOidIds;

  HotfixDetailsTable(int sortColumn, BidiMap<Integer, String> oidDictionary)
  {
    super(COLUMN_COUNT, sortColumn);
    this.oidDictionary = oidDictionary;
    // Both id sets are resolved once from the dictionary; processTableRow uses productOidIds to
    // tell product values apart, so every other oid id is treated as hotfix data.
    productOidIds = OidUtils.getOidIds(oidDictionary, Product.getProductComponentOids());
    hotfixOidIds = OidUtils.getOidIds(oidDictionary, Hotfixes.getOids());
  }

  @Override
  public Collection<Integer> getTableSpecificOidIds()
  {
    return FCollections.joinAsList(productOidIds, hotfixOidIds);
  }

  @Override
  public void processTableRow(long hostId, String hostName, String hostIdentity, int oidId, String value, String findHostUrl)
  {
    // The row must exist first, because the value is always added to getLastRow.
    createNewRowIfNeeded(hostId, findHostUrl);
    if (productOidIds.contains(oidId))
      getLastRow().addProductVersion(oidId, value);
    else
      getLastRow().addHotfixes(value);
  }

  private void createNewRowIfNeeded(long hostId, String findHostUrl)
  {
    if (newHost(hostId))
      addRow(new ProductsAndHotfixes(hostId, findHostUrl, oidDictionary));
  }

  private boolean newHost(long hostId)
  {
    // Only the last row is compared, so a host whose values are not contiguous gets several rows;
    // for example host ids 5, 5, 7, 5 give three rows.
    return getRowCount() == 0 || getLastHostId() != hostId;
  }

  final class ProductsAndHotfixes extends AbstractHostValues
  {
    private final IntList productVersionOidIds = new IntList();

    private final List<String> productVersions = new ArrayList<>();

    private final Set<String> hotfixes = new HashSet<>();

    private final BidiMap<Integer, String> oidDictionary;

    private final ProductsOrder productsOrder;

    /**
     * Cached HTML for column 1; null marks it stale so the next read rebuilds it.
     */
    private String htmlRepresentation = null;

    ProductsAndHotfixes(long hostId, String findHostUrl, BidiMap<Integer, String> oidDictionary)
    {
      super(hostId, findHostUrl);
      this.oidDictionary = oidDictionary;
      productsOrder = new ProductsOrder(oidDictionary);
    }

    void addProductVersion(int productVersionOidId, String version)
    {
      // Values that fail FscVersion validation are dropped without touching the cache.
      if (FscVersion.isValidFscVersion(version))
      {
        htmlRepresentation = null;
        // productVersionOidIds and productVersions are kept parallel, so position i pairs an oid
        // id with its version.
        int index = productsOrder.getInsertionIndex(productVersionOidId, version);
        productVersionOidIds.add(index, productVersionOidId);
        productVersions.add(index, version);
      }
    }

    void addHotfixes(String hotfixIdList)
    {
      // Blank input returns before the cache is cleared, since nothing changes.
      if (StringUtils.isBlank(hotfixIdList))
        return;

      htmlRepresentation = null;
      try
      {
        // Expects a JSON array of string arrays and keeps the second entry of each; for example
        // [["x","KB1"],["y","KB1"]] adds KB1 only once because the set drops duplicates, and an
        // inner list shorter than two throws.
        List<String>[] table = JsonUtils.fromJson(hotfixIdList, new TypeReference<List<String>[]>()
        {
        });
        for (List<String> row : table)
          hotfixes.add(row.get(1));
      }
      catch (JsonParseException | JsonMappingException e)
      {
        // Parse and mapping failures are rethrown unchecked, so the row is not partly built
        // silently.
        throw new RuntimeException(e);
      }
    }

    @Override
    public String getColumn(int columnIndex)
    {
      if (columnIndex == PRODUCTS_AND_HOTFIXES_COLUMN_INDEX)
        return getHtmlRepresentation();
      return super.getColumn(columnIndex);
    }

    private String getHtmlRepresentation()
    {
      if (htmlRepresentation == null)
      {
        StringBuilder builder = new StringBuilder();
        appendProducts(builder);
        // Products come first, then hotfixes in bold; with products A 1.0 and B 2.0 and hotfixes
        // KB2, KB1 the result is "A 1.0,<br>B 2.0:<br><b>KB1, KB2 </b>".
        builder.append("<b>");
        appendHotfixes(builder);
        builder.append("</b>");
        htmlRepresentation = builder.toString();
      }
      return htmlRepresentation;
    }

    private void appendProducts(StringBuilder builder)
    {
      int productCount = productVersionOidIds.size();
      if (productCount > 0)
        for (int i = 0; i < productCount; i++)
        {
          Product product = getProduct(productVersionOidIds.get(i));
          String version = productVersions.get(i);
          builder.append(product.getName()).append(' ').append(version);
          if (i < productCount - 1)
            builder.append(",<br>");
        }
      else
        builder.append(ResourceUtils.getResourceString("noProducts"));
      // The colon and break follow either the product list or the no-products text.
      builder.append(":<br>");
    }

    private void appendHotfixes(StringBuilder builder)
    {
      int maxHotfixIndex = hotfixes.size() - 1;
      if (maxHotfixIndex >= 0)
      {
        // Copying and sorting gives a stable order regardless of HashSet iteration; the sort is
        // plain string order, so "KB10" comes before "KB9".
        List<String> sortedHotfixIds = new ArrayList<String>(hotfixes);
        Collections.sort(sortedHotfixIds);
        for (int i = 0; i <= maxHotfixIndex; i++)
        {
          appendHtmlText(builder, sortedHotfixIds.get(i));
          if (i < maxHotfixIndex)
            builder.append(',');
          builder.append(' ');
        }
      }
      else
        builder.append(ResourceUtils.getResourceString("noHotfixes"));
    }

    private void appendHtmlText(StringBuilder builder, String text)
    {
      // String.valueOf turns a null ID into the text "null" rather than failing.
      String value = String.valueOf(text);
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        switch (c)
        {
          case '<': builder.append("&lt;"); break;
          case '>': builder.append("&gt;"); break;
          case '&': builder.append("&amp;"); break;
          case '"': builder.append("&quot;"); break;
          case '\'': builder.append("&#39;"); break;
          default: builder.append(c);
        }
      }
    }

    private Product getProduct(int versionOidId)
    {
      // The stored id is mapped back to its oid string because Product lookup works on version
      // oids.
      String versionOid = oidDictionary.get(versionOidId);
      return Product.getProductByVersionOid(versionOid);
    }

    @Override
    protected int findHostColumnIndex()
    {
      return FIND_HOST_COLUMN_INDEX;
    }

  }

}
