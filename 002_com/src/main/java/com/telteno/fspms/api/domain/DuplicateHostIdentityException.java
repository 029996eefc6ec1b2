/*
 * Declared as thrown by the DomainTree add and update operations.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.FException;

public class DuplicateHostIdentityException extends FException {

    private static final long serialVersionUID = 3133196541144601449L;

}
