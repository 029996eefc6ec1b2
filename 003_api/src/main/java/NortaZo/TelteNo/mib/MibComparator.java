/*
 * Sorts MIBs by their product's dotted OID, comparing component by component as numbers, through
 * one shared comparator instance.
 */
package NortaZo.TelteNo.mib;

import java.util.Comparator;

/**
 * Orders MIBs by product OID, comparing the OID components as numbers ("2213.9" before
 * "2213.10").
 */
public final class MibComparator implements Comparator<MIB> {
    private static final MibComparator INSTANCE = new MibComparator();

    private MibComparator() {
    }

    public static Comparator<MIB> mibComparator() {
        return INSTANCE;
    }

    @Override
    public int compare(MIB mib1, MIB mib2) {
        String[] oid1 = mib1.getCompany().getProduct().getOid().split("\\.");
        String[] oid2 = mib2.getCompany().getProduct().getOid().split("\\.");
        for (int i = 0; i < oid1.length && i < oid2.length; i++) {
            // Comparing as long puts "2213.9" before "2213.10" because 9 < 10; string order would
            // put "10" first.
            int result = Long.compare(Long.parseLong(oid1[i]), Long.parseLong(oid2[i]));
            if (result != 0) {
                return result;
            }
        }
        // When all shared components are equal, the shorter OID sorts first, so "2213" comes
        // before "2213.1".
        return Integer.compare(oid1.length, oid2.length);
    }
}
