/*
 * Chooses the uploader sender for the running OS: Windows and Unix each get their own subclass
 * built from the same arguments, and on any other platform getOrspSender throws
 * UnsupportedOperationException.
 */
package com.telteno.fspms.statistics.sender;

import com.telteno.common.util.Platform;

import java.io.File;

import org.apache.commons.exec.Executor;
import org.apache.commons.vfs2.FileSystemManager;

public final class OrspSenderFactory {

	public static Sender getOrspSender(FileSystemManager fileSystemManager, final FileSender fileSender,
			final Executor executor, final File pmsDir, final File auaConfigDir) {
		if (Platform.currentPlatform().isWindows()) {
			return new WindowsOrspSender(fileSystemManager, fileSender, executor, pmsDir, auaConfigDir);
		} else if (Platform.currentPlatform().isUnix()) {
			return new UnixOrspSender(fileSystemManager, fileSender, executor, pmsDir, auaConfigDir);
		} else {
			throw new UnsupportedOperationException("Unsupported platform: " + Platform.currentPlatform());
		}
	}

}
