/*
 * On Linux, runs the executable named by getExecutableName with --version and returns the trimmed
 * text after the first line that starts with "kde:", ignoring case. Windows, a missing line or an
 * IOException give null. Subclasses change only the executable name.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.lang.StringUtils;

import java.io.IOException;

import org.apache.commons.exec.Executor;

public class KdeVersionValue extends SubprocessOutputValue {

    public KdeVersionValue(Executor executor) {
        super(executor);
    }

    @Override
    protected String getWindowsValue() {
        return null; // no kde on Windows
    }

    @Override
    protected String getLinuxValue() {
        try {
            final String output = getCommandOutput(getExecutableName() + " --version");
            final String kdeVersionLine = getFirstMatchingLine(output, new LineMatcher() {

                @Override
                public boolean matches(String line) {
                    return StringUtils.toLowerCase(line).startsWith("kde:");
                }

            });
            if (kdeVersionLine == null) return null;
            // The prefix length is 4 whatever its case. For example, the line "KDE: 4.3.2 (KDE
            // 4.3.2)" yields "4.3.2 (KDE 4.3.2)".
            return kdeVersionLine.substring("kde:".length()).trim();
        } catch (IOException e) {
            return null;
        }
    }

    protected String getExecutableName() {
        return "kded";
    }

}
