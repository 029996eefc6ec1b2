/*
 * Runs the uploader bin/orsp/sup.exe under the PMS directory, with proxies read from
 * program/fsaua.cfg in the AUA config directory. Instead of changing the command line, it joins
 * the proxies and writes them into orspclient.ini in the same orsp folder; that ini also names the
 * data folder to clear.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

public final class WindowsOrspSender extends OrspSenderBase implements Sender {

	private final File senderDir;

	public WindowsOrspSender(final FileSystemManager fileSystemManager, final FileSender fileSender,
			final Executor executor, final File pmsDir, final File auaConfigDir) {
		super(fileSystemManager, fileSender, executor, new File(new File(auaConfigDir, "program"), "fsaua.cfg"),
				new CommandLine(new File(new File(new File(pmsDir, "bin"), "orsp"), "sup.exe")));
		AssertUtils.checkParamIsNotNull(pmsDir);
		this.senderDir = new File(new File(pmsDir, "bin"), "orsp");
	}

	@Override
	protected List<String> configureProxies(List<String> proxies) throws IOException {
		StringBuilder proxyListBuilder = new StringBuilder();
		List<String> proxyListWithoutPasswords = new ArrayList<String>(proxies.size());
		for (String proxy : proxies) {
			if (proxyListBuilder.length() > 0) {
				proxyListBuilder.append(';');
			}
			proxy = normalizeProxyAddress(proxy);
			proxyListBuilder.append(proxy);
			proxyListWithoutPasswords.add(proxy.replaceAll("(https?://[^:]*:)[^@]*(@.*)", "$1********$2"));
		}
		String proxyList = proxyListBuilder.toString();
		writeProxyToOrspClientIni(proxyList);
		return proxyListWithoutPasswords;
	}

	/**
	 * Reads and parses the whole ini, changes server/http_proxy, and writes the parsed copy back
	 * over the file.
	 */
	private void writeProxyToOrspClientIni(final String proxy) throws IOException {
		IniFile iniFile = getOrspClientIni();
		iniFile.setString("server", "http_proxy", proxy);
		OutputStream out = null;
		try {
			FileContent fileContent = getOrspClientIniFileContent();
			out = fileContent.getOutputStream();
			iniFile.writeTo(out);
			// The explicit close lets a failed close surface as an IOException; closeQuietly in
			// finally covers the paths where an earlier step failed.
			out.close();
		} finally {
			ClosingUtils.closeQuietly(out);
		}
	}

	/**
	 * Uses common/orsp_data_dir from orspclient.ini, or orsp_data inside the orsp folder when that
	 * value is null or empty.
	 */
	@Override
	protected File getOrspDataDir() throws IOException {
		IniFile iniFile = getOrspClientIni();
		String orspDataDirPath = iniFile.getString("common", "orsp_data_dir");
		File orspDataDir;
		if (StringUtils.isNullOrEmpty(orspDataDirPath)) {
			orspDataDir = new File(this.senderDir, "orsp_data");
		} else {
			orspDataDir = new File(orspDataDirPath);
		}
		return orspDataDir;
	}

	private IniFile getOrspClientIni() throws IOException {
		InputStream in = null;
		try {
			FileContent fileContent = getOrspClientIniFileContent();
			in = fileContent.getInputStream();
			IniFile iniFile = new IniFile(in);
			in.close();
			return iniFile;
		} finally {
			ClosingUtils.closeQuietly(in);
		}
	}

	/**
	 * Gives a fresh VFS FileContent for orspclient.ini, used for both reading and writing it.
	 */
	private FileContent getOrspClientIniFileContent() throws FileSystemException {
		FileObject fileObject = this.fileSystemManager.toFileObject(new File(this.senderDir, "orspclient.ini"));
		return fileObject.getContent();
	}

}
