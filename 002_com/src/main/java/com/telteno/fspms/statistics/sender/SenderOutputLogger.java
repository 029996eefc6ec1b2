/*
 * An Slf4jLogOutputStream bound to this class's own logger, so output written to it is logged
 * under this class.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.lang.ClassUtils;
import com.telteno.commons.java.exec.Slf4jLogOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SenderOutputLogger extends Slf4jLogOutputStream {

	private static final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	public SenderOutputLogger() {
		super(logger);
	}

}
