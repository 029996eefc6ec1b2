/*
 * Keeps exported installation operation packages as "<id>.jar" files in a cache directory. A
 * request serves the existing file when the repository reports the resource available and the file
 * is readable; otherwise it falls back to the base class storeToCache, which relies on storeToFile
 * to export the package on a dedicated scheduler. An hourly job lists the ids of cached jars and
 * deletes each file whose operation lookup fails with NotFoundException.
 */
package com.telteno.fspms.service.installation

import com.telteno.common.util.NotFoundException
import com.telteno.fspms.service.cache.CacheFile
import com.telteno.fspms.service.cache.CacheServiceBase
import org.springframework.beans.factory.annotation.Value
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import reactor.core.publisher.Mono
import reactor.core.scheduler.Scheduler
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.doOnError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.Locale
import javax.inject.Inject
import kotlin.streams.toList

@Service
open class InstallationOperationCacheService(
		private val service:PolicyBasedInstallationsImpl,
		private val repository:InstallationPackageCacheRepository,
		cacheDir:File,
		private val exportPackageScheduler: Scheduler
): CacheServiceBase<Long>(cacheDir) {

	/**
	 * Injected constructor fixing the scheduler to Schedulers.elastic(); the primary constructor
	 * accepts any scheduler.
	 */
	@Inject constructor(
			service:PolicyBasedInstallationsImpl,
			repository:InstallationPackageCacheRepository,
			@Value("\${dataPath}/installation-packages")
			cacheDir:File): this(service, repository, cacheDir, Schedulers.elastic())

    /**
     * An unreadable or missing cached file leaves the chain empty, so the package is re-exported
     * rather than failing.
     */
    override fun cache(id:Long, modifiedSince:Long?):Mono<CacheFile> {

        return repository.getResourceIfAvailable(id, null)
            .map { locateCachedFile(id) }
            .filter { it.canRead() }
            .map { CacheFile(it, null) }
            .switchIfEmpty(storeToCache(id))
    }

	override protected fun storeToFile(id:Long, tempFile:File):Mono<Void> {
		// The stream is closed once the export finishes or fails, and subscribeOn moves the
		// blocking write off the caller's thread; any error is recorded against the id in the
		// repository.
		return Mono.using(
				{ FileOutputStream(tempFile) },
				{ outputStream ->
					@Suppress("BlockingMethodInNonBlockingContext")
					service.exportOperationPackage(id, outputStream)
				},
				{ out -> out.close() }
				)
				.subscribeOn(exportPackageScheduler)
				.doOnError { error -> repository.storeFailure(id, error) }
	}

	override protected fun getFileName(id:Long):String {
		return "$id.jar"
	}

	// Removes cached packages whose installation operation no longer exists
	@Scheduled(fixedRate = 3600000L)
	fun cleanupOutdatedResources() {

		for (id in getCachedOperations())
			cleanResourceIfNotFound(id)
	}

	private fun getCachedOperations():Set<Long> {
		try {
			// Files.walk also descends into subdirectories; the stream is materialized inside use
			// so it is closed before filtering.
			return Files.walk(cacheDir.toPath())
					.use { stream -> stream.toList() }
					.filter { Files.isRegularFile(it) }
					.mapNotNull { getOperationId(it.fileName.toString()) }
					.toSet()
		}
		catch (e:IOException) {
			// A listing failure is only logged, and the empty set returned below makes that
			// cleanup run skip all files.
			logger.error("Cannot fetch cached installation packages at \"{}\"", cacheDir)
		}

		return setOf()
	}

	private fun getOperationId(fileName:String):Long? {
		// The suffix check ignores case, so "42.JAR" yields 42, while "abc.jar" fails parsing and
		// yields null.
		if (!fileName.toLowerCase(Locale.ROOT).endsWith(".jar"))
			return null

		try {
			return java.lang.Long.parseLong(
					fileName.substring(0, fileName.length - ".jar".length))
		}
		catch (e:NumberFormatException) {
			return null
		}
	}

	private fun cleanResourceIfNotFound(id:Long) {
		// Only a NotFoundException deletes the file; on other errors the cached file is kept.
		service.checkOperationExists(id)
				.doOnError(NotFoundException::class) {
					locateCachedFile(id).delete()
				}
				.subscribe()
	}
}
