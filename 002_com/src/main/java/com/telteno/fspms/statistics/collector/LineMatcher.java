/*
 * Tests one line of text; used to pick a line of command output.
 */
package com.telteno.fspms.statistics.collector;

public interface LineMatcher {
    boolean matches(String line);
}
