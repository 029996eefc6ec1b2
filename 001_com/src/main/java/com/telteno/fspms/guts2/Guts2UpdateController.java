/*
 * Serves the GUTS2 update endpoints under /guts2 as reactive pipelines: it lists cached update
 * versions, filters them by channel, returns header files, returns download options as JSON, and
 * streams archive files. The version triple (channel t, number v, cookie c) is read from
 * matrix-style path segments by regular expressions and looked up through Guts2UpdatesService.
 * Every success is wrapped in a ResponseEntity, with Content-Length set wherever the size is
 * known. Failures are raised as NotFoundException or InvalidRangeRequestedException, either
 * directly or as Mono errors, and the package's exception advice maps them to statuses. File
 * bodies are read on the scheduler obtained from CurrentEventLoop when the request method is
 * called.
 */
package com.telteno.fspms.guts2;

import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.io.IOUtils;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspms.hostinterface.DownloadLimitGuard;
import com.telteno.fspms.service.guts2.server.Guts2UpdatesService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.FileRead;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

import static com.telteno.common.guts2.updates.UpdateVersion.version;
import static com.telteno.common.lang.LongUtils.parseLong;
import static org.springframework.http.HttpHeaders.CONTENT_LENGTH;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping(path = Guts2UpdateController.GUTS2_BASE_PATH)
public class Guts2UpdateController {
    static final String GUTS2_BASE_PATH = "/guts2";

    /**
     * The whole path must match. For example, "/guts2/h;t=stable;v=42;c=ab12" gives group 1
     * "stable", group 2 "42" and group 3 "ab12".
     */
    private static final Pattern HEADER_URI_PATTERN = Pattern.compile("\\S+t=(\\S+);v=(\\d+);c=(\\w+)");
    /**
     * This pattern is the same as the header pattern plus an optional ";pv=..;pc=.." suffix, whose
     * number and cookie land in groups 4 and 5.
     */
    private static final Pattern OPTIONS_URI_PATTERN = Pattern.compile("\\S+t=(\\S+);v=(\\d+);c=(\\w+)(?:;pv=(\\d+);pc=(\\w+))?");
    /**
     * The "_archive" suffix is required even though its group does not capture. Only the 64 word
     * characters before it form group 1.
     */
    private static final Pattern FILEHASH_URI_PATTERN = Pattern.compile("(\\w{64})(?:_archive)");
    /**
     * "bytes=100-" gives group 1 "100" and a null group 2, while "bytes=100-199" also fills group
     * 2 with "199".
     */
    private static final Pattern BYTES_RANGE_PATTERN = Pattern.compile("bytes=(\\d+)-(\\d+)?");

    private final Guts2UpdatesService service;
    private final CurrentEventLoop currentEventLoop;

    public Guts2UpdateController(Guts2UpdatesService service, CurrentEventLoop currentEventLoop) {
        this.service = service;
        this.currentEventLoop = currentEventLoop;
    }

