/*
 * Publishes the usable space of the dataPath directory as a global Micrometer gauge, reads it back
 * on demand and compares it with a fixed byte threshold. It also broadcasts the figure every
 * minute.
 */
package com.telteno.fspms.monitoring;

import com.telteno.fspms.api.monitoring.ServerDiskSpaceService;
import com.telteno.fspms.api.notification.MessageTypes;
import com.telteno.fspms.notification.EventSender;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;

import java.io.File;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("serverDiskSpaceService")
public class ServerDiskSpace implements ServerDiskSpaceService {

    public static final String SERVER_DISK_FREE_SPACE_GAUGE = "server.disk.free.space";
    private final File dataDir;
    private final EventSender eventSender;

    public ServerDiskSpace(@Value("${dataPath}") String dataPath, EventSender eventSender) {
        this.dataDir = new File(dataPath);
        this.eventSender = eventSender;
    }

    @PostConstruct
    public void initMeters() {
        // Micrometer gauges hold their state object weakly; the dataDir field keeps the File
        // reachable.
        Metrics.gauge(SERVER_DISK_FREE_SPACE_GAUGE, dataDir, File::getUsableSpace);
    }

    @Override
    public long getFreeDiskSpace() {
        // Reads through the global registry rather than the File and returns 0 when the gauge is
        // not registered, for instance before initMeters runs; the double is truncated to whole
        // bytes.
        return Optional.ofNullable(
                Metrics.globalRegistry.find(SERVER_DISK_FREE_SPACE_GAUGE).gauge())
                .map(Gauge::value).orElse(0.0).longValue();
    }

    @Override
    public boolean isRunningOut() {
        // 10 GiB
        return getFreeDiskSpace() < 10737418240L;
    }

    @Scheduled(fixedRate = 60_000)
    public void checkFreeDiskSpace() {
        eventSender.sendNow(MessageTypes.SERVER_DISK_SPACE_MESSAGE, getFreeDiskSpace());
    }
}
