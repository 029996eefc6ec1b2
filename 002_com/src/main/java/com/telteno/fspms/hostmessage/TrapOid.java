/*
 * Builds a dotted trap OID from a product OID, the maximum int value and a trap number; for
 * example, "1.2" and trap 5 give "1.2.2147483647.5".
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.util.Oid;

public class TrapOid {
   private final String numberedString;

   public static TrapOid getTrapOidForFscProduct(Integer productId, long trapNumber)
   {
      // The product OID is the base OID from Oid followed by the product id.
      return getTrapOidForAnyProduct(Oid.TELTENO_OID.getNumberedString() + '.' + productId, trapNumber);
   }

   public static TrapOid getTrapOidForAnyProduct(String productOid, long trapNumber)
   {
      return new TrapOid(productOid, trapNumber);
   }

   private TrapOid(String productOid, long trapNumber)
   {
      numberedString = productOid + '.' + Integer.MAX_VALUE + '.' + trapNumber;
   }

   public String getNumberedString()
   {
      return numberedString;
   }

}
