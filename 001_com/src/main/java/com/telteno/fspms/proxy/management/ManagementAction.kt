package com.telteno.fspms.proxy.management

import java.util.function.Function
import reactor.core.publisher.Mono

/**
 * Action applied to a ManagementAgent, completing asynchronously.
 */
interface ManagementAction : Function<ManagementAgent, Mono<Void>>
