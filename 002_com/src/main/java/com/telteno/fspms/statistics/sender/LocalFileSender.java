/*
 * Sends by writing to a local file through a VFS file system manager: startSending opens an output
 * stream on the file and keeps it, and finishSending closes it.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.lang.AssertUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

public final class LocalFileSender implements FileSender {

	private final FileSystemManager fileSystemManager;

	private final File file;

	/**
	 * Stream from the last startSending; null until then, so finishSending needs a successful
	 * startSending first.
	 */
	private OutputStream out = null;

	public LocalFileSender(final FileSystemManager fileSystemManager, final File file) {
		AssertUtils.checkParamIsNotNull(fileSystemManager);
		AssertUtils.checkParamIsNotNull(file);
		this.fileSystemManager = fileSystemManager;
		this.file = file;
	}

	@Override
	public File getFile() {
		return this.file;
	}

	@Override
	public OutputStream startSending() throws IOException {
		// The stream is opened without append, so earlier file contents are replaced.
		FileObject fileObject = this.fileSystemManager.toFileObject(this.file);
		this.out = fileObject.getContent().getOutputStream();
		return this.out;
	}

	@Override
	public void finishSending() throws IOException {
		try {
			this.out.close();
		} finally {
			ClosingUtils.closeQuietly(this.out);
		}
	}

}
