/*
 * Asynchronously provides a cached file for an id, honouring a modified-since time.
 */
package com.telteno.fspms.service.cache;

import reactor.core.publisher.Mono;

public interface CacheService<Id> {

    Mono<CacheFile> cache(Id id, Long modifiedSince);

}
