/*
 * Produces a PDF report in two stages: the wrapped Cocoon exporter writes the report as HTML into
 * a temp file, then an external PhantomJS process runs a pdf.js script that turns that HTML into a
 * temp PDF file. The PDF's bytes are then copied to the caller's stream. The binary path, script
 * directory and timeout come from system properties read once when the class loads. The conversion
 * step deletes both temp files when it ends, whether it succeeded or failed. If the watchdog had
 * to kill the process, the error becomes a ReportGenerationTimeoutException.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.commons.java.exec.ExecutionUtils;
import com.telteno.commons.java.exec.Slf4jLogOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhantomJsPdfReportsExporter implements ReportsExporter {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * The relative defaults here and on the next line resolve against the JVM's current directory,
     * the same directory that WORKING_DIRECTORY names.
     */
    private static final String PHANTOM_JS_BINARY_PATH = System.getProperty("phantomJsBinaryPath", "bin/phantomjs");
    private static final String PHANTOM_JS_SCRIPTS_PATH = System.getProperty("phantomJsScriptsPath", "lib/js");
    /**
     * Timeout in seconds, 60 by default; Integer.getInteger falls back to 60 when the property is
     * absent or is not a number.
     */
    private static final int PHANTOM_JS_REPORT_GEN_TIMEOUT = Integer.getInteger("phantomJsReportGenTimeout", 60);
    private static final File WORKING_DIRECTORY = new File(".");

    private final CocoonReportsExporter cocoonReportsExporter;

    public PhantomJsPdfReportsExporter(CocoonReportsExporter cocoonReportsExporter) {
        this.cocoonReportsExporter = cocoonReportsExporter;
    }

    @Override
    public void exportReport(long domainId, Report report, OutputStream out, Locale locale) throws IOException {
        // The prefix is built from the report id, so AV_TOP10 gives a name like
        // "av.top10.cocoon<random>.html". The try block closes the stream before PhantomJS reads
        // the file, so the whole HTML is on disk by then.
        final Path tmpCocoonReport = Files.createTempFile(String.format("%s.%s", report.getId(), "cocoon"), ".html");
        try (OutputStream os = Files.newOutputStream(tmpCocoonReport)) {
            cocoonReportsExporter.exportReport(domainId, report, os, locale);
        }

        exportPdfReport(report.getId(), tmpCocoonReport, out);
    }

    private void exportPdfReport(String id, Path tmpCocoonReport, OutputStream out) throws IOException {
        final Path tmpPdfReport = Files.createTempFile(String.format("%s.%s", id, "pdf"), ".pdf");

        // The watchdog limit is converted to milliseconds, so the default of 60 gives 60000 ms.
        final Executor executor = ExecutionUtils.createExecutor(
            WORKING_DIRECTORY,
            new ExecuteWatchdog(TimeUnit.SECONDS.toMillis(PHANTOM_JS_REPORT_GEN_TIMEOUT)),
            new Slf4jLogOutputStream(logger),
            true
        );

        try {
            final CommandLine commandLine = new CommandLine(new File(PHANTOM_JS_BINARY_PATH));
            // Passing true asks commons-exec to quote the argument if it contains spaces; the
            // script path is made absolute so it does not depend on how the binary resolves
            // relative paths.
            commandLine.addArgument(new File(PHANTOM_JS_SCRIPTS_PATH, "pdf.js").getAbsolutePath(), true);
            commandLine.addArgument(tmpCocoonReport.toUri().toString(), true);
            commandLine.addArgument(tmpPdfReport.toString(), true);

            // Commons-exec throws here on a non-zero exit code and also when the watchdog kills
            // the process, so both cases end in the catch below.
            executor.execute(commandLine);
            // The whole PDF is read into memory before it is written out.
            out.write(Files.readAllBytes(tmpPdfReport));
        } catch (Throwable e) {
            // killedProcess is the only thing that separates a timeout from any other failure; the
            // message tells operators which property raises the limit.
            if (executor.getWatchdog().killedProcess()) {
                throw new ReportGenerationTimeoutException(
                    "Report generation timed out.\n" +
                        "Add -DphantomJsReportGenTimeout=<timeout-in-seconds> to additional_java_args to increase timeout (default is "
                        + PHANTOM_JS_REPORT_GEN_TIMEOUT + ")",
                    e
                );
            } else {
                // The original exception is rethrown unchanged.
                throw e;
            }
        } finally {
            Files.deleteIfExists(tmpCocoonReport);
            Files.deleteIfExists(tmpPdfReport);
        }
    }

    @Override
    public void close() {
        cocoonReportsExporter.close();
    }
}
