/*
 * Sends a generated report as a file download. The request parameters select the report,
 * ReportGeneratorService writes it into an in-memory buffer and returns a file name, and the
 * buffered bytes are then copied to the response with attachment headers. The InitBinder lets the
 * type parameter be given in any letter case.
 */
package com.telteno.fspms.web;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.service.reporting.ReportExporterType;
import com.telteno.fspms.service.reporting.ReportGeneratorService;

import java.beans.PropertyEditorSupport;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ReportDownloadController {

    private final static Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final ReportGeneratorService reportGeneratorService;

    @Autowired
    public ReportDownloadController(ReportGeneratorService reportGeneratorService) {
        this.reportGeneratorService = reportGeneratorService;
    }

    @GetMapping(value = "/api/internal/v1/downloadReport.action")
    public void downloadReport(@RequestParam(value = "id", required = false) Long id,
                               @RequestParam("page") int page,
                               @RequestParam("group") int group,
                               @RequestParam("report") int report,
                               @RequestParam("type") ReportExporterType type,
                               HttpServletResponse response) throws IOException {

        // Buffering the whole report first means a generation failure happens before any byte
        // reaches the client, so the error path below can still reset the response.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            String reportName = reportGeneratorService.generateAndWrite(id, page, group, report, type, baos);
            // The name returned by the service is used unquoted as the download file name.
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION , "attachment; filename=" + reportName);
            response.setContentType("application/pdf");
            response.setContentLength(baos.size());
            response.getOutputStream().write(baos.toByteArray());
        } catch (Throwable e) {
            logger.error(String.format("Cannot generate %s report for id=%s, page=%d, group=%d, report=%d",
                    type, id, page, group, report), e);
            // Headers and status can change only before the response is committed; once bytes were
            // sent, the failure is only logged.
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value());
            }
        }
    }

    @InitBinder
    public void initBinder(WebDataBinder webDataBinder) {
        webDataBinder.registerCustomEditor(ReportExporterType.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                // Upper-casing means a value such as "abc" is looked up as "ABC"; valueOf throws
                // for a name with no matching constant and, for null text, throws
                // NullPointerException.
                if (text != null) {
                    text = StringUtils.toUpperCase(text);
                }
                super.setValue(ReportExporterType.valueOf(text));
            }
        });
    }
}
