/*
 * Starts a node in proxy mode. When outputConnectorLogsToSystemStream is "true", loading the class
 * also copies four connector and management loggers to standard output. doStart builds a Spring
 * context, chooses its configuration class by proxy kind, refreshes it, tells listeners to bind
 * their ports, and logs how long the start took.
 */
package com.telteno.fspms;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.LoggingUtils;
import com.telteno.fspms.config.FspmsWebAppContext;
import com.telteno.fspms.proxy.PolicyManagerProxyConfig;
import com.telteno.fspms.proxy.StandalonePolicyManagerProxyConfig;
import com.telteno.fspms.utils.reactive.BindPortsEvent;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.eclipse.jetty.util.log.Log;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PolicyManagerProxyStarter extends ServerStarter {

    static {
        // Objects.equals also handles an unset property, and only the exact string "true" matches;
        // "TRUE" does not.
        if (Objects.equals(System.getProperty("outputConnectorLogsToSystemStream"), "true")) {
            LoggingUtils.addSystemOutAppender("com.telteno.fspms.connector.forwarding");
            LoggingUtils.addSystemOutAppender("com.telteno.fspms.connector.access");
            LoggingUtils.addSystemOutAppender("com.telteno.fspms.connector.cosmos");
            LoggingUtils.addSystemOutAppender("com.telteno.fspms.proxy.management");
        }
    }

    public static PolicyManagerProxyStarter policyManagerProxyStarter() {
        return new PolicyManagerProxyStarter();
    }

    /**
     * Protected rather than private so a subclass can override getApplicationConfiguration.
     */
    protected PolicyManagerProxyStarter() {
    }

    @Override
    protected void doStart() {
        long startTime = System.currentTimeMillis();

        // The anonymous subclass adds the extra property sources during refresh, before beans are
        // created, and shuts Log4j down only once the context has closed, so log output from
        // closing beans is kept.
        final AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext() {
            @Override
            protected void initPropertySources() {
                super.initPropertySources();
                FspmsWebAppContext.configurePropertySources(this);
            }

            @Override
            protected void onClose() {
                LogManager.shutdown();
            }
        };
        // The configuration must be registered before refresh(), and BindPortsEvent is published
        // after it, so that every listening bean already exists when told to bind.
        applicationContext.register(getApplicationConfiguration());
        applicationContext.refresh();
        // On JVM exit the hook closes the context, which runs onClose above.
        applicationContext.registerShutdownHook();
        applicationContext.publishEvent(BindPortsEvent.INSTANCE);

        Log.getLogger(ClassExtensionsKt.thisClass()).info("Server started @{} ms", System.currentTimeMillis() - startTime);
    }

    protected Class<?> getApplicationConfiguration() {
        if (ProxyInstanceChecker.isStandaloneProxy()) {
            return StandalonePolicyManagerProxyConfig.class;
        }
        return PolicyManagerProxyConfig.class;
    }
}
