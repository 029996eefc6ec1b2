/*
 * Callback that receives one product's id, version string, installer URL and server id.
 */
package com.telteno.fspms.webreporting.reports.status;

public interface ProductRowFormatter
{
  void addProductInfo(int productId, String versionString, String installerUrl, long serverId);
}
