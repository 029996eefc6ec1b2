/*
 * Builds the software-update cache service as a Spring bean behind a class-based proxy. It is
 * given the update downloader, an optional reverse downloader, the cache repository, system
 * settings, a clock and the updates directory. That directory is the swup/updates folder under the
 * dataPath property.
 */
package com.telteno.fspms.service.swup.update;

import com.telteno.common.sysconf.SystemConfig;
import com.telteno.fspms.service.cache.UrlDownloader;

import java.io.File;
import java.time.Clock;
import java.util.Optional;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
public class SwupCacheConfig {

    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SwupUpdateCacheService swupUpdateCacheService(
            UrlDownloader swupUpdatesDownloader,
            @Named("reverseSwupUpdatesDownloader") Optional<UrlDownloader> reverseDownloader,
            SwupUpdateCacheRepository swupUpdateCacheRepository,
            SystemConfig systemConfig,
            Clock clock,
            @Value("${dataPath}/swup/updates") File updatesDir) {
        // When no bean named reverseSwupUpdatesDownloader exists, the Optional is empty and the
        // service is built with null in its place.
        return new SwupUpdateCacheService(swupUpdatesDownloader,
                                          reverseDownloader.orElse(null),
                                          swupUpdateCacheRepository,
                                          systemConfig,
                                          clock,
                                          updatesDir);
    }

}
