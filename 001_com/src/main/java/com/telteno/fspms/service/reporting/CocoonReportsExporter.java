/*
 * Renders a report by resolving an internal Cocoon pipeline URI and copying the bytes it produces
 * to a caller's stream. The constructor builds a background environment from the Avalon context,
 * looks up the Processor, starts a processing session and enters the environment. exportReport can
 * then run repeatedly, taking and releasing a SourceResolver on each call. close undoes the setup
 * in reverse order, so an instance owns an entered Cocoon environment from construction until
 * close.
 */
package com.telteno.fspms.service.reporting;

import com.telteno.common.io.IOUtils;
import com.telteno.fspms.api.users.Language;
import com.telteno.fspms.webreporting.scheduling.AvalonContextHolder;
import com.telteno.fspms.webreporting.scheduling.BackgroundEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Objects;

import org.apache.cocoon.Processor;
import org.apache.cocoon.components.CocoonComponentManager;
import org.apache.cocoon.environment.Context;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;

public class CocoonReportsExporter implements ReportsExporter {

    private final Object processingSessionKey;
    private final BackgroundEnvironment environment;
    private final Processor processor;

    /**
     * Construction fails at once if no holder instance exists.
     */
    private final AvalonContextHolder avalonContextHolder = Objects.requireNonNull(AvalonContextHolder.getInstance());

    public CocoonReportsExporter() {
        environment = createCocoonEnvironment(avalonContextHolder.getContextByName("environment-context"));
        processor = (Processor) avalonContextHolder.getComponentByRole(Processor.ROLE);
        // The session key is kept because close must hand it back to endProcessing.
        processingSessionKey = CocoonComponentManager.startProcessing(environment);
        CocoonComponentManager.enterEnvironment(
            environment, avalonContextHolder.createComponentManager(), processor);
    }

    @Override
    public void exportReport(long domainId, Report report, OutputStream out, Locale locale) throws IOException {
        // A resolver is obtained for each call and released in the finally block even when
        // resolving or copying fails.
        SourceResolver resolver = (SourceResolver) avalonContextHolder.getComponentByRole(SourceResolver.ROLE);
        Source source = null;
        try {
            String pipeline = composeReportPipeline(report, domainId, locale);

            source = resolver.resolveURI(pipeline);
            try (InputStream in = source.getInputStream()) {
                // Copies in 8192-byte chunks; the input is closed here, but the output stream is
                // left open for the caller.
                IOUtils.copyStream(in, out, 8192);
            }

        } finally {
            // source stays null if building the URI or resolving it threw, so there is nothing to
            // release.
            if (source != null) {
                resolver.release(source);
            }
            avalonContextHolder.releaseComponent(resolver);
        }
    }

    @Override
    public void close() {
        // Leaving the environment comes first, then ending the session started in the constructor,
        // then releasing the processor.
        CocoonComponentManager.leaveEnvironment();
        CocoonComponentManager.endProcessing(environment, processingSessionKey);
        avalonContextHolder.releaseComponent(this.processor);
    }

    private BackgroundEnvironment createCocoonEnvironment(Object envContext) {
        try {
            return new BackgroundEnvironment((Context) envContext);
        } catch (MalformedURLException e) {
            // The checked exception is wrapped so that the constructor declares none.
            throw new RuntimeException(e);
        }
    }

    private String composeReportPipeline(Report report, long domainId, Locale locale) {
        return String.format("cocoon://web-reporting/single-page-report?id=%d&page=%d&group=%d&report=%d&lang=%s",
                domainId, report.getPage(), report.getGroup(), report.getReport(),
                Language.getLanguageByLocale(locale).getLanguageCode());
    }

}
