package com.telteno.heapshrink;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Every ten minutes, when less than a quarter of the committed heap is in use, runs a full
 * collection so that the collector can uncommit the free part of the heap.
 */
public class HeapShrinker {

    private static final Logger logger = LoggerFactory.getLogger(HeapShrinker.class);

    /**
     * First run ten minutes after start; each following run ten minutes after the previous one
     * finishes.
     */
    @Scheduled(initialDelay = 600_000, fixedDelay = 600_000)
    public void shrink() {
        final MemoryUsage before = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Under a quarter in use: for example, 100 MB used of 512 MB committed triggers a
        // collection, because 400 < 512.
        if (before.getUsed() * 4 < before.getCommitted()) {
            // A JVM started with -XX:+DisableExplicitGC ignores this call, and the committed size
            // then stays the same.
            System.gc();
            final MemoryUsage after = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            logger.debug("Heap shrink: committed {} -> {} bytes", before.getCommitted(), after.getCommitted());
        }
    }
}
