/*
 * Supplies string host identities to the base class: a new identity is a random UUID string, a
 * stored one is used as is, and completing registration saves it as the host identity system
 * setting.
 */
package com.telteno.fspms.proxy.management;

import com.telteno.common.sysconf.SystemConfig;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import reactor.core.publisher.Mono;

public class PmpHostIdentity extends HostIdentity<String> {

    public PmpHostIdentity(@NotNull SystemConfig systemConfig) {
        super(systemConfig);
    }

    @Override
    @NotNull
    protected Mono<String> createNewHostIdentity() {
        return Mono.just(UUID.randomUUID().toString());
    }

    @Override
    @NotNull
    protected String readHostIdentity(String identity) {
        return identity;
    }

    @Override
    protected void completeRegistration(String identity) {
        getSystemConfig().setSetting(PmpSetting.HOST_IDENTITY, identity);
    }
}
