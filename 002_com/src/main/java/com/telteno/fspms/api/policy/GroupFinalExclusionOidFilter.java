package com.telteno.fspms.api.policy;

import com.telteno.common.lang.AssertUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to filter out some OIDs marked as <code>isGroupFinal=true</code> in Mib.
 */
public final class GroupFinalExclusionOidFilter {
    /**
     * All regular expressions used by this filter.
     */
    private static final List<Pattern> groupFinalExclusionPatterns = Arrays.asList(
        Pattern.compile("\\Q1.3.6.1.4.1.\\E\\d+\\.\\d+\\.1\\.2"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.25.1.10\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.25.1.30.10\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.45.1.60.20\\E"),
        Pattern.compile("\\Q1.3.6.1.4.1.2213.45.1.60.40.10\\E"),
        Pattern.compile("1.3.6.1.4.1.2213.11.1.14.4.2.1"));

    /**
     * Checks whether an OID matches any of the patterns used by this filter.
     * @param oid An OID.
     * @return <code>true</code> if the given OID is to be excluded from group final handling.
     */
    public static boolean isOidExcludedFromGroupFinal(String oid) {
        // A null OID fails here before any pattern is tried; an empty string only matches a
        // pattern that can match nothing, and none of these can.
        AssertUtils.checkParamIsNotNull(oid);
        for (Pattern pattern: groupFinalExclusionPatterns) {
            Matcher matcher = pattern.matcher(oid);
            // matches() needs the whole OID to match, so a longer OID that merely starts with a
            // listed one is not excluded.
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }
}
