package com.telteno.fspms.api.adrules;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.ObjectGuid;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

/**
 * A storage for unmanaged hosts.
 * <p/>
 * These are Active Directory computers found by Active Directory rules that failed to be added to FSPMS.
 *
 * @see AdRules
 */
@Monitored
public interface UnmanagedHostsReadOnlyStorage {

    /**
     * Return unmanaged hosts found by Active Directory rules.
     *
     * @return a list of AD Computers not managed by FSPMS
     */
    @AdminIsRoot
    List<Computer> getUnmanagedHosts();

    /**
     * Return the total number of unmanaged hosts.
     *
     * @return the total number of unmanaged hosts
     */
    int getUnmanagedHostsCount();

    /**
     * Flag a list of AD computers as ignored.
     *
     * @param objectGuids the list of object GUIDs of AD computers to flag
     * @param isIgnored   whether to flag as ignored or as not ignored
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setIgnored(Collection<ObjectGuid> objectGuids, boolean isIgnored);
}
