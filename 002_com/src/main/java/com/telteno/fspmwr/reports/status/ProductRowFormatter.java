/*
 * Receives one product summary row together with the position at which it must be inserted.
 */
package com.telteno.fspmwr.reports.status;

public interface ProductRowFormatter
{
    void addProductInfo(int index, String label, String version, long installationCount);
}
