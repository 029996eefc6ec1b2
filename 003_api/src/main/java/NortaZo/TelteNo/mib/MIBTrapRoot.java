package NortaZo.TelteNo.mib;

/**
 * Branch of a product holding its traps (alerts).
 */
public class MIBTrapRoot extends MIBTree {
    private static final long serialVersionUID = 8843025734312095585L;

    public MIBTrapRoot(long id, String name, int firstVersion, int lastVersion) {
        // Unlike the company and product, it exists only in its given version range.
        super(id, name, firstVersion, lastVersion);
    }
}
