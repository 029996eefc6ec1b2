/*
 * Logging interface for update downloads whose factory returns the isolated-mode logger, which
 * drops info messages, when IsolatedModeCondition reports isolated mode, and the connected-mode
 * logger otherwise.
 */
package com.telteno.fspms.service.guts2.download;

import com.telteno.common.guts2.download.IsolatedModeCondition;

import org.slf4j.Logger;

public interface DownloadLogger {

    static DownloadLogger downloadLogger(final Class<?> clazz) {
        return IsolatedModeCondition.isIsolatedMode()
            ? IsolatedModeLogger.isolatedModeLogger(clazz)
            : ConnectedModeLogger.connectedModeLogger(clazz);
    }

    Logger getLogger();

    void info(final String format);

    void info(final String format, final Object... params);

    void error(final String format, final Object... params);

}
