package NortaZo.TelteNo.mib;

import java.io.Serializable;

/**
 * Written before the MIB in a MIB file so that the product and version can be read without
 * reading the whole tree.
 */
public class MIBHeader implements Serializable {
    private static final long serialVersionUID = -2209176457734650287L;

    private final String productOid;
    private final int latestVersion;
    private final long revision;

    public MIBHeader(MIB mib) {
        // Needs a company with a product child; otherwise getProduct gives null and this line
        // throws NullPointerException.
        this.productOid = mib.getCompany().getProduct().getOid();
        this.latestVersion = mib.getLatestVersion();
        this.revision = mib.getRevision();
    }

    public String getProductOid() {
        return productOid;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public long getRevision() {
        return revision;
    }
}
