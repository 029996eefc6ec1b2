/*
 * Supplies a ReportsExporter for a bean name taken from ReportExporterType.
 */
package com.telteno.fspms.service.reporting;

public interface ReportsExporterFactory {
    ReportsExporter getReportsExporter(String beanName);
}
