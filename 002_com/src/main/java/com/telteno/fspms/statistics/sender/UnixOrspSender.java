/*
 * Runs the uploader bin/sup under the PMS directory, reading proxies from fsaua_config in the AUA
 * config directory and passing each proxy as an extra command-line argument.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.lang.AssertUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.vfs2.FileSystemManager;

public final class UnixOrspSender extends OrspSenderBase implements Sender {

	/** The uploader's command line without proxies; each send adds its proxies to a copy of it. */
	private final CommandLine uploaderCommandLine = new CommandLine(this.commandLine);

	public UnixOrspSender(final FileSystemManager fileSystemManager, final FileSender fileSender,
			final Executor executor, final File pmsDir, final File auaConfigDir) {
		super(fileSystemManager, fileSender, executor, new File(auaConfigDir, "fsaua_config"),
				new CommandLine(new File(new File(pmsDir, "bin"), "sup")));
		AssertUtils.checkParamIsNotNull(executor);
		AssertUtils.checkParamIsNotNull(pmsDir);
		AssertUtils.checkParamIsNotNull(auaConfigDir);
	}

	@Override
	protected List<String> configureProxies(List<String> proxies) {
		List<String> proxyListWithoutPasswords = new ArrayList<String>(proxies.size());
		// uploaderCommandLine is copied after the base constructor has run, so it already holds -s
		// and the file path; an empty proxy list leaves only those arguments.
		this.commandLine = new CommandLine(this.uploaderCommandLine);
		for (String proxy : proxies) {
			proxy = normalizeProxyAddress(proxy);
			this.commandLine.addArgument(proxy);
			proxyListWithoutPasswords.add(proxy.replaceAll("(https?://[^:]*:)[^@]*(@.*)", "$1********$2"));
		}
		return proxyListWithoutPasswords;
	}

	@Override
	protected File getOrspDataDir() {
		return new File("/var/opt/f-secure/fspms/data/orsp");
	}

}
