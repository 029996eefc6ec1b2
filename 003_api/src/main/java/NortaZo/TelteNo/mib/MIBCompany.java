package NortaZo.TelteNo.mib;

/**
 * Root node of a MIB: the company under the enterprises OID, holding the product.
 */
public class MIBCompany extends MIBTree {
    private static final long serialVersionUID = -7290405540812446914L;

    MIB mib;

    public MIBCompany(long id, String name) {
        // Spans every MIB version, so version filtering never hides the root.
        super(id, name, 0, Integer.MAX_VALUE);
    }

    /**
     * The first product child in stored order, whatever its versions; null when there is none.
     */
    public MIBProduct getProduct() {
        for (MIBNode child : getAllChildren()) {
            if (child instanceof MIBProduct) {
                return (MIBProduct) child;
            }
        }
        return null;
    }
}
