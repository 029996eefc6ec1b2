/*
 * Tells whether an OID is excluded from group final by matching the whole OID against a fixed list
 * of regular expressions.
 */
package com.telteno.fspms.api.policy;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the patterns of OIDs that are excluded from group final.
 */
public final class GroupFinalExclusionOidFilter {

    /**
     * All entries except the first are literal OIDs. The first accepts any two digit groups after
     * its literal prefix, so 1.3.6.1.4.1.5.7.1.2 matches it.
     */
    private static final List<Pattern> groupFinalExclusionPatterns = Arrays.asList(
        Pattern.compile("\\Q1.3.6.1.4.1.\\E\\d+\\.\\d+\\.1\\.2"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.25.1.10\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.25.1.30.10\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.45.1.60.20\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.45.1.60.40.10\\E"),
        Pattern.compile(Pattern.quote("1.3.6.1.4.1.2213.11.1.14.4.2.1")),
        Pattern.compile(Pattern.quote("1.3.6.1.4.1.2213.11.1.14.4.2.15")));

    /**
     * A null OID throws NullPointerException. The method returns true at the first pattern that
     * matches.
     */
    public static boolean isOidExcludedFromGroupFinal(String oid) {
        Objects.requireNonNull(oid);

        for (Pattern pattern : groupFinalExclusionPatterns) {
            Matcher matcher = pattern.matcher(oid);
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }
}
