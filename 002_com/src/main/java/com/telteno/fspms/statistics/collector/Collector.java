/*
 * Declares a single operation that gathers and returns one Statistics snapshot.
 */
package com.telteno.fspms.statistics.collector;

import com.telteno.commons.java.upstream.Statistics;

public interface Collector {
    Statistics collect();
}
