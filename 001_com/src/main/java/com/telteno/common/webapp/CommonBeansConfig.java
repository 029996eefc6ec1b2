/*
 * Registers the system Clock and the system TimeSource as beans, so components get time by
 * injection.
 */
package com.telteno.common.webapp;

import com.telteno.common.util.time.SystemTime;
import com.telteno.common.util.time.TimeSource;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans shared by all application contexts: the time sources.
 */
@Configuration
public class CommonBeansConfig {

    @Bean
    public Clock clock() {
        // The zone is the JVM default zone at the time the bean is created.
        return Clock.systemDefaultZone();
    }

    @Bean
    public TimeSource timeSource() {
        return SystemTime.systemTime();
    }
}
