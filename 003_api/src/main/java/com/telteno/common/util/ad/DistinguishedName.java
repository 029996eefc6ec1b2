package com.telteno.common.util.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An LDAP / Active Directory distinguished name such as "CN=host,OU=Computers,DC=example,DC=com",
 * kept as its relative names from the object up to the root. Escaped commas ("\,") stay inside a
 * relative name.
 */
public final class DistinguishedName {

    private final List<String> rdns;

    private DistinguishedName(List<String> rdns) {
        this.rdns = rdns;
    }

    public static DistinguishedName parseDN(String dn) {
        List<String> rdns = new ArrayList<>();
        StringBuilder rdn = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (escaped) {
                rdn.append(c);
                escaped = false;
            } else if (c == '\\') {
                rdn.append(c);
                escaped = true;
            } else if (c == ',' || c == ';') {
                addRdn(rdns, rdn);
            } else {
                rdn.append(c);
            }
        }
        addRdn(rdns, rdn);
        return new DistinguishedName(Collections.unmodifiableList(rdns));
    }

    private static void addRdn(List<String> rdns, StringBuilder rdn) {
        String trimmed = rdn.toString().trim();
        if (!trimmed.isEmpty()) {
            rdns.add(trimmed);
        }
        rdn.setLength(0);
    }

    /**
     * The name of the container of the object: this name without its first relative name.
     */
    public DistinguishedName getContainerDn() {
        return new DistinguishedName(rdns.isEmpty() ? rdns : rdns.subList(1, rdns.size()));
    }

    public String toDnString() {
        return String.join(",", rdns);
    }

    @Override
    public String toString() {
        return toDnString();
    }
}
