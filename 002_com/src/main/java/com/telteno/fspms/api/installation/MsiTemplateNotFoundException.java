/*
 * Exception subclass of FException that adds no state of its own, so only the implicit no-argument
 * constructor exists.
 */
package com.telteno.fspms.api.installation;

import com.telteno.common.lang.FException;

public class MsiTemplateNotFoundException extends FException
{
    private static final long serialVersionUID = -1439025587678194126L;
}
