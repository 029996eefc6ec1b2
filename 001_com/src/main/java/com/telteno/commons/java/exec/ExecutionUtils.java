package com.telteno.commons.java.exec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Runs external processes with commons-exec.
 */
public final class ExecutionUtils {

    /**
     * Exit values meaning "accept any exit code": execute then returns it instead of failing.
     */
    public static final int[] DISABLE_EXIT_CODE_CHECK = null;

    /**
     * Passed to setExitValues as it is, so it must not be changed.
     */
    private static final int[] ZERO_EXIT_CODE = {0};

    /**
     * Executor in the directory whose process output goes to out (also the error output when
     * includeErrorOutput, which is discarded otherwise); the watchdog kills the process on timeout.
     * It accepts only exit code 0.
     */
    public static Executor createExecutor(File workingDirectory, ExecuteWatchdog watchdog, OutputStream out,
                                          boolean includeErrorOutput) {
        Executor executor = new DefaultExecutor();
        executor.setWorkingDirectory(workingDirectory);
        executor.setWatchdog(watchdog);
        // Without includeErrorOutput, error output is still read but then discarded.
        executor.setStreamHandler(new PumpStreamHandler(out, includeErrorOutput ? out : OutputStream.nullOutputStream()));
        return executor;
    }

    /**
     * Runs the command and waits for it; output and error output go to out, and the process is
     * killed after timeoutMillis.
     *
     * @return the exit code, which is 0 unless the check is disabled
     * @throws org.apache.commons.exec.ExecuteException if the exit code is not 0 (also after a
     *         kill on timeout)
     */
    public static int execute(CommandLine commandLine, File workingDirectory, long timeoutMillis, OutputStream out)
            throws IOException {
        return execute(commandLine, workingDirectory, timeoutMillis, out, ZERO_EXIT_CODE);
    }

    /**
     * Like execute, accepting only the given exit values; with DISABLE_EXIT_CODE_CHECK every exit
     * code is returned.
     */
    public static int execute(CommandLine commandLine, File workingDirectory, long timeoutMillis, OutputStream out,
                              int[] exitValues) throws IOException {
        // Each call gets its own watchdog, which starts timing when the process starts.
        Executor executor = createExecutor(workingDirectory, new ExecuteWatchdog(timeoutMillis), out, true);
        // A null array turns the exit code check off in commons-exec.
        executor.setExitValues(exitValues);
        // Blocks until the process ends; an exit code that is not accepted throws
        // ExecuteException.
        return executor.execute(commandLine);
    }

    /**
     * Starts the command without waiting; the handler is told when it ends (a non-zero exit code
     * counts as a failure).
     */
    public static void executeAsync(CommandLine commandLine, File workingDirectory, ExecuteWatchdog watchdog,
                                    OutputStream out, ExecuteResultHandler resultHandler, boolean includeErrorOutput)
            throws IOException {
        // Returns at once; the handler is called from another thread when the process ends.
        createExecutor(workingDirectory, watchdog, out, includeErrorOutput).execute(commandLine, resultHandler);
    }

    private ExecutionUtils() {
    }
}
