/*
 * Unchecked exception raised when the watchdog kills a PDF conversion that ran too long.
 */
package com.telteno.fspms.service.reporting;

public final class ReportGenerationTimeoutException extends RuntimeException {
    public ReportGenerationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
