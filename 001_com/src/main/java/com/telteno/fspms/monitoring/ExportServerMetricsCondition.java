/*
 * Spring condition keyed to the boolean system property exportServerMetrics, with the check done
 * by the base class.
 */
package com.telteno.fspms.monitoring;

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition;

public class ExportServerMetricsCondition extends BooleanSystemPropertyCondition {

    public ExportServerMetricsCondition() {
        super("exportServerMetrics");
    }

}
