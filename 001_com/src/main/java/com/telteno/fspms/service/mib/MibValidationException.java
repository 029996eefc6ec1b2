/*
 * Signals a MIB that fails MibValidator checks, carrying only a message.
 */
package com.telteno.fspms.service.mib;

import com.telteno.common.lang.FException;

public class MibValidationException extends FException {

    public MibValidationException(String message) {
        super(message);
    }
}
