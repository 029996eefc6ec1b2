/*
 * Sets up a CometD Bayeux server that accepts only the JSON transport, together with a single
 * EventSender shared by both notification aspects. The refreshNotificationEventsEnabled property,
 * which defaults to true, decides whether events go to the Bayeux server or to an EventSender that
 * overrides nothing. Spring starts the server through its start method once the bean is
 * constructed.
 */
package com.telteno.fspms.config;

import com.telteno.fspms.notification.BayeuxClientIdFilter;
import com.telteno.fspms.notification.BayeuxEventSender;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.notification.NotificationAspect;
import com.telteno.fspms.notification.ReactiveNotificationAspect;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.BayeuxServerImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.telteno.fspms.notification")
public class NotificationConfig {

    @Bean(initMethod = "start")
    public BayeuxServer bayeuxServer() {
        final BayeuxServerImpl bayeuxServer = new BayeuxServerImpl();
        // json only
        bayeuxServer.setOption("transports", "org.cometd.server.transport.JSONTransport");
        return bayeuxServer;
    }

    @Bean
    public EventSender eventSender(@Value("${refreshNotificationEventsEnabled:true}") boolean enabled,
                                   BayeuxServer bayeuxServer) {
        if (enabled) {
            return new BayeuxEventSender(bayeuxServer);
        } else {
            // This anonymous class overrides no methods. It compiles only because EventSender
            // declares no abstract methods, so disabled sending behaves exactly as the interface's
            // default methods.
            return new EventSender() {
            };
        }
    }

    @Bean
    public NotificationAspect notificationAspect(EventSender eventSender) {
        // Both aspects receive the same EventSender bean, so the property switch above applies to
        // each of them.
        return new NotificationAspect(eventSender);
    }

    @Bean
    public ReactiveNotificationAspect reactiveNotificationAspect(EventSender eventSender) {
        return new ReactiveNotificationAspect(eventSender);
    }

    @Bean
    public BayeuxClientIdFilter bayeuxClientIdFilter() {
        return new BayeuxClientIdFilter();
    }
}
