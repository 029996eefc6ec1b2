/*
 * Supplies one general statistics value on demand; FspmCollector omits items whose value is null.
 */
package com.telteno.fspms.statistics.collector;

public interface ItemValue {
    String getValue();
}
