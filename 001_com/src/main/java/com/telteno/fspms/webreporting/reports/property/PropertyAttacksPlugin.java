/*
 * Property report that keeps only hosts with attack data. Its PropertyTable drops a row in two
 * cases: when the latest attack date, name and source are all blank, or when every non-blank entry
 * is a key in DEFAULT_HOST_SPECIFIC_INFO.
 */
package com.telteno.fspms.webreporting.reports.property;

import com.telteno.common.lang.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;

public class PropertyAttacksPlugin extends PropertyPlugin {

	public static final String NAME = "propertyattacks";

	@Override
	protected PropertyTable createPropertyTable(List<PropertyColumn> columns, Parameters parameters) {
		return new PropertyTable(columns, parameters) {
			@Override
			public void removeEmptyRows() {
				// Removal goes through the iterator so rows can be deleted during the loop.
				Iterator<Map<String, String>> i = rows.iterator();

				while (i.hasNext()) {
					Map<String, String> row = i.next();

					// LatestAttackDate returns null for "0", so a zero date counts as blank here.
					if (StringUtils.isBlank(PropertyColumn.LatestAttackDate.getValue(row)) && StringUtils.isBlank(PropertyColumn.LatestAttackName.getValue(row))
							&& StringUtils.isBlank(PropertyColumn.LatestAttackSource.getValue(row))) {
						i.remove();
						continue;
					}

					boolean hasSpecifics = false;
					// A single non-blank entry outside DEFAULT_HOST_SPECIFIC_INFO is enough to
					// keep the row.
					for (Map.Entry<String, String> entry : row.entrySet()) {
						if ((!DEFAULT_HOST_SPECIFIC_INFO.contains(entry.getKey())) && (!StringUtils.isBlank(entry.getValue()))) {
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
