package NortaZo.TelteNo.Administrator.state;

import NortaZo.util.SimpleHashtable;

import java.io.Serializable;

public final class ProgramState implements Serializable
{
    /**
     * The saved format version.
     */
    public int version;
    /**
     * The minimum F-Secure Anti-Virus version number needed to use
     * this policy file.
     */
    public int[] minimumFSAVersion;

    /**
     * The ID of the top level domain. Can be zero.
     */
    public long rootDomainID;

    /**
     * The currently active policyData file. Can be null if there is no active policyData file.
     */
    public String activePolicyDataID = null;
    /**
     * The currently loaded policyData file. Can be zero.
     */
    public String currentPolicyDataID = "0";
    /**
     * This flag is serialized alongside currentPolicyDataID. Removing it changes the stored
     * format.
     */
    public boolean currentPolicyDataIDadded = false;

    /**
     * Mapping (String policydataID -> String path) containing all
     * policyData's currently in use.
     */
    public SimpleHashtable<String, String> policyDataList;

    /**
     * Changing this value makes existing saved state files unreadable.
     */
    private static final long serialVersionUID = -7478520572158381830L;
}
