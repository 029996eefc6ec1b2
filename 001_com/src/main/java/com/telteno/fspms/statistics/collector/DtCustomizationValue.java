/*
 * Yields the string "true" only under the DT product customization, and null for every other
 * customization.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.fspms.api.ProductCustomization;

public final class DtCustomizationValue implements ItemValue {

    @Override
    public String getValue() {
        if (ProductCustomization.getCurrentProductCustomization() == ProductCustomization.DT) {
            return "true";
        }
        return null;
    }

}
