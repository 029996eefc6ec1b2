/*
 * Base for a file cache keyed by Id: subclasses give each id a file name and write its content to
 * a temporary ".downloading" file, which storeToCache then moves into place in the cache
 * directory. A concurrent set of ids in progress serves as a per-id lock, so at most one store per
 * id runs at a time. The lock is released when the store ends or the probe finds an unexpected
 * file.
 */
package com.telteno.fspms.service.cache

import com.telteno.common.io.IOUtils
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import reactor.core.publisher.Mono

abstract class CacheServiceBase<Id>(@JvmField val cacheDir: File) : CacheService<Id> {

    @JvmField
    @Transient
    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val inProgress: MutableSet<Id> = Collections.newSetFromMap(ConcurrentHashMap())

    @PostConstruct
    fun createCacheDirectory() {
        IOUtils.createDirectoriesIfNeeded(cacheDir.toPath())
    }

    @PostConstruct
    fun cleanupLostTemporaryFiles() {
        // listFiles returns null when the directory cannot be listed, so the result is nullable.
        val files: Array<File>? = cacheDir.listFiles { _, name -> name.endsWith(".downloading") }
        files?.forEach { it.delete() }
    }

    /**
     * The returned Mono is always empty, and the store runs in its own subscription, so callers
     * complete before the file is written; storeToFile errors reach the empty error consumer.
     */
    protected fun storeToCache(id: Id): Mono<CacheFile> {
        return Mono.defer {
            // If another store for this id already holds the lock, nothing is started.
            if (tryLock(id)) {
                if (checkIfFileNotExists(id)) {
                    val tempFile = locateTempFile(id)
                    // doOnSuccess moves the file only after a successful write; doFinally runs on
                    // success, error or cancel, so after a move the temp delete finds nothing.
                    storeToFile(id, tempFile)
                        .doOnSuccess { moveToCache(id, tempFile) }
                        .doFinally { cleanup(id, tempFile) }
                        .subscribe({}, {})
                } else {
                    logger.error("Skip downloading due to unexpected file \"{}\" is found", getFileName(id))
                    // No pipeline was started, so cleanup will never release this lock.
                    unlock(id)
                }
            }
            return@defer Mono.empty<CacheFile>()
        }
    }

    /**
     * Probes for the cached file by trying to create it; a created probe file is removed again.
     */
    private fun checkIfFileNotExists(id: Id): Boolean {
        val cachedFile = locateCachedFile(id)
        return try {
            // An existing readable file or an I/O error both count as "exists", so the download is
            // skipped; an existing unreadable file is downloaded again and replaced.
            if (cachedFile.createNewFile()) {
                cachedFile.delete()
                true
            } else {
                !cachedFile.canRead()
            }
        } catch (e: IOException) {
            false
        }
    }

    protected abstract fun storeToFile(id: Id, tempFile: File): Mono<Void>

    private fun unlock(id: Id) {
        inProgress.remove(id)
    }

    private fun tryLock(id: Id): Boolean {
        // add returns false when the id is already present, which rejects a second concurrent
        // store.
        return inProgress.add(id)
    }

    private fun moveToCache(id: Id, tempFile: File) {
        try {
            // REPLACE_EXISTING lets an unreadable cached file, which the probe allowed through, be
            // overwritten.
            Files.move(
                tempFile.toPath(),
                locateCachedFile(id).toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: IOException) {
            logger.error("Error while renaming downloaded temporary file: id=\"{}\", file=\"{}\"", id, tempFile, e)
        }
    }

    private fun cleanup(id: Id, tempFile: File) {
        tryDeleteTempFile(tempFile)
        unlock(id)
    }

    private fun tryDeleteTempFile(tmpFile: File) {
        try {
            Files.deleteIfExists(tmpFile.toPath())
        } catch (e: IOException) {
            logger.warn("Cannot delete temporary file=\"{}\"", tmpFile, e)
        }
    }

    /**
     * Adds the ".downloading" suffix to the cached name, matching the startup cleanup filter.
     */
    private fun locateTempFile(id: Id) =
        File(cacheDir, "${getFileName(id)}.downloading")

    protected fun locateCachedFile(id: Id) =
        File(cacheDir, getFileName(id))

    protected abstract fun getFileName(id: Id): String
}
