/*
 * Keeps quarantined object archives as files in one folder under the configured data path, and
 * creates that folder at construction. An upload is written to a temp path ending in the suffix
 * below. completeUploading then renames it to the final archive name, or cancelUploading removes
 * it. Archive names for both paths come from QuarantinedObjectArchive.getArchiveName for a host
 * identity and object id. The folder listing can therefore include unfinished temp files.
 */
package com.telteno.fspms.service.quarantine

import com.telteno.common.io.IOUtils
import com.telteno.fspms.api.quarantine.QuarantinedObjectArchive

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlin.streams.toList

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class LocalQuarantineStorage(@Value("\${dataPath}/quarantine") val quarantineFolder: Path) {

	companion object {
		const val TEMP_FILE_SUFFIX = ".uploading"
	}

	init {
		IOUtils.createDirectoriesIfNeeded(quarantineFolder)
	}

	fun getTempArchivePath(hostIdentity: String, objectId: Int): Path {
		val objectArchiveName = QuarantinedObjectArchive.getArchiveName(hostIdentity, objectId) + TEMP_FILE_SUFFIX
		return quarantineFolder.resolve(objectArchiveName)
	}

	fun completeUploading(tempFilePath: Path, hostIdentity: String, objectId: Int) {
		val objectArchiveName = QuarantinedObjectArchive.getArchiveName(hostIdentity, objectId)
		val targetArchivePath = quarantineFolder.resolve(objectArchiveName)
		// REPLACE_EXISTING lets a new upload overwrite an earlier archive for the same host and
		// object id.
		Files.move(tempFilePath, targetArchivePath, StandardCopyOption.REPLACE_EXISTING)
	}

	fun cancelUploading(tempFilePath: Path?) {
		tempFilePath?.toFile()?.let { tempFile ->
			if (tempFile.exists() && !tempFile.delete()) {
				// If the immediate delete fails, the file is queued for removal when the JVM
				// exits.
				tempFile.deleteOnExit()
			}
		}
	}

	fun getObjectArchiveNames(): List<String> =
		Files.list(quarantineFolder).use { it.map { p -> p.fileName.toString() }.toList() }

	fun loadObjectArchive(objectArchiveName: String, outputStream: OutputStream) {
		val filePath = quarantineFolder.resolve(objectArchiveName)
		Files.newInputStream(filePath).use { IOUtils.copyStream(it, outputStream, 8192) }
	}

	fun deleteObjectArchive(objectArchiveName: String) {
		val archiveFile = quarantineFolder.resolve(objectArchiveName).toFile()
		if (archiveFile.exists()) {
			archiveFile.delete()
		}
	}

}
