/*
 * Serves as the base for both starters. Loading the class configures asynchronous logging from
 * config files in the fspms.loggingConfigs folder, choosing proxy or server files by node type. It
 * can also copy every logger to standard error, and it resets the temporary folder. start() fixes
 * the order of process-wide setup: reactor hooks, log compression, Jetty logging and the JDK TLS
 * properties. It calls the subclass's doStart last, since the JDK reads these TLS properties when
 * its TLS support first loads.
 */
package com.telteno.fspms;

import com.telteno.common.io.IOUtils;
import com.telteno.common.util.LoggingUtils;
import com.telteno.common.util.RollingPrintStream;
import com.telteno.commons.java.spring.reactive.GlobalReactorHooksKt;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;

public abstract class ServerStarter {


    static {
        List<String> logFiles = new ArrayList<>();
        logFiles.add("fspms-logging-common.conf.xml");
        logFiles.add("fspms-event-logs.conf.xml");
        // Exactly one of the proxy or server configs is added, and the connector config only in
        // PSB mode.
        logFiles.add(ProxyInstanceChecker.isProxyNode() ? "fspms-logging-proxy.conf.xml" : "fspms-logging.conf.xml");
        if(ProxyInstanceChecker.isPsbProxyMode()){
            logFiles.add("fspms-logging-connector.conf.xml");
        }

        // fspms.loggingConfigs must be set; Paths.get(null) throws, which fails class
        // initialization.
        Path loggingConfigs = Paths.get(System.getProperty("fspms.loggingConfigs"));
        // Each name is resolved against the folder, e.g. /opt/conf becomes
        // /opt/conf/fspms-event-logs.conf.xml.
        List<Path> logPaths = logFiles.stream().map(loggingConfigs::resolve).collect(Collectors.toList());
        LoggingUtils.configureAsyncLogging(logPaths);

        if (Objects.equals(System.getProperty("outputPmsErrorLogsToSystemStream"), "true")) {
            LoggingUtils.addSystemErrAppenderToEveryLogger();
        }

        try {
            // An I/O failure here is swallowed so the server still starts.
            IOUtils.resetFolder(Paths.get(System.getProperty("java.io.tmpdir")));
        } catch (IOException ignored) {
            // ignore error
        }
    }

    /**
     * Final so subclasses cannot reorder or skip the setup; only doStart is theirs.
     */
    public final void start() throws Exception {
        GlobalReactorHooksKt.setGlobalReactorHooks();
        enableRequestLogsCompressionIfNeeded();
        initJettyLogging();
        useStrongDiffieHellmanGroups();
        useSecureAndPerformingEllipticCurves();
        disableClientInitiatedRenegotiation();
        doStart();
    }

    protected abstract void doStart() throws Exception;

    private void enableRequestLogsCompressionIfNeeded() {
        // Boolean.getBoolean is true only for the value "true" in any case; an unset property
        // leaves compression off.
        if (Boolean.getBoolean("compressRequestLogs")) {
            System.setProperty("requestLogCompressionExtension", ".zip");
        }
    }

    private void initJettyLogging() {
        // Under integration tests the console streams are left alone, so output stays visible to
        // the test runner.
        if (!PolicyManagerServer.isStartedFromIntegrationTests()) {
            redirectStandardOutputsToLogFile();
        }
        // Jetty's StdErrLog writes to System.err, which by now may be the rolling log file.
        Log.__logClass = StdErrLog.class.getName();
    }

    private void redirectStandardOutputsToLogFile() {
        // Defaults are size 4096 and 5 files; a missing or non-numeric property falls back to
        // them.
        RollingPrintStream rollingPrintStream = new RollingPrintStream(
            Paths.get(System.getProperty("fspms.logs"), "fspms-stderrout.log"),
            getIntProperty("fspmsStdOutputLogFileSize", 4096),
            getIntProperty("fspmsStdOutputLogFiles", 5)
        );
        // Both streams share one RollingPrintStream, so stdout and stderr lines interleave in one
        // file.
        System.setErr(rollingPrintStream);
        System.setOut(rollingPrintStream);
    }

    /**
     * Sets the ephemeral Diffie-Hellman key size used in TLS to 2048 bits.
     */
    private void useStrongDiffieHellmanGroups() {
        System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
    }

    /**
     * Restricts the named groups offered in TLS to the listed curves. Java 17 implements only these of the
     * curves once listed here; a listed curve it can't make keys for fails every outgoing handshake.
     */
    private void useSecureAndPerformingEllipticCurves() {
        System.setProperty("jdk.tls.namedGroups", "secp256r1, secp384r1");
    }

    /**
     * Rejects TLS renegotiation initiated by clients.
     */
    private void disableClientInitiatedRenegotiation() {
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
    }

    protected static int getIntProperty(String propertyName, int def) {
        return Integer.getInteger(propertyName, def);
    }
}
