/*
 * Serves software-updater files over reactive HTTP, using an in-memory map from each known file to
 * its current version. The map is filled after construction and refilled on every
 * SwupSdkUpdatedEvent. responseEntity turns a file name into a known file and looks up its cached
 * version. The caller's predicate then decides between sending content and raising the caller's
 * not-modified error, with the actual bytes coming from the subclass's readContent. The finished
 * Mono is combined with the subscriber context through the function
 * DownloadLimitGuard.acquireDownloadPermit() returns.
 */
package com.telteno.fspms.oneclient.web.host;

import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.hostinterface.DownloadLimitGuard;
import com.telteno.fspms.service.swup.db.SwupSdkUpdatedEvent;
import com.telteno.psp.service.su.FileVersionStore;
import com.telteno.psp.service.su.SoftwareUpdaterVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.springframework.context.event.EventListener;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

public abstract class AbstractSwupDbController {

    /**
     * Sized to the number of SoftwareUpdaterFile constants, the most it can hold. A concurrent map
     * lets request lambdas read entries while updateVersionCache rewrites them on another thread.
     */
    private final Map<FileVersionStore.SoftwareUpdaterFile, String> versionCache =
            new ConcurrentHashMap<>(FileVersionStore.SoftwareUpdaterFile.values().length);
    protected final FileVersionStore fileVersionStore;
    private final SoftwareUpdaterVersion sdkVersion;

    public AbstractSwupDbController(FileVersionStore fileVersionStore, SoftwareUpdaterVersion sdkVersion) {
        this.fileVersionStore = fileVersionStore;
        this.sdkVersion = sdkVersion;
    }

    /**
     * Runs once after injection and again on each SwupSdkUpdatedEvent, so cached versions follow
     * the SDK currently in use.
     */
    @PostConstruct
    @EventListener(SwupSdkUpdatedEvent.class)
    public void updateVersionCache() {
        for (FileVersionStore.SoftwareUpdaterFile file : FileVersionStore.SoftwareUpdaterFile.values()) {
            String version = fileVersionStore.getFileVersion(file, sdkVersion);
            if (version != null) {
                versionCache.put(file, version);
            } else {
                versionCache.remove(file);
            }
        }
    }

    /**
     * Creates a response entity for a file specified by filename.
     * @param fileName the file name
     * @param versionChecker predicate which will be used to check the file version
     * @param notModifiedSupplier supplier which will be used to generate runtime exception
     *                            used for HTTP status 304
     * @return Mono of ResponseEntity, possibly with error
     */
    protected Mono<ResponseEntity<Flux<DataBuffer>>> responseEntity(String fileName,
                                                                  Predicate<String> versionChecker,
                                                                  Supplier<RuntimeException> notModifiedSupplier,
                                                                    BiFunction<String, Flux<DataBuffer>, ResponseEntity> responseBuilder,
                                                                    Scheduler requestEventLoop) {
        // Mono.create defers this body until subscription, so the cache is read at subscribe time,
        // not when the Mono is built.
        return Mono.<ResponseEntity<Flux<DataBuffer>>>create(sink -> {
            FileVersionStore.SoftwareUpdaterFile file = FileVersionStore.SoftwareUpdaterFile.byFileName(fileName);
            // An unknown name and a known file without a cached version end in the same
            // NotFoundException.
            if (file == null) {
                sink.error(new NotFoundException(FileVersionStore.SoftwareUpdaterFile.class, fileName));
                return;
            }
            String version = versionCache.get(file);
            if (version == null) {
                sink.error(new NotFoundException(FileVersionStore.SoftwareUpdaterFile.class, fileName));
                return;
            }
            // True means the content is sent with its version; false ends in the caller-supplied
            // exception, which the Javadoc ties to HTTP 304.
            if (versionChecker.test(version)) {
                Flux<DataBuffer> content = readContent(file, requestEventLoop);
                sink.success(responseBuilder.apply(version, content));
            } else {
                sink.error(notModifiedSupplier.get());
            }
        })
                .zipWith(Mono.subscriberContext(), DownloadLimitGuard.acquireDownloadPermit());
    }

    /**
     * Implemented by subclasses to stream the file's bytes; the request's event-loop scheduler is
     * passed through for their use.
     */
    protected abstract Flux<DataBuffer> readContent(FileVersionStore.SoftwareUpdaterFile file, Scheduler eventLoop);
}
