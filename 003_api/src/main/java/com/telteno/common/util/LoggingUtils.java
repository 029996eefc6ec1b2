package com.telteno.common.util;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.async.AsyncLoggerContextSelector;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusConsoleListener;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Log4j 2 set-up and helpers for writing values into log lines.
 */
public final class LoggingUtils {

    private static final String CONSOLE_PATTERN = "%d{ISO8601} %-5level [%t] %logger - %msg%n";

    private LoggingUtils() {
    }

    /**
     * Configures Log4j 2 from the given XML files, merged in order (later files add to and override
     * earlier ones), with all loggers asynchronous. To make the loggers asynchronous this has to run
     * before anything logs.
     */
    public static void configureAsyncLogging(List<Path> configFiles) {
        // The selector takes effect only for contexts created after it is set.
        System.setProperty("log4j2.contextSelector", AsyncLoggerContextSelector.class.getName());
        // Comma-joined locations make Log4j 2 build one composite configuration from all files.
        String locations = configFiles.stream().map(file -> file.toAbsolutePath().toString()).collect(Collectors.joining(","));
        // Also set as a property, so contexts Log4j creates on its own read the same files.
        System.setProperty("log4j.configurationFile", locations);
        LoggerContext context = Configurator.initialize(null, locations);
        if (context.getConfiguration() instanceof DefaultConfiguration) {
            // Log4j was started before the files were known; load them now.
            context.reconfigure();
        }
    }

    /**
     * Also writes the events of every logger to System.err. The appender goes to the root logger and
     * to the non-additive loggers; the additive ones reach it through their parents.
     */
    public static void addSystemErrAppenderToEveryLogger() {
        // The cast holds only with log4j-core as the Log4j API implementation.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        // A fixed name lets createConsoleAppender find and reuse the appender on a later call.
        Appender appender = createConsoleAppender(configuration, "SystemErr", ConsoleAppender.Target.SYSTEM_ERR);
        configuration.getRootLogger().addAppender(appender, null, null);
        for (LoggerConfig loggerConfig : configuration.getLoggers().values()) {
            // Additive loggers already reach the root's appenders; adding it to them too would
            // write their events twice.
            if (loggerConfig != configuration.getRootLogger() && !loggerConfig.isAdditive()) {
                loggerConfig.addAppender(appender, null, null);
            }
        }
        // Makes existing loggers pick up the changed configuration.
        context.updateLoggers();
    }

    /**
     * Also writes the events of the named logger (and its children) to System.out; the logger
     * keeps its other appenders.
     */
    public static void addSystemOutAppender(String loggerName) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        Appender appender = createConsoleAppender(configuration, "SystemOut-" + loggerName, ConsoleAppender.Target.SYSTEM_OUT);
        LoggerConfig loggerConfig = configuration.getLoggers().get(loggerName);
        if (loggerConfig == null) {
            // getLoggerConfig gives the nearest ancestor, so adding the appender there would also
            // affect sibling loggers. The new config copies its effective level and stays
            // additive, so events still reach the parent appenders.
            loggerConfig = new LoggerConfig(loggerName, configuration.getLoggerConfig(loggerName).getLevel(), true);
            configuration.addLogger(loggerName, loggerConfig);
        }
        loggerConfig.addAppender(appender, null, null);
        context.updateLoggers();
    }

    /**
     * Sends warnings and errors of Log4j itself (e.g. about its configuration) to System.err. The
     * listener is returned so that it can be removed from the StatusLogger later.
     */
    public static StatusListener initLog4jInternalLogging() {
        // Only WARN and above are printed.
        StatusListener listener = new StatusConsoleListener(Level.WARN, System.err);
        StatusLogger.getLogger().registerListener(listener);
        return listener;
    }

    /**
     * The value in double quotes with quotes, backslashes and control chars escaped, or "null".
     */
    public static String quoteForLog(Object value) {
        return value != null ? '"' + escapeQuotingForLog(value.toString()) + '"' : "null";
    }

    /**
     * Escapes quotes, backslashes and control chars so that the value cannot break out of a quoted
     * log field or start a new log line. Null stays null.
     */
    public static String escapeQuotingForLog(String value) {
        if (value == null) {
            return null;
        }
        // The 8 extra chars leave room for a few escapes without growing.
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    if (Character.isISOControl(c)) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }

    /**
     * The entries as space separated name="value" fields.
     */
    public static String formatAsLogFields(Map<String, ?> fields) {
        // Only the values are escaped; keys are written as they are.
        return fields.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + quoteForLog(entry.getValue()))
                .collect(Collectors.joining(" "));
    }

    private static Appender createConsoleAppender(Configuration configuration, String name, ConsoleAppender.Target target) {
        // Reused by name, so repeated calls do not create a second appender on the same stream.
        Appender appender = configuration.getAppender(name);
        if (appender == null) {
            appender = ConsoleAppender.newBuilder()
                    .setName(name)
                    .setTarget(target)
                    .setConfiguration(configuration)
                    .setLayout(PatternLayout.newBuilder().withPattern(CONSOLE_PATTERN).withConfiguration(configuration).build())
                    .build();
            // Started here because it joins a configuration that is already running.
            appender.start();
            configuration.addAppender(appender);
        }
        return appender;
    }
}
