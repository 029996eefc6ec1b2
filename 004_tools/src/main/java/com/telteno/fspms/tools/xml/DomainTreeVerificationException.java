/*
 * Reports a difference found by XmlDomainTreeVerifier between an XML description and a domain
 * tree, and carries only a message.
 */
package com.telteno.fspms.tools.xml;

import com.telteno.common.lang.FException;

public final class DomainTreeVerificationException extends FException {

    private static final long serialVersionUID = -3913552226054693306L;

    public DomainTreeVerificationException(String message) {
        super(message);
    }

}
