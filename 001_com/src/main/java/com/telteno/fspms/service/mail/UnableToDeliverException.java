/*
 * Signals that a message could not reach some addresses, keeping the underlying cause and the list
 * of undelivered addresses.
 */
package com.telteno.fspms.service.mail;

import com.telteno.common.lang.FException;

import java.util.List;

public class UnableToDeliverException extends FException {

	private List<String> undeliveredAddresses;

	public UnableToDeliverException(Exception cause, List<String> undeliveredAddresses) {
		super(cause);
		this.undeliveredAddresses = undeliveredAddresses;
	}

	public List<String> getUndeliveredAddresses() {
		return undeliveredAddresses;
	}
}
