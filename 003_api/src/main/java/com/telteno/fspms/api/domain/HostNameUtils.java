/*
 * Chooses a readable host name from the WINS name, the DNS name list and the IP address list, in
 * that order of preference, reading them either directly or from a status map.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.StringUtils;

import java.util.Map;

public abstract class HostNameUtils {
    public static String getDisplayName(Map<String, String> statusInfo) {
        return getDisplayName(statusInfo.get("1.3.6.1.4.1.2213.11.2.90.6"),
                statusInfo.get("1.3.6.1.4.1.2213.11.2.90.7"),
                statusInfo.get("1.3.6.1.4.1.2213.11.2.90.8"));
    }

    /**
     * A blank value counts as missing. A trimmed WINS name wins, so " PC1 " gives "PC1". Otherwise
     * the first item of the DNS list is used, then the first item of the IP list, and null is
     * returned when all are blank.
     */
    public static String getDisplayName(String origWinsName, String dnsNames, String ipAddresses) {
        String winsName = getTrimmedString(origWinsName);
        if (winsName != null) return winsName;
        String dnsNameList = getTrimmedString(dnsNames);
        if (dnsNameList != null && !isDnsMeaningless(dnsNameList)) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(dnsNameList);
        }
        String ipAddressList = getTrimmedString(ipAddresses);
        if (ipAddressList != null) {
            return StringUtils.getFirstItemFromSpaceSeparatedList(ipAddressList);
        }
        return null;
    }

    static String getTrimmedString(final String s) {
        if (org.apache.commons.lang3.StringUtils.isBlank(s)) {
            return null;
        }
        return s.trim();
    }

    private static boolean isDnsMeaningless(final String dnsNameList) {
        // Compares the whole trimmed list, so a list with other names after
        // "localhost.localdomain" is not skipped.
        return dnsNameList.equalsIgnoreCase("localhost.localdomain");
    }
}
