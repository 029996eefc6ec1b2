/*
 * Common base for senders that first write the data to a local file through a FileSender and then
 * hand that file to an external uploader process. The constructor appends -s and the file's
 * absolute path to the uploader command line. finishSending closes the file, reads the proxy list
 * from the AUA config file and lets the subclass apply it. It then clears the ORSP data folder and
 * runs the command line through the Executor. Subclasses decide how proxies are applied and where
 * the data folder is.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.Executor;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class OrspSenderBase implements Sender {

	protected static final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	protected final FileSystemManager fileSystemManager;
	protected final FileSender fileSender;
	protected final File auaConfigFile;
	protected final Executor executor;
	/**
	 * Not final: a subclass may replace it before each run, and finishSending executes whatever it
	 * holds at that moment.
	 */
	protected CommandLine commandLine;

	protected OrspSenderBase(final FileSystemManager fileSystemManager, final FileSender fileSender,
			final Executor executor, final File auaConfigFile, final CommandLine commandLine) {
		AssertUtils.checkParamIsNotNull(fileSystemManager);
		AssertUtils.checkParamIsNotNull(fileSender);
		AssertUtils.checkParamIsNotNull(executor);
		AssertUtils.checkParamIsNotNull(auaConfigFile);
		AssertUtils.checkParamIsNotNull(commandLine);
		this.fileSystemManager = fileSystemManager;
		this.fileSender = fileSender;
		this.executor = executor;
		this.auaConfigFile = auaConfigFile;
		this.commandLine = commandLine;
		commandLine.addArgument("-s");
		commandLine.addArgument(fileSender.getFile().getAbsolutePath());
	}

	@Override
	public OutputStream startSending() throws IOException {
		return this.fileSender.startSending();
	}

	@Override
	public void finishSending() throws IOException {
		this.fileSender.finishSending();
		List<String> proxies;
		try {
			// A missing or unreadable config file is not fatal; the upload then runs with no
			// proxy.
			proxies = getAuaProxies();
		} catch (IOException e) {
			logger.error("Cannot read AUA HTTP proxy setting, falling back to no proxy:", e);
			proxies = Collections.emptyList();
		}
		List<String> proxyListWithoutPasswords = configureProxies(proxies);
		// Only the masked list from the subclass is logged, keeping proxy passwords out of the
		// log.
		logger.info("Sending using HTTP proxies: {}", proxyListWithoutPasswords);
		deleteOrspData();
		this.executor.execute(this.commandLine);
	}

	protected abstract List<String> configureProxies(List<String> proxies) throws IOException;

	/**
	 * Deletes the data folder with everything in it and recreates it empty; each failure is logged
	 * and skipped, and if the folder path cannot be found nothing is touched.
	 */
	private void deleteOrspData() {
		FileObject orspDataDirFileObject;
		try {
			File orspDataDir = getOrspDataDir();
			orspDataDirFileObject = this.fileSystemManager.toFileObject(orspDataDir);
		} catch (IOException ex) {
			logger.warn("Cannot get ORSP data folder", ex);
			return;
		}
		try {
			orspDataDirFileObject.delete(new AllFileSelector());
		} catch (IOException ex) {
			logger.warn("Cannot delete ORSP data folder", ex);
		}
		try {
			orspDataDirFileObject.createFolder();
		} catch (IOException ex) {
			logger.warn("Cannot create ORSP data folder", ex);
		}
	}

	protected abstract File getOrspDataDir() throws IOException;

	/**
	 * Reads http_proxies as a comma list, trimming spaces around commas: "a:1 , b:2" gives [a:1,
	 * b:2], while an absent or empty value splits to one empty string and yields an empty list.
	 */
	protected List<String> getAuaProxies() throws IOException {
		InputStream in = null;
		try {
			FileObject fileObject = this.fileSystemManager.toFileObject(this.auaConfigFile);
			in = fileObject.getContent().getInputStream();
			Properties auaConfig = new Properties();
			auaConfig.load(in);
			in.close();
			String[] proxies = auaConfig.getProperty("http_proxies", "").split("\\s*,\\s*");
			if (proxies.length == 0 || (proxies.length == 1 && StringUtils.isNullOrEmpty(proxies[0]))) {
				return Collections.emptyList();
			} else {
				return Arrays.asList(proxies);
			}
		} finally {
			ClosingUtils.closeQuietly(in);
		}
	}

	protected String normalizeProxyAddress(String proxy) {
		if (!StringUtils.isNullOrEmpty(proxy) && !proxy.startsWith("http://") && !proxy.startsWith("https://")) {
			proxy = "http://" + proxy;
		}
		return proxy;
	}

}
