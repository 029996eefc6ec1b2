/*
 * Links each export format to the Spring bean name of its ReportsExporter. The lowercased constant
 * name is also used as the file extension.
 */
package com.telteno.fspms.service.reporting;

import java.io.Serializable;

import org.intellij.lang.annotations.Language;

public enum ReportExporterType implements Serializable {
    HTML(
        "cocoonReportsExporter"
    ),

    PDF(
        "phantomJsPdfReportsExporter"
    );

    private final String beanName;

    ReportExporterType(@Language("spring-bean-name") String beanName) {
        this.beanName = beanName;
    }

    public String getBeanName() {
        return beanName;
    }
}
