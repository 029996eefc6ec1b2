/*
 * Starts the full, non-proxy server. It records the start time, attaches a Log4j internal status
 * listener, and builds a Spring context from FspmsConfig with the extra property sources. A bean
 * creation failure whose root cause is a BindException is turned into
 * ServerMisconfigurationException, which PolicyManagerServer maps to exit code 3. After refresh it
 * registers a shutdown hook, publishes BindPortsEvent so listeners bind their ports, and logs the
 * elapsed time. A separate static helper logs what an SSLEngine supports and enables.
 */
package com.telteno.fspms;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.LoggingUtils;
import com.telteno.fspms.config.FspmsConfig;
import com.telteno.fspms.config.FspmsWebAppContext;
import com.telteno.fspms.config.ServerMisconfigurationException;
import com.telteno.fspms.utils.reactive.BindPortsEvent;

import java.net.BindException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PolicyManagerServerStarter extends ServerStarter {

    public static PolicyManagerServerStarter policyManagerServerStarter() {
        return new PolicyManagerServerStarter();
    }

    /**
     * Private, so instances come only from the factory method and the class cannot be subclassed.
     */
    private PolicyManagerServerStarter() {
    }

    @Override
    protected void doStart() {
        final Instant startTime = Clock.systemDefaultZone().instant();

        StatusListener internalLogListener = LoggingUtils.initLog4jInternalLogging();

        final AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext() {
            @Override
            protected void initPropertySources() {
                super.initPropertySources();
                FspmsWebAppContext.configurePropertySources(this);
            }

            @Override
            protected void onClose() {
                // Removing the listener on close keeps it from outliving the context that added
                // it.
                StatusLogger.getLogger().removeListener(internalLogListener);
                LogManager.shutdown();
            }
        };
        try {
            applicationContext.register(FspmsConfig.class);
            applicationContext.refresh();
        }
        catch (BeanCreationException ex) {
            // A port that is already taken fails bean creation; the original exception is logged
            // before the replacement is thrown, since the new exception carries no cause.
            if (ex.getRootCause() instanceof BindException) {
                Log.getLogger(ClassExtensionsKt.thisClass()).info(ex);
                throw new ServerMisconfigurationException();
            }
            // Every other creation failure is rethrown unchanged and ends in exit code 1.
            throw ex;
        }
        applicationContext.registerShutdownHook();
        // Published only after a successful refresh, so binding happens once all beans exist.
        applicationContext.publishEvent(BindPortsEvent.INSTANCE);

        final Duration duration = Duration.between(startTime, Clock.systemDefaultZone().instant());
        Log.getLogger(ClassExtensionsKt.thisClass()).info("Policy Manager Server started @{} ms", duration.toMillis());
    }

    /**
     * Writes a heading and then one name per line, supported values before enabled ones, for
     * protocols and then cipher suites.
     */
    public static void logTlsConfiguration(Logger logger, SSLEngine engine) {
        logger.info("Supported protocols:");
        Arrays.stream(engine.getSupportedProtocols()).forEach(logger::info);
        logger.info("Enabled protocols:");
        Arrays.stream(engine.getEnabledProtocols()).forEach(logger::info);

        logger.info("Supported cipher suites:");
        Arrays.stream(engine.getSupportedCipherSuites()).forEach(logger::info);
        logger.info("Enabled cipher suites:");
        Arrays.stream(engine.getEnabledCipherSuites()).forEach(logger::info);
    }

}
