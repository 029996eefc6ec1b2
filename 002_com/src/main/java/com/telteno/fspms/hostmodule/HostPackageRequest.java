/*
 * Holds the host identities to match, plus a flag that, when set, makes the domain lookup ignore
 * rows without a parent path.
 */
package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.AssertUtils;

import java.util.List;

public class HostPackageRequest {
    private final List<String> requestIdentities;
    private final boolean hostMustHaveParent;

    public HostPackageRequest(List<String> requestIdentities) {
        // Without the flag, hosts are matched whether or not they have a parent.
        this(requestIdentities, false);
    }

    public HostPackageRequest(List<String> requestIdentities, boolean hostMustHaveParent) {
        AssertUtils.checkParamIsNotNull(requestIdentities);
        AssertUtils.checkContainsNoNulls(requestIdentities);

        // The list is stored by reference, not copied.
        this.requestIdentities = requestIdentities;
        this.hostMustHaveParent = hostMustHaveParent;
    }

    public List<String> getRequestIdentities() { return requestIdentities; }

    public boolean isHostMustHaveParent() { return hostMustHaveParent; }
}
