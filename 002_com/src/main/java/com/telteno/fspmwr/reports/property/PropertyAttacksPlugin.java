/*
 * Builds the same property report as its parent but keeps only hosts that carry attack data.
 * createPropertyTable returns an anonymous PropertyTable whose removeEmptyRows applies a stricter
 * filter. The parent fills the table from its query, then calls this filter, then sorts, so the
 * filter sees every gathered row before any sort index exists.
 */
package com.telteno.fspmwr.reports.property;

import com.telteno.common.lang.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class PropertyAttacksPlugin extends PropertyPlugin {

    public static final String NAME = "propertyattacks";

    @Override
    protected PropertyTable createPropertyTable(final List<PropertyColumn> columns, final Parameters params) {
        return new PropertyTable(columns, params) {

            @Override
            public void removeEmptyRows() {
                // Rows are removed through the iterator so the list can shrink while it is walked.
                final Iterator<Map<String, String>> i = rows.iterator();
                while (i.hasNext()) {
                    Map<String, String> row = i.next();

                    // if no data regarding attacks -> skip
                    if (StringUtils.isNullOrEmpty(PropertyColumn.LatestAttackDate.getValue(row)) &&
                            StringUtils.isNullOrEmpty(PropertyColumn.LatestAttackName.getValue(row)) &&
                            StringUtils.isNullOrEmpty(PropertyColumn.LatestAttackSource.getValue(row))) {

                        // LatestAttackDate.getValue turns a stored "0" into null, so a host whose
                        // date is "0" and whose attack name and source are missing or empty is
                        // dropped here.
                        i.remove();
                        continue;
                    }

                    // Rows with attack data still need a non-empty value under a key outside
                    // DEFAULT_HOST_SPECIFIC_INFO, as in the base rule.
                    boolean hasSpecifics = false;
                    for (Map.Entry<String, String> entry : row.entrySet()) {
                        if (!DEFAULT_HOST_SPECIFIC_INFO.contains(entry.getKey()) &&
                                !StringUtils.isNullOrEmpty(entry.getValue())) {
                            hasSpecifics = true;
                            break;
                        }
                    }

                    if (!hasSpecifics) {
                        i.remove();
                    }
                }
            }
        };
    }

}
