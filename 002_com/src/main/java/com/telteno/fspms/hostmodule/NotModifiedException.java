package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.FException;

/** Exception indicating that requested package hasn't been modified since version specified by the host.
 */
public final class NotModifiedException extends FException {
    /**
     * HostInterfaceHandler maps this exception to HTTP 304.
     */
    private static final long serialVersionUID = 2412756994599343532L;
}
