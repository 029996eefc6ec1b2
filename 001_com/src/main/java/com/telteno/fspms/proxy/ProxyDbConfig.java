/*
 * Exposes one DataSource that sends each connection request either to the shared Hikari pool or to
 * one of four single-connection data sources, one per database reactor. The target is chosen at
 * lookup time: PmsDataSource.getPmsDataSource works out the key from the current event loop.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.db.datasource.RoutingDataSource;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.fspms.config.CommonDbConfig;
import com.telteno.fspms.service.db.PmsDataSource;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.google.common.collect.ImmutableMap;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProxyDbConfig {

    @Bean
    public DataSource dataSource(
            HikariDataSource dbConnectionPool,
            CurrentEventLoop currentEventLoop,
            SingleConnectionDataSource counterReactorDataSource,
            SingleConnectionDataSource swupUpdateCheckReactorDataSource,
            SingleConnectionDataSource swupResourceQueryReactorDataSource,
            SingleConnectionDataSource lastRequestTimeReactorDataSource) {
        return new RoutingDataSource(
                ImmutableMap.builder()
                        .put(PmsDataSource.CONNECTION_POOL, dbConnectionPool)
                        .put(PmsDataSource.COUNTER_REACTOR_DATA_SOURCE, counterReactorDataSource)
                        .put(PmsDataSource.SWUP_UPDATE_CHECK_REACTOR_DATA_SOURCE, swupUpdateCheckReactorDataSource)
                        .put(PmsDataSource.SWUP_RESOURCE_QUERY_REACTOR_DATA_SOURCE, swupResourceQueryReactorDataSource)
                        .put(PmsDataSource.LAST_SWUP_UPDATE_REQUEST_TIME_REACTOR_DATA_SOURCE, lastRequestTimeReactorDataSource)
                        .build(),
                () -> PmsDataSource.getPmsDataSource(currentEventLoop));
    }

    @Bean
    public SingleConnectionDataSource counterReactorDataSource(HikariDataSource dbConnectionPool) {
        // Each reactor gets its own single connection to the same database the pool serves, built
        // the same way in all four methods.
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource swupUpdateCheckReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource lastRequestTimeReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource swupResourceQueryReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }
}
