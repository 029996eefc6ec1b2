/*
 * Registers the ItemValue beans that report platform details. Three of them read named system
 * properties through SystemPropertyValue. Two receive the shared linuxUtilsExecutor, and the
 * remaining two are built without arguments.
 */
package com.telteno.fspms.config;

import com.telteno.fspms.statistics.collector.ItemValue;
import com.telteno.fspms.statistics.collector.LinuxDistroDescriptionValue;
import com.telteno.fspms.statistics.collector.PlatformArchitectureValue;
import com.telteno.fspms.statistics.collector.PlatformIdValue;
import com.telteno.fspms.statistics.collector.PlatformVersionValue;
import com.telteno.fspms.statistics.collector.SystemPropertyValue;

import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.ProcessDestroyer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformStatisticsConfig {

    @Bean
    public Executor linuxUtilsExecutor(ProcessDestroyer childProcessesDestroyer) {
        final Executor executor = new DefaultExecutor();
        // The watchdog kills a launched process after 10000 ms, which is ten seconds.
        executor.setWatchdog(new ExecuteWatchdog(10000));
        // Each process this executor launches is registered with the injected ProcessDestroyer.
        executor.setProcessDestroyer(childProcessesDestroyer);
        return executor;
    }

    @Bean
    public ItemValue platformIdValue() {
        return new PlatformIdValue();
    }

    @Bean
    public ItemValue platformVersionValue() {
        return new PlatformVersionValue();
    }

    @Bean
    public ItemValue platformTypeValue() {
        return new SystemPropertyValue("os.type");
    }

    @Bean
    public ItemValue platformTypeExtendedValue() {
        return new SystemPropertyValue("os.typeExtended");
    }

    @Bean
    public ItemValue platformServicePackValue() {
        return new SystemPropertyValue("os.servicePackVersion");
    }

    @Bean
    public ItemValue platformArchitectureValue(Executor linuxUtilsExecutor) {
        // This bean and platformDistroValue share one Executor instance, so both run under the
        // same timeout and process destroyer.
        return new PlatformArchitectureValue(linuxUtilsExecutor);
    }

    @Bean
    public ItemValue platformDistroValue(Executor linuxUtilsExecutor) {
        return new LinuxDistroDescriptionValue(linuxUtilsExecutor);
    }
}
