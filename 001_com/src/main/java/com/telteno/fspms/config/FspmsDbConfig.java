/*
 * Builds the application's main DataSource as a router over the shared Hikari pool and seventeen
 * single-connection data sources, one per reactor. The same CommonDbConfig helper makes every
 * single-connection bean, so each reaches the pool's database with the pool's credentials but is
 * its own bean. The router's key comes from PmsDataSource.getPmsDataSource for the current event
 * loop, and that key picks one of the eighteen entries. Changing a reactor therefore means keeping
 * three things in step: its bean method, its parameter on dataSource and its map entry.
 */
package com.telteno.fspms.config;

import com.telteno.common.db.datasource.RoutingDataSource;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.fspms.service.db.PmsDataSource;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.google.common.collect.ImmutableMap;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FspmsDbConfig {

    /**
     * Every target arrives as a parameter, so Spring creates the pool and all dedicated data
     * sources before the router exists.
     */
    @Bean
    public DataSource dataSource(
            HikariDataSource dbConnectionPool,
            CurrentEventLoop currentEventLoop,
            SingleConnectionDataSource hostIdentityReactorDataSource,
            SingleConnectionDataSource installationValidationReactorDataSource,
            SingleConnectionDataSource installationResultReactorDataSource,
            SingleConnectionDataSource policyExportRequestReactorDataSource,
            SingleConnectionDataSource policyExportedEventReactorDataSource,
            SingleConnectionDataSource alertReactorDataSource,
            SingleConnectionDataSource alertsReactorDataSource,
            SingleConnectionDataSource scanningReportReactorDataSource,
            SingleConnectionDataSource statusReactorDataSource,
            SingleConnectionDataSource appReportReactorDataSource,
            SingleConnectionDataSource installationOperationReactorDataSource,
            SingleConnectionDataSource lastConnectionTimeReactorDataSource,
            SingleConnectionDataSource counterReactorDataSource,
            SingleConnectionDataSource swupUpdateCheckReactorDataSource,
            SingleConnectionDataSource swupResourceQueryReactorDataSource,
            SingleConnectionDataSource lastRequestTimeReactorDataSource,
            SingleConnectionDataSource userLastSeenReactorDataSource) {

        // ImmutableMap.Builder throws at build() on a duplicate key, so putting the same
        // PmsDataSource constant twice makes startup fail instead of silently replacing an entry.
        return new RoutingDataSource(ImmutableMap.<Object, DataSource>builder()
                .put(PmsDataSource.CONNECTION_POOL, dbConnectionPool)
                .put(PmsDataSource.HOST_IDENTITY_REACTOR_DATA_SOURCE, hostIdentityReactorDataSource)
                .put(PmsDataSource.INSTALLATION_VALIDATION_REACTOR_DATA_SOURCE, installationValidationReactorDataSource)
                .put(PmsDataSource.INSTALLATION_RESULT_REACTOR_DATA_SOURCE, installationResultReactorDataSource)
                .put(PmsDataSource.POLICY_EXPORT_REQUEST_REACTOR_DATA_SOURCE, policyExportRequestReactorDataSource)
                .put(PmsDataSource.POLICY_EXPORTED_EVENT_REACTOR_DATA_SOURCE, policyExportedEventReactorDataSource)
                .put(PmsDataSource.ALERT_REACTOR_DATA_SOURCE, alertReactorDataSource)
                .put(PmsDataSource.ALERTS_REACTOR_DATA_SOURCE, alertsReactorDataSource)
                .put(PmsDataSource.SCANNING_REPORT_REACTOR_DATA_SOURCE, scanningReportReactorDataSource)
                .put(PmsDataSource.STATUS_REACTOR_DATA_SOURCE, statusReactorDataSource)
                .put(PmsDataSource.UNKNOWN_APPLICATIONS_REACTOR_DATA_SOURCE, appReportReactorDataSource)
                .put(PmsDataSource.INSTALLATION_OPERATION_REACTOR_DATA_SOURCE, installationOperationReactorDataSource)
                .put(PmsDataSource.LAST_CONNECTION_TIME_REACTOR_DATA_SOURCE, lastConnectionTimeReactorDataSource)
                .put(PmsDataSource.COUNTER_REACTOR_DATA_SOURCE, counterReactorDataSource)
                .put(PmsDataSource.SWUP_UPDATE_CHECK_REACTOR_DATA_SOURCE, swupUpdateCheckReactorDataSource)
                .put(PmsDataSource.SWUP_RESOURCE_QUERY_REACTOR_DATA_SOURCE, swupResourceQueryReactorDataSource)
                .put(PmsDataSource.LAST_SWUP_UPDATE_REQUEST_TIME_REACTOR_DATA_SOURCE, lastRequestTimeReactorDataSource)
                .put(PmsDataSource.USER_LAST_SEEN_REACTOR_DATA_SOURCE, userLastSeenReactorDataSource)
                .build(),
                () -> PmsDataSource.getPmsDataSource(currentEventLoop));
    }

    /**
     * All seventeen beans share the SingleConnectionDataSource type, so Spring matches them to the
     * parameters of dataSource by name. Renaming one of these methods without renaming the
     * matching parameter breaks that injection at startup.
     */
    @Bean
    public SingleConnectionDataSource hostIdentityReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource installationValidationReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource installationResultReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource policyExportRequestReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource policyExportedEventReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource alertReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource alertsReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource scanningReportReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource statusReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource appReportReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource installationOperationReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource lastConnectionTimeReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource counterReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource swupUpdateCheckReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource swupResourceQueryReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    @Bean
    public SingleConnectionDataSource lastRequestTimeReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }

    /**
     * Each of these factories returns a new object from the helper. Singleton scope then keeps one
     * instance per bean name, and the router and any other consumer of that name share it.
     */
    @Bean
    public SingleConnectionDataSource userLastSeenReactorDataSource(HikariDataSource dbConnectionPool) {
        return CommonDbConfig.singleConnectionToSameDb(dbConnectionPool);
    }
}
