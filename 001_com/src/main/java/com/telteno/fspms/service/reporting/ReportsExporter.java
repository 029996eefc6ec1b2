/*
 * Writes one domain report to a stream. Because close() declares no checked exception,
 * try-with-resources needs no extra catch.
 */
package com.telteno.fspms.service.reporting;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public interface ReportsExporter extends AutoCloseable {
    void exportReport(long domainId, Report reportId, OutputStream out, Locale locale) throws IOException;

    @Override
    void close();
}
