/*
 * Copies connector binaries from the newest locally stored update on this platform's connector
 * channel into a configured update folder, and answers per channel whether headers or content are
 * needed. A scheduled poll finds the latest local version that has content and hands its content
 * folder to handleContent. handleContent then works on a background scheduler: it compares against
 * the last copied version kept as a PMS property, empties the target folder and copies the
 * top-level regular files. It then writes a ".ready" marker and records the version. The static
 * helpers read the proxy flag once at class load and leave the content decision to
 * ChannelContentVoter.
 */
package com.telteno.fspms.service.guts2.server

import com.telteno.common.guts2.updates.Guts2Update
import com.telteno.common.guts2.updates.Guts2UpdatesStorage
import com.telteno.common.guts2.updates.UpdateVersion
import com.telteno.common.util.Platform
import com.telteno.fspms.db.DbOperations

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.JvmStatic

import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

import reactor.core.scheduler.Schedulers

/**
 * The update folder comes from the updatePath setting and falls back to an empty string when that
 * setting is absent.
 */
@Component
class ChannelContentHandler(
    @param:Value("\${updatePath:}") private val productUpdateFolder: String,
    private val dbOperations: DbOperations,
    private val updatesStorage: Guts2UpdatesStorage) {

    private val logger: Logger = LoggerFactory.getLogger(ChannelContentHandler::class.java)

    companion object {
        // This is true only when the system property exists and equals "true" ignoring case. It is
        // read once when the class loads, so later changes to the property are not seen.
        val psbProxyMode = System.getProperty("psbProxyMode")?.toBoolean() == true
        // The channel is fixed once from the running OS: the Windows connector channel on Windows
        // and the Linux one everywhere else.
        val connectorUpgradeChannel = when (Platform.currentPlatform().isWindows) {
            true -> FSCONN_WIN_UPGRADE_CHANNEL
            else -> FSCONN_LINUX_UPGRADE_CHANNEL
        }

        /**
         * Identifies whether header is required for the channel.
         *
         * @param channel channel name to check
         * @return `true' if header is required
         */
        @JvmStatic fun isHeaderRequired(channel: String): Boolean {
            // With proxy mode off, only "sidegrade" and "oneclient-cs14-win32" need a header. The
            // connector channel is added only when proxy mode is on.
            return (psbProxyMode && connectorUpgradeChannel == channel) || listOf(SIDEGRADE_CHANNEL, "oneclient-cs14-win32").any { it == channel }
        }

        /**
         * Identifies whether content is required for provided update version.
         *
         * The `PSB proxy` mode is disabled by default.
         *
         * @param version update version to check
         * @return `true' if content is required
         */
        @JvmStatic fun isContentRequired(version: UpdateVersion): Boolean {
            return ChannelContentVoter(version, psbProxyMode).vote()
        }
    }

    /**
     * This method sync guts server content for connectorUpgradeChannel once in every 10 mins
     *
     * It will copy connector binaries from update folder to deployment folder for the latest version
     *
     */

    @Scheduled(fixedRate = 60 * 1000 * 10, initialDelay = 60 * 1000)
    fun fetchContent() {
        // Only versions that pass containsContent count. A null result means nothing has been
        // downloaded with content yet, so this poll does nothing.
        val contentVersion = updatesStorage.getLatestLocalUpdateVersion(connectorUpgradeChannel, Guts2UpdatesStorage::containsContent)
        if (contentVersion != null) {
            val versionFolder = updatesStorage.getUpdateFolder(contentVersion)
            val path = Guts2Update.contentFolderPath(versionFolder)
            handleContent(path, contentVersion)
        }
    }

    /**
     * Versions from other channels are ignored. The work runs asynchronously, so the caller
     * returns at once and never sees exceptions thrown by the copy.
     */
    fun handleContent(contentPath: Path, updateVersion: UpdateVersion) {
        if (updateVersion.name == connectorUpgradeChannel) {
            Schedulers.elastic().schedule {
                // The stored version defaults to 0, so the first version is always copied. For
                // example, stored 41 with update 42 copies, while update 41 or 40 is skipped.
                val lastUpdateVersion = dbOperations.getPmsProperty(FSCONN_LAST_UPDATE, Long::class.java, 0L)
                if (updateVersion.version > lastUpdateVersion) {
                    logger.info("Copy binaries of {} version {} to \"{}\"", updateVersion.name, updateVersion.version, productUpdateFolder)
                    val updateFolderPath = Paths.get(productUpdateFolder)
                    Files.createDirectories(updateFolderPath)
                    // The folder is emptied first so files from the previous version cannot linger
                    // next to the new ones.
                    FileUtils.cleanDirectory(updateFolderPath.toFile())
                    // With no options and a depth of 1, only entries directly inside the content
                    // folder are visited, and symbolic links are not followed.
                    Files.walkFileTree(contentPath, emptySet(), 1, getFileCopier())

                    // The marker is written after every file is copied, so its presence signals a
                    // finished copy. The version is recorded only if the marker was created, so a
                    // failure here means the same version is retried on the next poll.
                    val completionFilePath = updateFolderPath.resolve(".ready")
                    try {
                        completionFilePath.toFile().createNewFile()
                        dbOperations.updatePmsProperties(mapOf(FSCONN_LAST_UPDATE to updateVersion.version))
                    } catch (ex: IOException) {
                        logger.error("Failed to create \"{}\" as a semaphore", completionFilePath)
                    }
                }
            }
        }
    }

    /**
     * The visitor copies each file into the update folder under its own name and keeps its
     * attributes. It has no replace option, so an existing name makes the copy throw.
     */
    private fun getFileCopier(): SimpleFileVisitor<Path> {
        val updateFolderPath = Paths.get(productUpdateFolder)
        return object: SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // At depth 1, subdirectories also reach visitFile, and this check skips them.
                if (attrs.isRegularFile) {
                    val path = updateFolderPath.resolve(file.fileName)
                    Files.copy(file, path, StandardCopyOption.COPY_ATTRIBUTES)
                }
                // The walk continues past skipped entries so one non-file does not stop the copy.
                return FileVisitResult.CONTINUE
            }
        }
    }
}
