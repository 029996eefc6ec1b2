/*
 * Mirrors one repository counter into a Micrometer meter. AspectJ before-advice runs ahead of
 * every CounterRepository.incrementCounter call. When the counter being bumped is the
 * bytes-downloaded-from-internet counter for software updates, the same increment is added to a
 * "traffic" meter tagged as inbound cloud traffic for component "swup".
 */
package com.telteno.fspms.monitoring;

import static com.telteno.fspms.monitoring.TrafficTags.fromCloudTags;
import static com.telteno.fspms.service.counter.Counter.SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.context.annotation.Configuration;

@Aspect
@Configuration
public class SwupMetricsCollector {
    private final Counter counter = Metrics.counter("traffic", fromCloudTags("swup"));

    @Before(value =
            "execution(* com.telteno.fspms.service.counter.CounterRepository.incrementCounter(..))" +
            " && args(counter, increment)", argNames = "counter,increment")
    public void incrementCounter(com.telteno.fspms.service.counter.Counter counter, long increment) {
        // Reference comparison against the statically imported constant; increments to any other
        // repository counter are ignored here.
        if (counter == SWUP_UPDATE_BYTES_DOWNLOADED_FROM_INTERNET) {
            this.counter.increment(increment);
        }
    }
}
