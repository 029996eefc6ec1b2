package com.telteno.fspms.service.fsdiag;

import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.utils.reactive.FileWrite;

import java.time.Clock;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class FsdiagService {

    public static final int DEFAULT_MAX_FSDIAG_SIZE = 256 * 1024 * 1024;

    private final HostConnectionInfoRepository connectionInfoRepository;
    private final FsdiagReportStorage fsdiagStorage;
    private final Clock clock;

    public FsdiagService(
        final HostConnectionInfoRepository connectionInfoRepository,
        final FsdiagReportStorage fsdiagStorage,
        final Clock clock) {

        this.connectionInfoRepository = connectionInfoRepository;
        this.fsdiagStorage = fsdiagStorage;
        this.clock = clock;
    }

    public Mono<Void> storeFsdiag(
            final Mono<Host> hostMono,
            final Publisher<DataBuffer> content) {
    	
        // If resolving the host fails, the request body is still drained and its buffers released,
        // so the buffers do not leak, and then the original error is propagated. Each buffer is
        // mapped to its release result, so none reaches a discard hook that would release it again.
        return hostMono
                .onErrorResume(e -> Flux.from(content)
                                        .map(DataBufferUtils::release)
                                        .then(Mono.error(e)))
                .doOnNext(host -> this.connectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(host.getId(), this.clock.millis())))
                .map(Host::getIdentity)
                .flatMap(hostIdentity -> FileWrite
                        .write()
                            .content(content)
                            .toPath(() -> this.fsdiagStorage.startUploading(hostIdentity))
                            .onSuccess(this.fsdiagStorage::finishUploading)
                            .otherwise(this.fsdiagStorage::cancelUploading)
                            .onErrorConsumeContent()
                            .build());
    }

}
