/*
 * Builds the dotted string form of a trap OID from a product OID and a trap number. FSC products
 * get the base OID followed by their numeric product id.
 */
package com.telteno.fspms.service.hostmessage;

import com.telteno.common.util.Oid;

public class TrapOid {

    private final String numberedString;

    public static TrapOid getTrapOidForFscProduct(Integer productId, long trapNumber) {
        // Example: product 45 and trap 200 give "<TELTENO_OID>.45.2147483647.200".
        return getTrapOidForAnyProduct(Oid.TELTENO_OID.getNumberedString() + "." + productId, trapNumber);
    }

    public static TrapOid getTrapOidForAnyProduct(String productOid, long trapNumber) {
        return new TrapOid(productOid, trapNumber);
    }

    private TrapOid(String productOid, long trapNumber) {
        // Equal inputs give equal strings, which lets string-keyed maps find alerts.
        numberedString = productOid + ".2147483647." + trapNumber;
    }

    public String getNumberedString() {
        return numberedString;
    }
}
