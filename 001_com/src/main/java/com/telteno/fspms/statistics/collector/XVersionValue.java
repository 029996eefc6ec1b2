/*
 * Reports the X server version on Linux by running X -version and picking a line from its error
 * stream; Windows yields null.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.StringUtils;

import java.io.IOException;

import org.apache.commons.exec.Executor;

public final class XVersionValue extends SubprocessOutputValue {

    public XVersionValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getWindowsValue() {
        return null;
    }

    @Override
    protected String getLinuxValue() {
        try {
            // Only standard error is captured, so anything the command prints to standard output
            // is not seen.
            String output = getCommandErrorOutput("X -version");
            // first non-blank line that does not report an abort
            return getFirstMatchingLine(output, new LineMatcher() {
                @Override
                public boolean matches(String line) {
                    // Lower-casing first lets "Aborting" or "ABORTING" be rejected as well.
                    return !StringUtils.isBlank(line) && !StringUtils.toLowerCase(line).contains("aborting");
                }
            });
        } catch (IOException ignored) {
            return null;
        }
    }
}
