/*
 * Reads domain ids out of slash-terminated node paths. Example: "1/5/12/" gives id 12 and parent
 * id 5; "1/" gives id 1 and parent -1.
 */
package com.telteno.fspms.domain;

public abstract class DomainTreeImplUtils {

    public static long getDomainIdFromNodePath(final String nodePath) {
        if (nodePath == null || nodePath.length() < 2) {
            return -1;
        }

        // Starting the search at length - 3 skips the trailing slash and at least one digit of the
        // last id; for "1/5/12/" it finds index 3, and the substring from 4 to 6 is "12".
        final int lastIndex = nodePath.lastIndexOf('/', nodePath.length() - 3);
        final String domainIdString = nodePath.substring(lastIndex == -1 ? 0 : lastIndex + 1, nodePath.length() - 1);
        // A segment that is not a number makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(domainIdString);
    }

    public static Long getDomainIdFromNodePathAsLong(final String nodePath) {
        final long id = getDomainIdFromNodePath(nodePath);
        return id != -1 ? id : null;
    }

    public static long getParentDomainIdFromNodePath(final String nodePath) {
        if (nodePath != null && nodePath.length() >= 4) {
            final int lastIndex = nodePath.lastIndexOf('/', nodePath.length() - 3);

            if (lastIndex != -1) {
                // Cutting after the found slash leaves the parent's path: "1/5/12/" becomes
                // "1/5/", which parses to 5.
                return getDomainIdFromNodePath(nodePath.substring(0, lastIndex + 1));
            }
        }

        return -1;
    }

    public static Long getParentDomainIdFromNodePathAsLong(final String nodePath) {
        final long id = getParentDomainIdFromNodePath(nodePath);
        return id != -1 ? id : null;
    }

}
