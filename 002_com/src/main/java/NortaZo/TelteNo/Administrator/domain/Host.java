package NortaZo.TelteNo.Administrator.domain;

import com.telteno.common.lang.StringUtils;
import com.telteno.fsa.product.Platform;

/**
 * This class represents one host or client
 */
public final class Host
    extends Domain
{
    /**
     * Values for identityType. getIdentity and toString switch on them and reject or flag any
     * other number.
     */
    public static final int WINS_NAME = 0;

    public static final int DNS_NAME = 1;

    public static final int IP_LIST = 2;

    public static final int UID = 3;

    /**
     * This limit is declared here but is not applied by any code in this class.
     */
    public static final int MAX_UID_LENGTH = 64;

    public static final int PLATFORM_NT = 1;

    public static final int PLATFORM_W9X = 2;

    public static final int PLATFORM_SOLARIS = 3;

    public static final int PLATFORM_LINUX = 4;

    public static final int PLATFORM_HPUX = 5;

    /**
     * FIRST_KNOWN_PLATFORM and LAST_KNOWN_PLATFORM bound the PLATFORM_ range from 1 to 5. Adding a
     * platform means moving LAST_KNOWN_PLATFORM as well.
     */
    public static final int FIRST_KNOWN_PLATFORM = PLATFORM_NT;

    public static final int LAST_KNOWN_PLATFORM = PLATFORM_HPUX;

    /**
     * The platform (WinNT, Solaris, etc.) of the host, one of the
     * PLATFORM_ constants.
     */
    public int osNameId = PLATFORM_NT;

    /** Version of the operating system. */
    public String osVersion = "5.1";

    public Platform.Type platformType = Platform.Type.WORKSTATION;
    public Platform.Architecture platformArchitecture = Platform.Architecture.X86;
    
    /**
     * The identity type (IP, DNS, UID) of this host. Can be either WinsName,
     * IPList, DNSName or UID.
     */
    public int identityType = WINS_NAME;

    /**
     * DNS name of this host.
     */
    public String dnsName = null;

    /**
     * WINS name of this host.
     */
    public String winsName = null;


    /**
     * IP list of this host.
     */
    public String ipList = null;

    /**
     * Unique id of this host.
     */
    public String uid = null;

    /**
     * Alias for this host
     */
    public String alias = null;

    /**
     * This indicates the mode of host properties.
     */
    public boolean autoupdateProperties = false;


    private static final long serialVersionUID = 76815837771312039L;

    public Host(String name, long id)
    {
        super(name, id);
    }

    /**
     * Returns a "skeleton identity" string which can be used
     * internally to identify hosts.
     *
     * Not related to alias.
     *
     * @return a string identifying host somehow.
     */
    public String getIdentity()
    {
        switch (identityType)
        {
        case WINS_NAME : return winsName;
        case IP_LIST   : return StringUtils.getFirstItemFromSpaceSeparatedList(ipList);
        case DNS_NAME  : return StringUtils.getFirstItemFromSpaceSeparatedList(dnsName);
        case UID       : return uid;
        // An out-of-range identityType is treated as corrupt data and throws, whereas toString
        // only returns a marker string.
        default        : throw new RuntimeException
                               ("unknown identityType: " + identityType);
        }
    }

    /** Return the host name for other-than code purposes, for
        displays. */
    @Override
    public String toString() {
	// An alias always wins for display, even though getIdentity ignores it.
	if (alias != null)
	    return alias;
	// else we have to do the work ourselves
        switch (identityType)
        {
        case WINS_NAME : return winsName;
        case IP_LIST   : return ipList;
        case DNS_NAME  : return dnsName;
        // A UID is not shown while any readable name exists. The order is WINS name, then DNS
        // name, then IP list, then the UID.
        case UID       : if (winsName!=null) return winsName;
	    else if (dnsName!=null) return dnsName;
	    else if (ipList!=null) return ipList;
	    else return uid;
        default        : return "<error>: unknown identityType: " + identityType;
        }
    }
}
