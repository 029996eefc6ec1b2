package NortaZo.TelteNo.mib;

/**
 * The product node of a MIB. Its children are the top-level branches (settings, status,
 * operations) and the trap root.
 */
public class MIBProduct extends MIBTree {
    private static final long serialVersionUID = 5571392690335185067L;

    public MIBProduct(long id, String name) {
        // Like the company, it spans every version.
        super(id, name, 0, Integer.MAX_VALUE);
    }

    /**
     * The first trap root child in stored order, whatever its versions; null when there is none.
     */
    public MIBTrapRoot getTrapRoot() {
        for (MIBNode child : getAllChildren()) {
            if (child instanceof MIBTrapRoot) {
                return (MIBTrapRoot) child;
            }
        }
        return null;
    }
}