    @PostMapping(path = "/q", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> discoverUpdates() {
        // switchIfEmpty on the Flux turns "no cached versions" into a 404. Otherwise all versions
        // are wrapped as {"updates":[...]}.
        return service.getLatestUpdates()
                .switchIfEmpty(Mono.error(notFound("No cached GUTS2 update versions")))
                .collectList()
                .map(updateVersions -> Collections.singletonMap("updates", updateVersions.toArray(new UpdateVersion[0])))
                .map(JsonUtils::toJson)
                .map(StringUtils::getUtf8Bytes)
                .map(this::toResponseEntity);
    }

    @GetMapping(path = "/u*", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> getSpecificUpdates(ServerHttpRequest request) {
        final String requestPath = request.getPath().value();
        final String channelsPrefix = "/u;t=";

        if (!requestPath.contains(channelsPrefix)) {
            return Mono.error(notFound("The resource or page does not exist"));
        }

        final int startPrefix = requestPath.indexOf(channelsPrefix);
        // Everything after the first "/u;t=" is split on ';'. For example, "/guts2/u;t=a;b" gives
        // the channels ["a","b"].
        final List<String> channels = Arrays.asList(requestPath.substring(startPrefix + channelsPrefix.length()).split(";"));

        return service.getLatestUpdates()
                .switchIfEmpty(Mono.error(notFound("No cached GUTS2 update versions")))
                .filter(updateVersion -> channels.contains(updateVersion.getName()))
                .collectList()
                .map(updateVersions -> Collections.singletonMap("updates", updateVersions.toArray(new UpdateVersion[0])))
                .map(JsonUtils::toJson)
                .map(StringUtils::getUtf8Bytes)
                .map(this::toResponseEntity);
    }

    @GetMapping(path = "/h*", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> getUpdateHeader(ServerHttpRequest request) {
        final String headerRequest = request.getPath().value();
        final Matcher uriMatcher = HEADER_URI_PATTERN.matcher(headerRequest);
        if (!uriMatcher.matches()) {
            return Mono.error(notFound("Invalid URI arguments"));
        }

        final Optional<UpdateVersion> version = parseVersion(uriMatcher, 2);
        if (!version.isPresent()) {
            return Mono.error(notFound("Invalid version format"));
        }
        // The scheduler is taken at call time, before any asynchronous step runs, and is handed to
        // FileRead for the body.
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();

        return Mono.fromSupplier(version::get)
                .flatMap(service::findHeaderByVersion)
                .switchIfEmpty(Mono.error(notFound("The resource or page does not exist")))
                .map(headerPath -> {
                    Flux<DataBuffer> body = FileRead.readFile(headerPath, requestEventLoop);

                    // Content-Length is set only when the file size can be read; otherwise the
                    // body is sent without it.
                    return optionalFileSize(headerPath)
                            .map(size -> ResponseEntity.status(HttpStatus.OK).contentLength(size).body(body))
                            .orElse(ResponseEntity.status(HttpStatus.OK).body(body));
                });
    }

    @GetMapping(path = "/o*", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> getDownloadOptions(ServerHttpRequest request) {
        final String optionsRequest = request.getPath().value();
        final Matcher uriMatcher = OPTIONS_URI_PATTERN.matcher(optionsRequest);
        if (!uriMatcher.matches()) {
            return Mono.error(notFound("Invalid URI arguments"));
        }

        final Optional<UpdateVersion> version = parseVersion(uriMatcher, 2);
        if (!version.isPresent()) {
            return Mono.error(notFound("Invalid version format"));
        }
        // Groups 4 and 5 hold the optional pv/pc part of the path, which is passed to the service
        // together with the requested version.
        final Optional<UpdateVersion> localVersion = parseVersion(uriMatcher, 4);

        // The resulting body has the form {"guts2ar1": archive}.
        return Mono.just(version.get())
                .flatMap(updateVersion -> service.findUpdateByVersion(updateVersion, localVersion))
                .switchIfEmpty(Mono.error(notFound("The resource or page does not exist")))
                .flatMap(service::getOptionalArchive)
                .map(archive -> Collections.singletonMap("guts2ar1", archive))
                .map(JsonUtils::toJson)
                .map(StringUtils::getUtf8Bytes)
                .map(this::toResponseEntity);
    }

    @GetMapping(path = "/f/{hash}")
    public Mono<ResponseEntity<Flux<DataBuffer>>> downloadContent(@PathVariable("hash") String fileHash,
                                                                  @RequestHeader(value = "Range", required = false) String rangeValue) {
        // The path variable is null-checked before matching, and an unmatched value gets the same
        // 404 as a null one.
        final Matcher uriMatcher = fileHash != null ? FILEHASH_URI_PATTERN.matcher(fileHash) : null;

        if (uriMatcher == null || !uriMatcher.matches()) {
            return Mono.error(notFound("Invalid file id or hash"));
        }

        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        // The Range header is parsed before any lookup, so a closed range throws straight out of
        // this method rather than failing the Mono.
        final Optional<Long> startFrom = parseRangeStart(rangeValue);

        return service.getPathByArchiveName(uriMatcher.group(1))
                .filter(Files::isRegularFile)
                .switchIfEmpty(Mono.error(notFound("The resource or page does not exist")))
                .map(archivePath -> {
                    final long fileSize = IOUtils.getFileSize(archivePath);

                    startFrom.ifPresent(pos -> {
                        // The start must lie inside the file: for a 1000-byte file, start 999 is
                        // accepted and start 1000 gives 416.
                        if (pos >= fileSize) {
                            throw invalidRange(pos, archivePath);
                        }
                    });

                    final Flux<DataBuffer> fileContent = FileRead.readFile(archivePath, startFrom.orElse(0L), requestEventLoop);

                    // Serve next bytes range, if startFrom is set:
                    final long contentLen = startFrom.map(pos -> fileSize - pos).orElse(fileSize);

                    ResponseEntity.BodyBuilder builder = startFrom.map(pos -> ResponseEntity
                            .status(HttpStatus.PARTIAL_CONTENT)
                            .header("Content-Range", String.format(" bytes %d-%d/%d", pos, fileSize - 1, fileSize)))
                            .orElseGet(ResponseEntity::ok);

                    return builder.header(CONTENT_LENGTH, Long.toString(contentLen))
                            .body(fileContent);
                })
                .zipWith(Mono.subscriberContext(), DownloadLimitGuard.acquireDownloadPermit());
    }

    private ResponseEntity<Flux<DataBuffer>> toResponseEntity(byte[] bytes) {
        // The whole payload is wrapped as one DataBuffer, and Content-Length equals the array
        // length.
        return ResponseEntity.status(HttpStatus.OK)
                .contentLength(bytes.length)
                .body(Flux.just(DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.wrap(bytes)));
    }

    private static Optional<UpdateVersion> parseVersion(Matcher uriMatcher, int versionIndex) {
        String channel = uriMatcher.group(1);
        // -1 is the fallback when the digits do not parse as a valid long, and it marks the
        // version as absent.
        long version = LongUtils.parseLongIfValid(uriMatcher.group(versionIndex), -1);
        String cookie = uriMatcher.group(versionIndex + 1);
        return version == -1 ? Optional.empty() : Optional.of(version(channel, version, cookie));
    }

    /**
     * Only open ranges such as "bytes=500-" yield a start. Closed ranges throw, and headers that
     * do not match the pattern (a missing header, "bytes=-500", several ranges) fall back to the
     * full content.
     */
    private static Optional<Long> parseRangeStart(String rangeValue) {
        Matcher rangeMatcher = rangeValue != null ? BYTES_RANGE_PATTERN.matcher(rangeValue) : null;
        if (rangeMatcher != null && rangeMatcher.matches()) {
            if (rangeMatcher.group(2) != null) {
                throw new InvalidRangeRequestedException("Closed ranges are not supported: '" + rangeValue + "'");
            }

            try {
                long pos = parseLong(rangeMatcher.group(1));
                return pos >= 0 ? Optional.of(pos) : Optional.empty();
            } catch (FNumberFormatException e) {
                // Return full content as fallback
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    /**
     * An UncheckedIOException while reading the size gives empty instead of failing the request.
     */
    private Optional<Long> optionalFileSize(Path archivePath) {
        try {
            return Optional.of(IOUtils.getFileSize(archivePath));
        } catch (UncheckedIOException e) {
            return Optional.empty();
        }
    }

    private NotFoundException notFound(String message) {
        return new NotFoundException(message);
    }

    private InvalidRangeRequestedException invalidRange(long startFrom, Path filePath) {
        // For example: "Wrong range start = '1000' for file '/data/x_archive'".
        String message = String.format("Wrong range start = '%d' for file '%s'", startFrom, filePath);
        return new InvalidRangeRequestedException(message);
    }
}
