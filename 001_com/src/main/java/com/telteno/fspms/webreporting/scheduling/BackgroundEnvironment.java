/*
 * Gives Cocoon an environment with no real client, so processing can run outside an HTTP request.
 * The constructor roots it at the context's real path for "/" and discards all output into a
 * NullOutputStream. It fills the object model with an empty command-line request, a command-line
 * response and the context. Redirects and content type and length settings are ignored,
 * getContentType returns null and the environment reports itself as internal.
 */
package com.telteno.fspms.webreporting.scheduling;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;

import org.apache.cocoon.environment.AbstractEnvironment;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.commandline.CommandLineRequest;
import org.apache.cocoon.environment.commandline.CommandLineResponse;
import org.apache.cocoon.util.NullOutputStream;

public class BackgroundEnvironment extends AbstractEnvironment {

	public BackgroundEnvironment(final Context ctx) throws MalformedURLException {
		super("", null, new File(ctx.getRealPath("/")), null);
		this.outputStream = new NullOutputStream();
		final CommandLineRequest request = new CommandLineRequest(this, "", "", "", new HashMap<String, String>(), Collections.EMPTY_MAP,
				Collections.EMPTY_MAP);
		this.objectModel.put("request", request);
		this.objectModel.put("response", new CommandLineResponse());
		this.objectModel.put("context", ctx);
	}

	@Override
	public void redirect(final boolean sessionmode, final String newURL) {
		;
	}

	@Override
	public void setContentType(final String mimeType) {
		;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public void setContentLength(final int length) {
		;
	}

	@Override
	public boolean isExternal() {
		return false;
	}
}
