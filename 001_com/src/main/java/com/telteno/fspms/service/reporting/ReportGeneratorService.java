/*
 * Renders one report on demand for download. It resolves the domain, finds the report by its
 * position triple, writes it with the exporter for the chosen format, and returns a file name for
 * the result.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.domain.DomainTree;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ReportGeneratorService {
    private final ReportsExporterFactory reportsExporterFactory;
    private final DomainTree domainTree;

    public ReportGeneratorService(ReportsExporterFactory reportsExporterFactory, DomainTree domainTree) {
        this.reportsExporterFactory = reportsExporterFactory;
        this.domainTree = domainTree;
    }

    public String generateAndWrite(Long id, int page, int group, int report,
                                   ReportExporterType type, OutputStream os) throws IOException {

        // A null id means the root domain.
        long domainId = id != null ? id : domainTree.getRootDomainId();
        // The first constant in declaration order that matches all three numbers wins. The
        // not-found message shows the caller's id as given, which can be null.
        Report rep = Arrays.stream(Report.values())
            .filter(r -> Objects.equals(r.getPage(), page))
            .filter(r -> Objects.equals((r.getGroup()), group))
            .filter(r -> Objects.equals((r.getReport()), report))
            .findFirst()
            .orElseThrow(() -> new NotFoundException(
                String.format("Report with id=%s, page=%d, group=%d, report=%d not found", id, page, group, report))
            );

        // The exporter is closed whatever happens, as in the scheduled email path.
        try (ReportsExporter reportsExporter = reportsExporterFactory.getReportsExporter(type.getBeanName())) {
            reportsExporter.exportReport(domainId, rep, os, ResourceUtils.getResourceLocale());
        }
        // The name is built as enum name, server-local date and format, then lowercased; AV_TOP10
        // as PDF gives "av_top10-YYYY-MM-DD.pdf". It is built only after the export has succeeded.
        return StringUtils.toLowerCase(String.format("%s-%s.%s",
            rep.name(), LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE), type.name()));
    }
}
