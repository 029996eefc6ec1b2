/*
 * Writes a Publisher of DataBuffers to a file and exposes the whole operation as a Mono<Void>,
 * configured through a fluent builder. content and toPath must be set before build, which chains
 * open (create parent directories, create or truncate the file), writeContent (drain the content
 * onto the channel on the scheduler) and close, then wires the user callbacks for open, success,
 * error and cancel. path, channel and error are filled in during a run, so one instance holds the
 * state of one write at a time.
 */
package com.telteno.fspms.utils.reactive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.PooledDataBuffer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

public final class FileWrite {

    /**
     * publishOn prefetch in writeContent: up to 64 buffers can be queued ahead of the blocking
     * channel writes.
     */
    private static final int PREFETCH = 64;

    /**
     * Default for every callback so none needs a null check.
     */
    private static final Consumer<Object> NO_OP = e -> {
    };

    public static FileWrite write() {
        // The default runs the blocking file work on the elastic scheduler.
        return write(Schedulers.elastic());
    }

    public static FileWrite write(Scheduler scheduler) {
        return new FileWrite(scheduler);
    }

    private final Scheduler scheduler;
    private Publisher<DataBuffer> content;
    private Supplier<Path> pathSupplier;
    private Consumer<? super Path> onOpen = NO_OP;
    private Consumer<? super Path> onSuccess = NO_OP;
    private Consumer<? super Throwable> onError = NO_OP;
    private Consumer<? super Path> onCancel = NO_OP;
    /**
     * When true, a failed open still drains and releases the content, and write failures are held
     * until the content ends instead of cancelling it.
     */
    private boolean onErrorConsumeContent = false;
    /**
     * Set by open and read by the callbacks; null if pathSupplier threw before returning a path.
     */
    private Path path;
    private WritableByteChannel channel;
    /**
     * Holds a write failure deferred by onErrorConsumeContent until the content completes.
     */
    private Throwable error;

    private FileWrite(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public FileWrite content(Publisher<DataBuffer> content) {
        this.content = content;
        return this;
    }

    public FileWrite toPath(Supplier<Path> path) {
        this.pathSupplier = path;
        return this;
    }

    public FileWrite onOpen(Consumer<Path> doOnOpen) {
        Objects.requireNonNull(doOnOpen);
        this.onOpen = doOnOpen;
        return this;
    }

    public FileWrite onSuccess(Consumer<Path> doOnSuccess) {
        Objects.requireNonNull(doOnSuccess);
        this.onSuccess = doOnSuccess;
        return this;
    }

    public FileWrite onError(Consumer<Throwable> doOnError) {
        Objects.requireNonNull(doOnError);
        this.onError = doOnError;
        return this;
    }

    public FileWrite onCancel(Consumer<Path> doOnCancel) {
        Objects.requireNonNull(doOnCancel);
        this.onCancel = doOnCancel;
        return this;
    }

    /**
     * One callback for both cancel and error; the error path ignores the Throwable and passes
     * path, which is null if the supplier itself failed.
     */
    public FileWrite otherwise(Consumer<Path> doOtherwise) {
        Objects.requireNonNull(doOtherwise);
        this.onCancel = doOtherwise;
        this.onError = e -> doOtherwise.accept(path);
        return this;
    }

    public FileWrite onErrorConsumeContent() {
        this.onErrorConsumeContent = true;
        return this;
    }

    public Mono<Void> build() {
        // A builder with no content or no path supplier fails here with NullPointerException
        // before anything runs.
        Objects.requireNonNull(content);
        Objects.requireNonNull(pathSupplier);

        // Close runs only on success. The cancel and error paths close through closeIgnoring and
        // closeSuppressing before the user callbacks run, so those callbacks see a closed file.
        // Cancel travels upstream, so the later doOnCancel runs first.
        return Mono.fromCallable(this::open)
                .onErrorResume(this::consumeContentOnError)
                .flatMapMany(FileWrite::writeContent)
                .then(close())
                .doOnCancel(() -> onCancel.accept(path))
                .doOnError(this::closeSuppressing)
                .doOnSuccess(s -> onSuccess.accept(path))
                .doOnCancel(this::closeIgnoring)
                .doOnError(e -> onError.accept(e))
                .subscribeOn(scheduler);
    }

    private FileWrite open() throws IOException {
        // path is assigned before any I/O so the callbacks can report it even when directory
        // creation or opening fails.
        path = pathSupplier.get();

        Files.createDirectories(path.getParent());

        // CREATE with TRUNCATE_EXISTING makes a new file or overwrites an existing one from the
        // start.
        channel = Files.newByteChannel(path,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);

        // onOpen runs inside the callable, so an exception it throws fails the Mono like an open
        // failure and goes through consumeContentOnError.
        onOpen.accept(path);

        return this;
    }

    private Mono<FileWrite> consumeContentOnError(Throwable e) {
        if (onErrorConsumeContent) {
            // Subscribing to the content and releasing each buffer frees the upstream resources
            // even though nothing is written; no buffer goes on to a discard hook.
            return Flux.from(content)
                    .map(DataBufferUtils::release)
                    .then(Mono.error(e));
        }

        // Without the flag the content is never subscribed and only the error propagates.
        return Mono.error(e);
    }

    private Flux<DataBuffer> writeContent() {
        // Buffers still queued when the content subscription is disposed are released.
        Flux<DataBuffer> flux = Flux.from(content)
                .publishOn(scheduler, PREFETCH)
                .doOnDiscard(PooledDataBuffer.class, DataBufferUtils.releaseConsumer());

        // The content subscription is disposed when the sink is cancelled or terminated, so a
        // cancel or a raised write error stops reading the content.
        return Flux.create(sink -> sink.onDispose(flux.subscribe(
                dataBuffer -> {
                    try {
                        ByteBuffer byteBuffer = dataBuffer.asByteBuffer();
                        // A single write may take only part of the buffer, so writing repeats
                        // until it is drained.
                        while (byteBuffer.hasRemaining()) {
                            channel.write(byteBuffer);
                        }
                    } catch (Throwable e) {
                        // With the flag, later buffers are still consumed and written; error keeps
                        // the most recent failure and is raised when the content completes.
                        if (onErrorConsumeContent) {
                            error = e;
                        } else {
                            sink.error(e);
                        }
                    } finally {
                        // Each buffer is released here once written; none is emitted downstream,
                        // where a discard hook would release it a second time.
                        DataBufferUtils.release(dataBuffer);
                    }
                },
                sink::error,
                () -> {
                    // On content completion a stored write failure replaces normal completion.
                    if (error == null) {
                        sink.complete();
                    } else {
                        sink.error(error);
                    }
                }
        )));
    }

    /**
     * fromCallable defers the close until then() subscribes to it after the content has completed,
     * when channel is already set.
     */
    private Mono<Void> close() {
        return Mono.fromCallable(() -> {
            channel.close();
            return null;
        });
    }

    /**
     * Used on cancel, where a close failure has no signal to attach to.
     */
    private void closeIgnoring() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignore) {
            // ignore
        }
    }

    /**
     * A close failure is attached to the original error as suppressed, so the original error is
     * the one reported.
     */
    private void closeSuppressing(Throwable e) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e2) {
            e.addSuppressed(e2);
        }
    }
}
