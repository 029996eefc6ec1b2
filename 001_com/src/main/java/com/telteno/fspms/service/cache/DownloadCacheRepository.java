/*
 * Looks up downloaded resources by id with a modified-since time, records download results, and
 * notes each request.
 */
package com.telteno.fspms.service.cache;

import reactor.core.publisher.Mono;

public interface DownloadCacheRepository<Id> {

    Mono<CacheResource> getResourceIfAvailable(final Id id, final Long modifiedSince);

    void storeKnownResource(final Id id, final DownloadResult downloadResult);

    void resourceRequested(final Id id);

}
