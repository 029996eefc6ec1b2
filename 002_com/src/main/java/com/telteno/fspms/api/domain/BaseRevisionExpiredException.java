/*
 * Exception type adding nothing to FException except a fixed serial version.
 */
package com.telteno.fspms.api.domain;

import com.telteno.common.lang.FException;

public class BaseRevisionExpiredException extends FException {

	private static final long serialVersionUID = 6463138418280642349L;
}
