/*
 * Reports "true" when the current product customization is DT, and null otherwise so the item can
 * be omitted.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.util.ProductCustomization;

public final class DtCustomizationValue implements ItemValue {

    @Override
    public String getValue() {
        return ProductCustomization.getCurrentProductCustomization() == ProductCustomization.DT
                ? "true" : null;
    }

}
