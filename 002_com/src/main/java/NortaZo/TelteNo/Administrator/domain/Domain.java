package NortaZo.TelteNo.Administrator.domain;

import java.io.Serializable;

/**
 * This class represents a a super domain or host. It can have child
 * domains or hosts
 */
public abstract class Domain implements Serializable
{
    /**
     * The name of the Domain.
     */
    public String name;
    /**
     * The ID of this domain.
     */
    public long ID;
    /**
     * Human-readable comment about domain storage file
     */
    public String comment = null;
    // temporary storage for relative path, only used for calculating full path
    public transient String fileRelPath = null;


    /**
     * Changing this value breaks reading of domain files that were written by earlier builds.
     */
    private static final long serialVersionUID = 213600235906791123L;

    Domain(String name, long id)
    {
        this.name = name;
        this.ID = id;
    }

    /**
     * Formats an ID in base 36, so 35 becomes "z" and 36 becomes "10". Callers use this string as
     * a directory name under the commdir status tree.
     */
    public static String getDomainIdString(long id) {
        return Long.toString(id, 36);
    }
}
