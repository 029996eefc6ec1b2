/*
 * DownloadLogger for isolated mode that discards both info variants and forwards only errors to
 * the SLF4J logger it wraps; getLogger exposes that logger for direct use.
 */
package com.telteno.fspms.service.guts2.download;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsolatedModeLogger implements DownloadLogger {

    final Logger logger;

    static DownloadLogger isolatedModeLogger(final Class<?> cls) {
        return new IsolatedModeLogger(LoggerFactory.getLogger(cls));
    }

    IsolatedModeLogger(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void info(final String format) {
        //do nothing
    }

    @Override
    public void info(final String format, final Object... params) {
        //do nothing
    }

    @Override
    public void error(final String format, final Object... params) {
        // Under SLF4J's convention, a trailing Throwable in params is logged as the exception with
        // its stack trace.
        logger.error(format, params);
    }

}
