/*
 * Base for item values that come from running external commands, choosing the Linux or Windows
 * variant once per instance and caching it. Subclasses implement the two platform hooks and call
 * getCommandOutput or getCommandErrorOutput, which run a command through the shared Executor and
 * return what it printed as ASCII text.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.common.io.ByteArray;
import com.telteno.common.util.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

abstract class SubprocessOutputValue implements ItemValue {

    private final Executor executor;

    /**
     * Cached result; null means not yet computed or the last attempt found nothing.
     */
    private String value = null;

    SubprocessOutputValue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public String getValue() {
        // Only a non-null result is cached, so a null retries the platform hook on every call;
        // platforms that are neither Linux nor Windows always get null.
        if (value == null) {
            if (Platform.currentPlatform() == Platform.LINUX) {
                value = getLinuxValue();
            } else if (Platform.currentPlatform().isWindows()) {
                value = getWindowsValue();
            }
        }
        return value;
    }

    protected abstract String getWindowsValue();

    protected abstract String getLinuxValue();

    protected final String getCommandOutput(String commandLineString) throws IOException {
        return getCommandOutput(commandLineString, true, false);
    }

    protected final String getCommandErrorOutput(String commandLineString) throws IOException {
        return getCommandOutput(commandLineString, false, true);
    }

    private String getCommandOutput(String commandLineString, boolean stdOut, boolean stdErr) throws IOException {
        CommandLine commandLine = CommandLine.parse(commandLineString);
        ByteArray output = new ByteArray();
        // This handler replaces any one left on the executor by an earlier call, and only the
        // requested stream is captured into the buffer. A failing exit status makes execute throw,
        // which callers see as IOException.
        executor.setStreamHandler(new PumpStreamHandler(stdOut ? output : null, stdErr ? output : null));
        executor.execute(commandLine);
        return output.toAsciiString();
    }

    protected final String getFirstMatchingLine(String content, LineMatcher matcher) {
        // Returns the first line accepted by matcher, or null when the loop runs out of lines
        // without a match.
        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (matcher.matches(line)) {
                    break;
                }
            }
            return line;
        } catch (IOException e) {
            return null;
        }
    }
}
