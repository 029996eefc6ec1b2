/*
 * Serves software updater database files for the 9.3 updater from a local file cache as octet
 * streams, with If-Modified-Since handling. Each request records its timestamp and captures the
 * current event-loop scheduler. It then passes responseEntity a freshness test, a not-modified
 * error and a 200 builder. readContent overrides the base hook and reads the cached copy of a file
 * on the scheduler it is given.
 */
package com.telteno.fspms.oneclient.web.host;

import com.telteno.common.util.time.TimeUtils;
import com.telteno.fspms.service.swup.requests.SwupLastRequestStorage;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.FileRead;
import com.telteno.psp.service.su.FileVersionStore;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.SoftwareUpdaterVersion;

import java.nio.file.Path;

import javax.inject.Named;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

@RestController
public class SwupSdkFilesController extends AbstractSwupDbController {
    private final LocalFileCache fileCache;
    private final SwupLastRequestStorage swupLastRequestStorage;
    private final CurrentEventLoop currentEventLoop;

    public SwupSdkFilesController(FileVersionStore fileVersionStore,
                                  @Named("localFileCacheV93") LocalFileCache fileCache,
                                  SwupLastRequestStorage swupLastRequestStorage,
                                  CurrentEventLoop currentEventLoop) {
        // Fixes the updater version to 9.3 in the base class; the localFileCacheV93 cache is where
        // readContent reads from.
        super(fileVersionStore, SoftwareUpdaterVersion.IVANTI_9_3);
        this.fileCache = fileCache;
        this.swupLastRequestStorage = swupLastRequestStorage;
        this.currentEventLoop = currentEventLoop;
    }

    @Override
    protected Flux<DataBuffer> readContent(FileVersionStore.SoftwareUpdaterFile file, Scheduler requestEventLoop) {
        // The file is looked up in the cache by its stored file name, and cachedFile supplies the
        // path.
        Path path = fileCache.cachedFile(file.getFileName()).toPath();
        return FileRead.readFile(path, requestEventLoop);
    }

    @GetMapping(path = "/swup/db/v93/{fileName}", produces = APPLICATION_OCTET_STREAM_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> swupSdkFile(@PathVariable String fileName,
                                                              @RequestHeader(required = false, name = "If-Modified-Since") String clientDate) {
        // Recorded before any check, so requests answered with not-modified or that fail still
        // update the timestamp.
        swupLastRequestStorage.updateLastRequestTimestamp();
        // Taken on the request's own thread, so the file read runs on that event loop.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        // Serves the file when no header is sent or the stored date is later than the client's;
        // equal dates lead to the 304 exception. A 200 carries the stored date as Last-Modified.
        return responseEntity(fileName,
                              date -> clientDate == null || isClientVersionOlder(date, clientDate),
                              () -> new ResponseStatusException(HttpStatus.NOT_MODIFIED, fileName + " has the same version"),
                              (date, content) -> ResponseEntity
                                      .ok()
                                      .header(HttpHeaders.LAST_MODIFIED, date)
                                      .body(content),
                              requestEventLoop);
    }

    /**
     * The stored date must be strictly later: a client date equal to it does not count as older.
     * Both strings go through TimeUtils.toUtcTimestamp before the comparison.
     */
    private boolean isClientVersionOlder(String date, String clientDate) {
        return TimeUtils.toUtcTimestamp(date) > TimeUtils.toUtcTimestamp(clientDate);
    }
}
