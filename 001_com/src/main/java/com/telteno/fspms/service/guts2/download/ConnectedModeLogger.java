/*
 * Passes each call straight to one wrapped SLF4J logger at the same level, so both info progress
 * and errors reach the log.
 */
package com.telteno.fspms.service.guts2.download;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In connected mode, download progress is logged at info level along with errors.
 */
public class ConnectedModeLogger implements DownloadLogger {

    final Logger logger;

    /**
     * The logger is named after the given class, as LoggerFactory does.
     */
    static DownloadLogger connectedModeLogger(final Class<?> cls) {
        return new ConnectedModeLogger(LoggerFactory.getLogger(cls));
    }

    ConnectedModeLogger(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void info(final String format) {
        // Without params, the text is logged as given, with no placeholder substitution.
        logger.info(format);
    }

    @Override
    public void info(final String format, final Object... params) {
        logger.info(format, params);
    }

    @Override
    public void error(final String format, final Object... params) {
        logger.error(format, params);
    }

}
