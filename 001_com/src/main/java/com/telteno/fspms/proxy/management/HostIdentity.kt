package com.telteno.fspms.proxy.management

import com.telteno.common.sysconf.SystemConfig
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 *
 * Management plane client identity.
 *
 */
abstract class HostIdentity<T>(val systemConfig: SystemConfig) {

    /**
     * Returns the stored identity when present; registration runs only when the setting is empty.
     */
    fun getHostIdentity(): Mono<String> =
        Mono.defer<String> {
            Mono.justOrEmpty(systemConfig.getSetting(PmpSetting.HOST_IDENTITY))
        }.switchIfEmpty(
            Mono.defer(this::createNewHostIdentity)
                .publishOn(Schedulers.elastic())
                .doOnSuccess(this::completeRegistration)
                .map(this::readHostIdentity)
        )

    /**
     * Starts registration of new host identity
     *
     * @see completeRegistration for completing the procedure of registration
     */
    protected abstract fun createNewHostIdentity(): Mono<T>

    /**
     * Completes registration of new host identity
     *
     * Called after new node has been successfully registered with management plane
     */
    protected abstract fun completeRegistration(identity: T?)

    /**
     * Reads the identity string from the registered identity
     */
    protected abstract fun readHostIdentity(identity: T?): String

    /**
     * Clears host identity.
     *
     * Will start registration from scratch
     */
    open fun dropHostIdentity() {
        // A null setting makes the next getHostIdentity call register anew.
        systemConfig.setSetting(PmpSetting.HOST_IDENTITY, null);
    }
}
