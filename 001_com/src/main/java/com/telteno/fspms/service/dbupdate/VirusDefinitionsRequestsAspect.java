/*
 * Records the clock time, in milliseconds, at which a host last called one of the Guts2 or Backweb
 * update controller methods. It exposes that value through a global Micrometer gauge named by the
 * constant below.
 */
package com.telteno.fspms.service.dbupdate;

import io.micrometer.core.instrument.Metrics;

import java.time.Clock;

import javax.annotation.PostConstruct;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Hosts get updates via guts2 refresh request or backweb infopacks request
 * this aspects collect current timestamp to `last.virus.definitions.request.from.hosts` meter
 */
@Aspect
public class VirusDefinitionsRequestsAspect {
    public static final String LAST_VIRUS_DEFINITIONS_REQUEST_METER = "last.virus.definitions.request.from.hosts";

    private final Clock clock;
    /**
     * Written on request threads and read by the gauge, hence volatile; the value stays 0 until
     * the first matched request.
     */
    private volatile long lastRequestTimestamp;

    public VirusDefinitionsRequestsAspect(Clock clock) {
        this.clock = clock;
    }

    @PostConstruct
    public void initMeters() {
        // The gauge uses this aspect as its state object and reads the field on each sample.
        Metrics.gauge(LAST_VIRUS_DEFINITIONS_REQUEST_METER, this, value -> lastRequestTimestamp);
    }

    /**
     * Matches the two Guts2 methods and the Backweb get and post handlers, with any arguments. The
     * timestamp is taken before each call runs, so requests that later fail are counted too.
     */
    @Before("execution(* com.telteno.fspms.guts2.Guts2UpdateController.discoverUpdates()) " +
            "||execution(* com.telteno.fspms.guts2.Guts2UpdateController.getSpecificUpdates(..)) " +
            "||execution(* com.telteno.fspms.hostinterface.BackwebUpdateController.get(..)) " +
            "||execution(* com.telteno.fspms.hostinterface.BackwebUpdateController.post(..))")
    public void meterRequest() {
        lastRequestTimestamp = clock.millis();
    }
}
