/*
 * Signals that no matching host, domain or file exists; HostInterfaceHandler answers it with HTTP
 * 404.
 */
package com.telteno.fspms.hostmodule;

import com.telteno.common.lang.FException;

public final class NotFoundException extends FException {
    private static final long serialVersionUID = -4380112500515423473L;

    public NotFoundException() {
    }

    public NotFoundException(Throwable cause) {
        super(null, cause);
    }
}
